/*
 * Logs out of HomeActivity twice, once offline and once online, then starts HomeActivity again in
 * the same process. A local Parse account is signed up and the preferences are set first, so the
 * online logout has something to clear. The offline attempt must change nothing but show a toast.
 * The last part checks that the threads come back after logout has set the run mode that stops
 * them, and then puts the run mode back for the next test.
 */
package app.obrirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import app.norvibex.common.Globals;
import app.obrirel.R;
import app.obrirel.preferences.AppPreference;

@RunWith(RobolectricTestRunner.class)
public class HomeLogoutTest {

    @Test
    public void logoutClearsTheAccountAndOpensLoginInACleanTask() throws Exception {
        AppPreference prefs = AppPreference.getInstance();
        Globals.runMode = Globals.RunMode.RUN;
        ParseUser user = new ParseUser();
        user.setUsername("vic");
        user.setEmail("vic@mail.example");
        user.setPassword("secret1");
        // signUp leaves this user as the current Parse user, which logout must clear.
        user.signUp();
        prefs.setUserName("vic");
        prefs.setGps(true);
        // The activity needs a camera to open; JPEG quality 90 is set on the device's shared
        // parameters.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // the device's back camera, its JPEG quality
        Camera device = Camera.open(0);
        device.getParameters().setJpegQuality(90);
        device.release();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the splash's init starts the threads
        ConnectivityManager network = home.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline attempt.
        NetworkInfo online = network.getActiveNetworkInfo();

        // A null active network is what the app reads as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        home.logout();
        assertEquals(home.getString(R.string.err_internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("vic", prefs.getUserName());

        shadowOf(network).setActiveNetworkInfo(online);
        home.logout();
        // Runs what logout posted before its results are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Both flags must be set, so the login screen starts in a fresh task with nothing left
        // behind it.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, intent.getFlags() & cleared);
        assertTrue(home.isFinishing());
        assertEquals("", prefs.getUserName());
        assertFalse(prefs.isGps());
        assertNull(ParseUser.getCurrentUser());

        controller.pause().stop().destroy();
        assertFalse(Globals.runMode.isRun()); // the threads' loops end

        controller = Robolectric.buildActivity(HomeActivity.class).setup(); // logged in again, same process
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Field runner = HomeActivity.class.getDeclaredField("backgroundRunner");
        runner.setAccessible(true);
        assertNotNull("the fps counter runs again", runner.get(controller.get()));
        controller.get().finish();
        controller.pause().stop().destroy();
        Globals.runMode = Globals.RunMode.RUN; // a new process for the next test
    }
}
