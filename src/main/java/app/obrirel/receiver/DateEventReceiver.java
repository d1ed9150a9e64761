/*
 * Reacts to its broadcast by showing a toast, then writes the same feature values SignupActivity
 * sends for a new account: slow motion and GPS off, free user on, promo code "0", plus the
 * promo-expired message flag set.
 */
package app.obrirel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.obrirel.preferences.AppPreference;

/**
 * Broadcast receiver to expire the promo code.
 */

public class DateEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Your promo code expired.", Toast.LENGTH_SHORT).show();

        //Set default value of all settings
        AppPreference.getInstance().setSlowMotion(false);
        AppPreference.getInstance().setGps(false);
        AppPreference.getInstance().setFreeUser(true);
        AppPreference.getInstance().setPromoCode("0");
        AppPreference.getInstance().setPromoExpMess(true);

    }
}
