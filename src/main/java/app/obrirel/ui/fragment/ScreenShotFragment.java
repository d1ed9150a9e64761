/*
 * Shows the fragment_screen_shot layout and nothing else: onCreateView inflates it without
 * attaching it to the container, and the fragment holds no state or handlers.
 */
package app.obrirel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.obrirel.R;

public class ScreenShotFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_screen_shot, container, false);
    }
}
