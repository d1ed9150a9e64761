/*
 * Stand-in for the Fabric SDK, the crash-reporting host that Crashlytics runs in (not served on the
 * package registries). It keeps the kits it is started with and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    /** Starts Fabric once with the given kits; later calls return the running instance. */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            // The kits are only kept here; the real Fabric also starts them.
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
