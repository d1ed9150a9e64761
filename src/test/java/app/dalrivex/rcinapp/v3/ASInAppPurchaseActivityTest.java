/*
 * Runs the purchase screen under Robolectric with the extras a paid-user prompt sends, and checks
 * the result it finishes with when the in-app key cannot be used.
 */
package app.dalrivex.rcinapp.v3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ASInAppPurchaseActivityTest {

	/**
	 * BASE_64_KEY is a mutable static, so its starting value is kept here and put back after each
	 * test; otherwise a changed key would leak into later tests.
	 */
	private static final String PLACEHOLDER = ASInAppProperties.BASE_64_KEY;

	@After
	public void restore() {
		ASInAppProperties.BASE_64_KEY = PLACEHOLDER;
	}

	/** Starts the screen with the extras PaidUserDialog gives for a paid user; returns its result extras. */
	private static Bundle buy() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASInAppPurchaseActivity.class);
		intent.putExtra("SKU_ID", "replay.recorder.pro");
		intent.putExtra("SKU_TYPE", "inapp");
		intent.putExtra("PRODUCT_TYPE", 0);
		// Only create() is run, since the screen has set its result by then and the shadow reports
		// it.
		Activity activity = Robolectric.buildActivity(ASInAppPurchaseActivity.class, intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getExtras();
	}

	@Test
	public void keyThatIsNoRsaPublicKeyGivesKeyError() {
		Bundle result = buy();
		assertEquals(50001, result.getInt("response_code"));
		assertEquals("inapp", result.getString("SKU_TYPE"));
		assertEquals("replay.recorder.pro", result.getString("SKU_ID"));
		// The default -1 makes a missing PRODUCT_TYPE fail the test instead of reading as 0.
		assertEquals(0, result.getInt("PRODUCT_TYPE", -1));

		ASInAppProperties.BASE_64_KEY = Base64.encodeToString("not a key".getBytes(), Base64.NO_WRAP);
		assertEquals(50001, buy().getInt("response_code"));
	}
}
