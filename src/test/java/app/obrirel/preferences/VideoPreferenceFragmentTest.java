/*
 * Runs the settings screen through PreferencesActivity. setUp clears the stored preferences and
 * AppPreference and registers two shadow cameras with their qualities. It also clears
 * CameraHelper's static cache, so every test starts with no stored choices, the unpaid state and
 * the back camera current. open builds the activity, taps its single header and keeps the
 * VideoPreferenceFragment it shows. click finds an entry by key in the fragment's list and taps
 * it. Each tap and button press is followed by idling the main looper, so dialogs and stored
 * values are in place before the checks.
 */
package app.obrirel.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.norvibex.common.Globals;
import app.norvibex.common.settings.PreferenceHelper;
import app.norvibex.widget.WheelView;
import app.norvibex.widget.WheelViewTest;
import app.obrirel.R;
import app.obrirel.imageutil.CameraHelper;
import app.obrirel.ui.activity.LoginActivity;
import app.obrirel.ui.activity.TutorialActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as a user runs it: header, then clicks on the video settings' entries. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreferenceFragmentTest {

    /**
     * Reassigned by every open call, so after a reopen these refer to the new screen.
     */
    private PreferencesActivity activity;
    private VideoPreferenceFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Globals.appContext = RuntimeEnvironment.getApplication();
        prefs = PreferenceHelper.getPrefs();
        // commit writes synchronously, so the activity built later sees empty preferences.
        prefs.edit().clear().commit();
        // After this reset the user counts as unpaid; paid tests call setFreeUser(false)
        // themselves.
        AppPreference.getInstance().clearAllData();
        // The back camera gets two qualities and the front camera one; that single quality is why
        // the front camera's quality entry disappears.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_720P);
        Field cache = CameraHelper.class.getDeclaredField("cameraInfo"); // filled once per process
        cache.setAccessible(true);
        cache.set(null, null);
        // Static and possibly left at 1 by an earlier test.
        CameraHelper.currentCamera = 0;
    }

    private static void addCamera(int id, int facing, int... qualities) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        for (int quality : qualities) {
            ShadowCamcorderProfile.addProfile(id, quality,
                    ShadowCamcorderProfile.createProfile(1, 0, 0, 0, 0, 0, 0, 0, 640, 480, 0, 0));
        }
    }

    /** Opens the settings and taps their one header, as from HomeActivity's menu. */
    private void open() {
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView headers = (ListView) activity.findViewById(android.R.id.list);
        // The header's title is checked before the tap, so the wrong header fails with a clear
        // message.
        PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.settings_video), header.getTitle(activity.getResources()));
        headers.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Taken as the first fragment after the header tap; any other fragment there fails the
        // cast.
        fragment = (VideoPreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the entry with the key in the settings list. */
    private void click(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                // The adapter index is passed as both position and id.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing key, such as a removed preference, fails loudly instead of passing silently.
        throw new AssertionError(key + " is not on the screen");
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text "null" instead of throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    private static AlertDialog latest() {
        // The most recent alert dialog shown anywhere, so each click's dialog replaces the
        // previous one here.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsComeFromTheCamerasAndAChoiceIsStoredAndShown() {
        open();
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The fragment removes these two entries when it is built.
        assertNull("size is removed", screen.findPreference("size_preference"));
        assertNull("JPEG quality is removed", screen.findPreference("jpegquality_preference"));
        ListPreference camera = (ListPreference) screen.findPreference("camera_preference");
        // With nothing stored, the summary shows the first camera.
        assertEquals("Camera 1, back facing", summary("camera_preference"));

        click("camera_preference");
        assertEquals("[Camera 1, back facing, Camera 2, front facing]",
                java.util.Arrays.toString(camera.getEntries()));
        // Item 1 is the front camera, stored as its id string "1".
        shadowOf(latest()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getString("camera_preference", null));
        assertEquals("Camera 2, front facing", summary("camera_preference"));

        click("quality_preference");
        // The back camera lists 480P then 720P; item 1 stores the 720P constant as a string.
        shadowOf(latest()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("" + CamcorderProfile.QUALITY_720P, prefs.getString("quality_preference", null));
        assertEquals("720P HD Quality", summary("quality_preference"));

        // the front camera has one quality only: nothing to choose
        CameraHelper.currentCamera = 1;
        // Reopening builds a new fragment that reads currentCamera 1 and so drops the quality
        // entry.
        open();
        assertNull(fragment.findPreference("quality_preference"));
    }

    @Test
    public void aPaidUserPicksTheDelayAndLengthOnTheWheel() {
        AppPreference.getInstance().setFreeUser(false);
        // Stored in milliseconds; 12000 is 12 s.
        prefs.edit().putInt("delay_preference", 12000).commit();
        open();
        // The summary shows m:ss without the "sec" that the dialog label adds.
        assertEquals("Delay: 0:12", summary("delay_preference"));

        click("delay_preference");
        AlertDialog dialog = latest();
        assertEquals("Delay", shadowOf(dialog).getTitle());
        WheelView wheel = (WheelView) dialog.findViewById(R.id.timewheel_wheel);
        TextView label = (TextView) dialog.findViewById(R.id.timewheel_value);
        // The wheel steps one second from 5 s at item 0 up to 30 s at item 25, then five seconds
        // per item, so 12 s is item 7.
        assertEquals(7, wheel.getCurrentItem());
        assertEquals("Delay: 0:12 sec", label.getText().toString());
        // The wheel shows five items, so one item is a fifth of its height; dragging up by two
        // items moves 12 s to 14 s.
        float item = wheel.getHeight() / 5f;
        WheelViewTest.drag(wheel, 5, 4 * item, 5, 2 * item);
        assertEquals("Delay: 0:14 sec", label.getText().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The label changed, but Cancel leaves the stored 12000.
        assertEquals("Cancel stores nothing", 12000, prefs.getInt("delay_preference", 0));

        click("delay_preference");
        dialog = latest();
        wheel = (WheelView) dialog.findViewById(R.id.timewheel_wheel);
        // Item 28 is 30 s plus three steps of five, i.e. 45 s.
        wheel.setCurrentItem(28);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(45000, prefs.getInt("delay_preference", 0));
        assertEquals("Delay: 0:45", summary("delay_preference"));
        // A paid user's pick leaves first_video unset.
        assertFalse(AppPreference.getInstance().isFirstVideo());
        click("delay_preference"); // a stored time past 30 s finds its place among the fives
        assertEquals(28, ((WheelView) latest().findViewById(R.id.timewheel_wheel)).getCurrentItem());
        press(latest(), AlertDialog.BUTTON_NEGATIVE);

        click("videolength_preference");
        dialog = latest();
        assertEquals("Video length", shadowOf(dialog).getTitle());
        ((WheelView) dialog.findViewById(R.id.timewheel_wheel)).setCurrentItem(31);
        assertEquals("Video length: 1:00 sec",
                ((TextView) dialog.findViewById(R.id.timewheel_value)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(60000, prefs.getInt("videolength_preference", 0));
        assertEquals("Video length: 1:00", summary("videolength_preference"));
    }

    @Test
    public void aFreeUserGetsTheProDialogInsteadOfThePickers() {
        open();
        click("videolength_preference");
        // An unpaid user's tap shows the paid-user prompt instead of a wheel.
        assertEquals(activity.getString(R.string.ttl_paid_user), shadowOf(latest()).getTitle());
        assertFalse("only the delay path sets first_video", AppPreference.getInstance().isFirstVideo());
        click("delay_preference");
        assertEquals(activity.getString(R.string.ttl_paid_user), shadowOf(latest()).getTitle());
        // The delay tap sets first_video even though the prompt replaced the picker.
        assertTrue(AppPreference.getInstance().isFirstVideo());
    }

    @Test
    public void theWheelPreferenceStartsAtItsDefaultAndShowsItsOwnDialogOnlyWhenAsked() {
        AppPreference.getInstance().setFreeUser(false);
        open();
        // Opening the screen stores the 5000 ms default.
        assertEquals(5000, prefs.getInt("delay_preference", 0));
        assertEquals("Delay: 0:05", summary("delay_preference"));
        assertEquals("Video length: 0:05", summary("videolength_preference"));

        TimeWheelPreference delay = (TimeWheelPreference) fragment.findPreference("delay_preference");
        click("delay_preference");
        // Tapping the entry opened a dialog that is not the preference's own, so getDialog stays
        // null until showDia.
        assertNull(delay.getDialog());
        latest().dismiss();
        delay.showDia();
        AlertDialog dialog = (AlertDialog) delay.getDialog();
        WheelView wheel = (WheelView) dialog.findViewById(R.id.timewheel_wheel);
        // The preference's own dialog starts at the stored 5000, item 0.
        assertEquals(0, wheel.getCurrentItem());
        // Item 26 is the first five-second step past 30 s, i.e. 35 s.
        wheel.setCurrentItem(26);
        assertEquals("Delay: 0:35 sec",
                ((TextView) dialog.findViewById(R.id.timewheel_value)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(35000, prefs.getInt("delay_preference", 0));
    }

    @Test
    public void theGpsSwitchTurnsOnOnlyWithTheGpsFeature() {
        open();
        click("gps_preference");
        // Without the GPS feature, the tap shows the GPS purchase prompt and the switch stays off
        // in both the preferences and the widget.
        assertEquals(activity.getString(R.string.ttl_gps), shadowOf(latest()).getTitle());
        assertFalse(prefs.getBoolean("gps_preference", false));
        assertFalse(((android.preference.SwitchPreference) fragment.findPreference("gps_preference")).isChecked());

        // With the feature set, the same tap turns the switch on and stores true.
        AppPreference.getInstance().setGps(true);
        click("gps_preference");
        assertTrue(prefs.getBoolean("gps_preference", false));
    }

    @Test
    public void reportAboutAndSignOutOpenTheirScreens() {
        // A user id is set so that signing out can be seen to clear it.
        AppPreference.getInstance().setUserID("u1");
        open();
        click("report_preference");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report goes out as an ACTION_SEND text that opens with the app name and carries its
        // version and the SDK level of the run.
        assertTrue(text, text.startsWith("Replay Recorder report, "));
        assertTrue(text, text.contains("Replay Recorder version: Replay Recorder "));
        assertTrue(text, text.contains("Android SDK: 35\n"));
        assertEquals(activity.getString(R.string.sending_mail), ShadowToast.getTextOfLatestToast());

        click("about_preference");
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click("sign_out");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK starts login in a cleared task, so the settings are no longer
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", AppPreference.getInstance().getUserID());
        // Signing out empties the user id and every stored preference.
        assertTrue(prefs.getAll().isEmpty());
    }
}
