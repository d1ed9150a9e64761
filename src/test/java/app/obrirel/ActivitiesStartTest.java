/*
 * Opens every activity declared in the app's manifest under Robolectric and checks that each one
 * puts a layout into its content view.
 */
package app.obrirel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest {

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against a short or empty list, which would let the loop pass without checking
        // anything.
        assertTrue(activities.length >= 7);
        for (ActivityInfo info : activities) {
            // asSubclass fails with a ClassCastException if a declared name is not an Activity.
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // the player is always opened on a file
            Intent intent = new Intent(app, type).putExtra("path", app.getFilesDir() + "/none.mp4");
            // setup runs create, start and resume and makes the window visible; idling the main
            // looper then runs work posted during those steps.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            ShadowLooper.idleMainLooper();
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            assertTrue(info.name + " shows its layout", content.getChildCount() > 0);
            // Each screen is taken down before the next one opens, so none carries state or
            // dialogs into the next.
            controller.pause().stop().destroy();
        }
    }
}
