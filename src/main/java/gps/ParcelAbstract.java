/*
 * Base for Parcelable classes that report their own ParcelType.
 */
package gps;

import android.os.Parcelable;

public abstract class ParcelAbstract implements Parcelable {

    public abstract ParcelType getParcelType();

}
