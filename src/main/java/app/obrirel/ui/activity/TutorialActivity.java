/*
 * Runs a two-page tutorial in a ViewPager with a skip link and a button whose label and action
 * depend on the current page and on the AppPreference tutorial flag. Both scrolling and onResume
 * call changeVisibility, which keeps the controls in step with the page. On the first page the
 * button advances to page two. On the second page it either just finishes, if the flag is already
 * set, or calls home(), which sets the flag and opens HomeActivity.
 */
package app.obrirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.obrirel.BaseActivity;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;
import app.obrirel.tutorialadapter.TutorialPaggerFragmentAdapter;
import app.obrirel.ui.fragment.TutorialPersonalFragment;
import app.obrirel.ui.fragment.TutorialWelcomeFragment;

import com.app.pageindicatorlib.PageIndicator;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {
    private Button btnGotIt;
    private TextView tvSkip;
    TutorialPaggerFragmentAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_tutorial_main);
        // Array order is page order: index 0 is the welcome page, which changeVisibility and
        // onClick treat as the first page.
        Fragment frg[] = {new TutorialWelcomeFragment (), new TutorialPersonalFragment ()};
        tvSkip = (TextView) findViewById (R.id.tv_skip);
        btnGotIt = (Button) findViewById (R.id.btn_got_it);
        mAdapter = new TutorialPaggerFragmentAdapter (getSupportFragmentManager (), frg);
        mPager = (ViewPager) findViewById (R.id.pager);
        mPager.setAdapter (mAdapter);
        mPager.addOnPageChangeListener (new ViewPager.OnPageChangeListener () {
            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
                // Using onPageScrolled rather than onPageSelected relabels the controls during
                // drags too. Position is the leftmost visible page, so it stays 0 until page 1
                // fully settles.
                changeVisibility (position);
            }

            @Override
            public void onPageSelected (int position) {

            }

            @Override
            public void onPageScrollStateChanged (int state) {

            }
        });
    }

    @Override
    protected void onStart () {
        super.onStart ();
        tvSkip.setOnClickListener (this);
        btnGotIt.setOnClickListener (this);
    }

    @Override
    protected void onResume () {
        super.onResume ();
        // Re-syncs the controls when the activity returns to the foreground, since no scroll
        // callback fires then.
        changeVisibility (mPager.getCurrentItem ());
    }

    /**
     * Example: on position 1 with the flag set, skip is hidden and the button shows txt_finish. On
     * position 0 with the flag unset, skip is visible and the button reads "Next".
     */
    private void changeVisibility (int position) {
        if (position == 0) {
            if (AppPreference.getInstance ().isTutWel ()) {
                tvSkip.setVisibility (View.GONE);
            } else {
                tvSkip.setVisibility (View.VISIBLE);
            }
            btnGotIt.setText ("Next");
        } else {

            tvSkip.setVisibility (View.GONE);
            if (AppPreference.getInstance ().isTutWel ()) {
                btnGotIt.setText (getResources ().getString (R.string.txt_finish));
            } else {
                btnGotIt.setText (getResources ().getString (R.string.txt_ok_got_it));
            }
        }
    }

    @Override
    public void onClick (View v) {
        switch (v.getId ()) {
            case R.id.tv_skip:
                home ();
                break;
            case R.id.btn_got_it:
                if (mPager.getCurrentItem () == 0) {
                    // The resulting scroll callbacks relabel the button for page 1.
                    mPager.setCurrentItem (1);
                } else {
                    // The flag is set once home() has run, so later visits finish back to the
                    // caller instead of starting HomeActivity again.
                    if (AppPreference.getInstance ().isTutWel ()) {
                        finish ();
                    } else {
                        home ();
                    }
                }
                break;
        }
    }

    private void login () {
        Intent mIntent = new Intent (TutorialActivity.this, LoginActivity.class);
        // Clearing the task makes LoginActivity the only activity, and NO_HISTORY keeps it off the
        // back stack once it is left.
        mIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity (mIntent);
        finish ();
    }


    private void home () {
        // Saved before navigating so that later visits hide skip and take the finish path.
        AppPreference.getInstance ().setTutWel (true);
        Intent mIntent = new Intent (TutorialActivity.this, HomeActivity.class);
        startActivity (mIntent);
        finish ();
    }
}
