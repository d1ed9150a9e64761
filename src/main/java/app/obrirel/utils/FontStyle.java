/*
 * Sets one bold typeface, loaded from the "code_bold.otf" asset through the context held in
 * OSeeApp.mContext, on text views. One overload walks a view tree and applies it to every text
 * leaf, and the other applies it to the views passed in.
 */
package app.obrirel.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.obrirel.OSeeApp;

public class FontStyle {

    public static void applyFont(View root) {
        // A new Typeface is created from the asset on every call, including each recursive call
        // made for a child view.
        Typeface typeFacel = Typeface.createFromAsset(OSeeApp.mContext.getAssets(), "code_bold.otf");
        // ViewGroups are walked depth first, and each child goes back through this method. A
        // ViewGroup with no children falls through to the type checks below and is left unchanged.
        if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() != 0) {
            int childcount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childcount; i++) {
                View v = ((ViewGroup) root).getChildAt(i);
                applyFont(v);
            }
        } else if (root instanceof TextView) {
            TextView textView = (TextView) root;
            textView.setTypeface(typeFacel);
        } else if (root instanceof Button) {
            Button textView = (Button) root;
            textView.setTypeface(typeFacel);
        } else if (root instanceof EditText) {
            EditText textView = (EditText) root;
            textView.setTypeface(typeFacel);
        }
    }

    public static void applyFont(TextView... txt) {
        Typeface typeFacel = Typeface.createFromAsset(OSeeApp.mContext.getAssets(), "code_bold.otf");

        // Each array element is used directly, so a null element throws a NullPointerException at
        // setTypeface.
        for (int i = 0; i < txt.length; i++) {
            txt[i].setTypeface(typeFacel);
        }
    }


}
