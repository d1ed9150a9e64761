/*
 * Walks the two-page tutorial pager by swipes and button clicks and compares each screen to an
 * expected one-line summary. screen renders the whole window to a bitmap and samples the centre
 * pixel of the page picture, so the check covers how the picture is drawn, not only which page is
 * current. The tutWel flag set before opening decides whether Skip shows and whether the last
 * button leads home or only closes. The flag is stored once a first visit leaves for home.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.norvibex.widget.WheelViewTest;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final AppPreference prefs = AppPreference.getInstance();
    private ActivityController<TutorialActivity> controller;
    private TutorialActivity activity;
    private ViewPager pager;

    /**
     * Clearing the preferences first leaves tutWel as the only setting that differs between runs.
     */
    private void open(boolean seen) {
        prefs.clearAllData();
        prefs.setTutWel(seen);
        controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        settle();
    }

    private void settle() {
        // Advances the main looper by one second of virtual time, so page scrolls and posted work
        // finish before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger's drag across the pager: right to left for the next page, left to right for the previous. */
    private void swipe(boolean next) {
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        // A next-page swipe starts at 90% of the width and ends at 10%, and a previous-page swipe
        // does the reverse, both at half height.
        WheelViewTest.drag(pager, next ? w * .9f : w * .1f, y, next ? w * .1f : w * .9f, y);
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The page on screen: its index, title, text, the colour its picture is drawn in, then whether Skip shows and the button's text. */
    private String screen() {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size, so window coordinates from getLocationInWindow
        // index it directly.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The page layout is read by position: child 0 is the title, 1 the text and 2 the picture.
        ViewGroup page = (ViewGroup) activity.mAdapter.getItem(pager.getCurrentItem()).getView();
        View picture = page.getChildAt(2);
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        // getPixel gives ARGB, and toHexString prints it alpha first, so an opaque pixel appears
        // as ffffb300.
        int colour = shot.getPixel(at[0] + picture.getWidth() / 2, at[1] + picture.getHeight() / 2);
        // isShown is true only when Skip and all its ancestors are visible.
        return pager.getCurrentItem() + " " + ((TextView) page.getChildAt(0)).getText() + " "
                + ((TextView) page.getChildAt(1)).getText() + " " + Integer.toHexString(colour) + " "
                + activity.findViewById(R.id.tv_skip).isShown() + " " + ((TextView) activity.findViewById(R.id.btn_got_it)).getText();
    }

    private String page(int index, boolean skip, int button) {
        String[] welcome = {activity.getString(R.string.tutorial_welcome_title), activity.getString(R.string.tutorial_welcome_text), "ffffb300"};
        String[] personal = {activity.getString(R.string.tutorial_personal_title), activity.getString(R.string.tutorial_personal_text), "ff00897b"};
        // Index 0 expects the welcome page, and any other index the personal page.
        return index + " " + String.join(" ", index == 0 ? welcome : personal) + " " + skip + " " + activity.getString(button);
    }

    private void assertHomeOpened() {
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(prefs.isTutWel());
    }

    @Test
    public void aFirstVisitShowsSkipAndEndsAtHomeStoringTheFlag() {
        open(false);
        assertEquals(page(0, true, R.string.txt_next), screen());
        swipe(true);
        assertEquals(page(1, false, R.string.txt_ok_got_it), screen());
        swipe(false);
        assertEquals(page(0, true, R.string.txt_next), screen());
        // On the first page, the button moves to the next page rather than leaving.
        click(R.id.btn_got_it);
        assertEquals(page(1, false, R.string.txt_ok_got_it), screen());
        controller.pause().stop().restart().start().resume(); // the user leaves the app and comes back
        settle();
        assertEquals(page(1, false, R.string.txt_ok_got_it), screen());
        // Reaching the last page does not store the flag yet; only leaving for home does.
        assertFalse(prefs.isTutWel());
        click(R.id.btn_got_it);
        assertHomeOpened();

        // A second run with the flag cleared again checks that Skip also goes home.
        open(false);
        click(R.id.tv_skip);
        assertHomeOpened();
    }

    @Test
    public void aLaterVisitHidesSkipAndFinishOnlyCloses() {
        open(true);
        assertEquals(page(0, false, R.string.txt_next), screen());
        swipe(true);
        assertEquals(page(1, false, R.string.txt_finish), screen());
        click(R.id.btn_got_it);
        assertTrue(activity.isFinishing());
        // On a later visit, Finish starts nothing and only closes, and the flag stays set.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(prefs.isTutWel());
    }
}
