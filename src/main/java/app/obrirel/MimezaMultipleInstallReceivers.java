/*
 * Forwards every broadcast it receives to a download tracker's onReceive, so the tracker's
 * handling runs from this receiver too.
 */
package app.obrirel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;

//calling MimezaAppDownloadTracker.onReceive
public class MimezaMultipleInstallReceivers extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // A fresh tracker is made for each broadcast; none is kept between calls.
        MimezaAppDownloadTracker ad2ctrackerObj = new MimezaAppDownloadTracker();
        ad2ctrackerObj.onReceive(context, intent);
    }
}
