package app.obrirel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.obrirel.R;

/**
 * A page of the tutorial: title, text and picture from fragment_tutorial_personal.
 */
public class TutorialPersonalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_personal, container, false);
    }
}
