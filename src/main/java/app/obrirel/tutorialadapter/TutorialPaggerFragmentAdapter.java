package app.obrirel.tutorialadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages through the tutorial fragments in the order given.
 */
public class TutorialPaggerFragmentAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments;

    public TutorialPaggerFragmentAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
