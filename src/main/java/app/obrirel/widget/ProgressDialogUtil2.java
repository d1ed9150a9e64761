/*
 * Keeps one process-wide ProgressDialog behind a lazily created singleton. showProgressDialog
 * builds a new dialog for a different context, or restarts the current one for the same context,
 * and then shows it with a custom layout. dismissProgressDialog hides the dialog and drops the
 * reference to it.
 */
package app.obrirel.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import app.obrirel.R;

public class ProgressDialogUtil2 {
    private static ProgressDialogUtil2 mInstance;
    private ProgressDialog mProgressDialog;

    /**
     * The instance is created on the first call and kept for the life of the process.
     */
    public static ProgressDialogUtil2 getInstance() {
        if (null == mInstance) {
            mInstance = new ProgressDialogUtil2();
        }
        return mInstance;
    }

    public void showProgressDialog(Context context) {
        // The check compares identity against the base context inside the dialog's wrapper
        // context, so a dialog built for one screen is not shown for another.
        if (mProgressDialog == null || ((ContextWrapper) mProgressDialog.getContext()).getBaseContext() != context) {
            // The dialog keeps the Context it was built with, so a show from another screen (which
            // may be gone) builds a new one and leaves the old one alone.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        } else if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.show();
        // The content view is set after show, and the custom layout replaces the default progress
        // content on the transparent window background.
        mProgressDialog.setContentView(R.layout.layout_progress_dialog);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                // The reference is cleared only when the dialog was showing. A dialog that exists
                // but is hidden stays held and can be reused.
                mProgressDialog = null;
            }
        }
    }
}
