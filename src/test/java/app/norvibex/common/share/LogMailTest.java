/*
 * Builds a LogMail on an activity and checks the mail intent it starts and the toast it shows,
 * first when an app can take the intent and then when none can.
 */
package app.norvibex.common.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import app.norvibex.common.Globals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogMailTest {

    @Test
    public void reportIsSentAsMailOrTheNoMailTextShows() {
        Application app = RuntimeEnvironment.getApplication();
        Globals.appContext = app;
        Globals.appName = "Replay Recorder";
        // setupActivity runs the activity to resumed, giving LogMail a live screen to start the
        // mail from.
        Activity activity = Robolectric.setupActivity(Activity.class);
        new LogMail(activity, "info@mail.example", "report", "Sending", "No mail", null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the app name followed by the version text.
        assertEquals("Replay Recorder 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("report", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sending", ShadowToast.getTextOfLatestToast());

        // From here on, an intent that no activity can handle makes startActivity throw
        // ActivityNotFoundException, so LogMail shows its no-mail text.
        shadowOf(app).checkActivities(true);
        new LogMail(activity, "info@mail.example", "report", "Sending", "No mail", null);
        assertEquals("No mail", ShadowToast.getTextOfLatestToast());
    }
}
