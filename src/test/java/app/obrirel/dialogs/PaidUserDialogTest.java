/*
 * Checks PaidUserDialog for each purchase type, using a PreferencesActivity as the host. prompt
 * shows a freshly created dialog, compares its title and message with the expected string
 * resources, clicks one button, runs the main looper and requires the dialog to be closed. After
 * each click the test reads the host's started activities. A positive click must start
 * ASInAppPurchaseActivity for result with the type's SKU and request code, and a negative click
 * must start nothing.
 */
package app.obrirel.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.dalrivex.rcinapp.v3.ASInAppPurchaseActivity;
import app.obrirel.R;
import app.obrirel.preferences.PreferencesActivity;

@RunWith(RobolectricTestRunner.class)
public class PaidUserDialogTest {

    /** Shows the prompt as its callers do, checks its texts and presses one of its buttons. */
    static AlertDialog prompt(Activity host, String type, int title, int message, int button) {
        // A new dialog each call, so nothing from an earlier click carries into the next prompt.
        AlertDialog dialog = new PaidUserDialog(host, type).create();
        dialog.show();
        assertEquals(host.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(host.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main looper, so the dismissal and any started
        // activity are in place before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void okOpensThePurchaseOfTheTypeForItsRequestCodeAndCancelCloses() {
        Activity host = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Each row holds the type, the title resource, the message resource, the expected SKU
        // extra and the expected request code. PROMO_CODE and a null type share the generic pay
        // texts, carry no SKU and use request code 100.
        Object[][] types = {
                {PaidUserDialog.PAID_USER, R.string.ttl_paid_user, R.string.msg_paid_user, "replay.recorder.pro", 101},
                {PaidUserDialog.SLOW_MOTION, R.string.ttl_slow_motion, R.string.msg_slow_motion, "replay.recorder.pre", 102},
                {PaidUserDialog.GPS, R.string.ttl_gps, R.string.msg_gps, "replay.recorder.gps", 103},
                {PaidUserDialog.PROMO_CODE, R.string.ttl_pay, R.string.msg_you_have_to_paid, null, 100},
                {null, R.string.ttl_pay, R.string.msg_you_have_to_paid, null, 100},
        };
        for (Object[] t : types) {
            String type = (String) t[0];
            prompt(host, type, (Integer) t[1], (Integer) t[2], AlertDialog.BUTTON_POSITIVE);
            // This takes the start off the for-result list only; the plain list of starts still
            // holds it.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            // The type is the assertion message, so a failure names its row; the null row reads
            // "null".
            assertEquals(type, ASInAppPurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(type, t[3], started.intent.getStringExtra("SKU_ID"));
            assertEquals("inapp", started.intent.getStringExtra("SKU_TYPE"));
            assertEquals(0, started.intent.getIntExtra("PRODUCT_TYPE", -1));
            assertEquals(type, t[4], started.requestCode);
            // Draining this entry keeps the check after Cancel from seeing this purchase start.
            shadowOf(host).getNextStartedActivity(); // the same start, in the list of all starts

            prompt(host, type, (Integer) t[1], (Integer) t[2], AlertDialog.BUTTON_NEGATIVE);
            // The negative button must start nothing, so the plain list is empty again for the
            // next row.
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }
}
