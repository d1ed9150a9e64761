/*
 * Exercises PreferenceKey and PreferenceHelper against the app's default shared preferences.
 * Robolectric starts these empty for each test, so every read without an earlier write returns the
 * code's default.
 */
package app.norvibex.common.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import app.norvibex.common.Globals;
import app.obrirel.preferences.PreferenceKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    @Before
    public void setUp() {
        // Values are checked in the default preferences of Globals.appContext, so it is set before
        // any helper runs.
        Globals.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keysToggleAndKeepTheirValuesInTheDefaultPreferences() {
        assertEquals(5000, PreferenceKey.DELAY_PREFERENCE.getInt());
        // MIRROR starts false in empty preferences; toggle stores the new value and returns it,
        // here true.
        assertTrue(PreferenceKey.MIRROR_PREFERENCE.toggle());
        assertTrue(PreferenceKey.MIRROR_PREFERENCE.isTrue());
        PreferenceHelper.set("maxfps_preference", 12);
        assertEquals(12, PreferenceHelper.get("maxfps_preference", 20));
        // Reading the store directly shows that set writes into the default preferences.
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(Globals.appContext)
                .getInt("maxfps_preference", 0));
    }

    @Test
    public void listValuesAreStringsReadAsInts() {
        assertEquals(4, PreferenceHelper.getFromListArray("quality_preference", 4));
        PreferenceHelper.setFromListArray("quality_preference", 2);
        // List values are kept as strings, as list preferences store them, and are parsed back
        // into ints.
        assertEquals("2", PreferenceHelper.getPrefs().getString("quality_preference", null));
        PreferenceHelper.set("camera_preference", "1");
        assertEquals(1, PreferenceHelper.getFromListArray("camera_preference", 0));
        assertFalse(PreferenceHelper.get("gps_preference", false));
    }
}
