/*
 * Checks that the shared progress dialog does not stay tied to a screen that was destroyed while
 * it showed. A later show call must build a dialog on the new activity and display it.
 */
package app.obrirel.widget;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUtil2Test {

    @Test
    public void aScreenClosedWhileItsDialogShowsLeavesTheNextScreenItsOwn() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ProgressDialogUtil2.getInstance().showProgressDialog(first.get());
        // The first activity is destroyed while its dialog is still showing.
        first.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogUtil2.getInstance().showProgressDialog(next);
        Dialog shown = ShadowDialog.getLatestDialog();
        // The dialog's base context must be the new activity, not the destroyed one.
        assertSame(next, ((ContextWrapper) shown.getContext()).getBaseContext());
        assertTrue(shown.isShowing());
        // Dismissing clears the shared dialog so it does not carry over into other tests.
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
    }
}
