/*
 * Checks that NetworkStatus reports the internet as on only while the active network is connected.
 * It drives the shadow connectivity manager through three states: its default connected network, a
 * connecting Wi-Fi network, and no active network.
 */
package app.obrirel.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    @Test
    public void onlyAConnectedActiveNetworkCounts() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Robolectric's default active network is connected, so the check starts out true.
        assertTrue(NetworkStatus.isInternetOn(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        // A network that is still connecting does not count.
        assertFalse(NetworkStatus.isInternetOn(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkStatus.isInternetOn(app));
    }
}
