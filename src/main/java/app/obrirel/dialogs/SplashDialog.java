/*
 * Shows the splash dialog with the SplashScreenDialog theme and, when package info was given,
 * fills its info text with the app name followed by the formatted version string.
 */
package app.obrirel.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import app.obrirel.R;

/**
 * Displays a dialog window on Splash that informs about this application
 */
public class SplashDialog extends Dialog {

    private final PackageInfo info;

    public SplashDialog(Context context, PackageInfo info) {
        super(context, R.style.SplashScreenDialog);
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_splash);

        TextView tv = findViewById(R.id.info);

        // With null package info, the info view keeps whatever text the layout gives it.
        if (info != null) {
            tv.setText(getContext().getString(R.string.app_name) + " " + getContext().getString(R.string.version, info.versionName));
        }
    }
}
