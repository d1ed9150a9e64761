package app.dalrivex.rcinapp.v3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ASInAppPurchaseActivityTest {

	private static final String PLACEHOLDER = ASInAppProperties.BASE_64_KEY;

	@After
	public void restore() {
		ASInAppProperties.BASE_64_KEY = PLACEHOLDER;
		InAppBillingService.completeNextPurchase(null, null);
	}

	/** Starts the screen with the extras PaidUserDialog gives for a paid user; returns its result extras. */
	private static Bundle buy() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASInAppPurchaseActivity.class);
		intent.putExtra("SKU_ID", "replay.recorder.pro");
		intent.putExtra("SKU_TYPE", "inapp");
		intent.putExtra("PRODUCT_TYPE", 0);
		Activity activity = Robolectric.buildActivity(ASInAppPurchaseActivity.class, intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getExtras();
	}

	private static String sign(PrivateKey key, String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes());
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String purchase(String packageName) {
		return "{\"packageName\":\"" + packageName + "\",\"productId\":\"replay.recorder.pro\",\"purchaseState\":0}";
	}

	@Test
	public void keyThatIsNoRsaPublicKeyGivesKeyError() {
		Bundle result = buy();
		assertEquals(50001, result.getInt("response_code"));
		assertEquals("inapp", result.getString("SKU_TYPE"));
		assertEquals("replay.recorder.pro", result.getString("SKU_ID"));
		assertEquals(0, result.getInt("PRODUCT_TYPE", -1));

		ASInAppProperties.BASE_64_KEY = Base64.encodeToString("not a key".getBytes(), Base64.NO_WRAP);
		assertEquals(50001, buy().getInt("response_code"));
	}

	@Test
	public void purchaseSignedByTheKeyIsPurchased() throws Exception {
		KeyPair keys = keys();
		ASInAppProperties.BASE_64_KEY = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		String data = purchase("app.obrirel");
		InAppBillingService.completeNextPurchase(data, sign(keys.getPrivate(), data));
		assertEquals(50006, buy().getInt("response_code"));
	}

	@Test
	public void purchaseNotCompletedOrNotProvenIsNotPurchased() throws Exception {
		KeyPair keys = keys();
		ASInAppProperties.BASE_64_KEY = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		String data = purchase("app.obrirel");
		assertEquals("the store left unpaid", 50004, buy().getInt("response_code"));

		InAppBillingService.completeNextPurchase(data, null);
		assertEquals("unsigned", 50004, buy().getInt("response_code"));

		InAppBillingService.completeNextPurchase(data, sign(keys().getPrivate(), data));
		assertEquals("signed by another key", 50004, buy().getInt("response_code"));

		String tampered = data.replace("\"purchaseState\":0", "\"purchaseState\":0 ");
		InAppBillingService.completeNextPurchase(tampered, sign(keys.getPrivate(), data));
		assertEquals("data changed after signing", 50004, buy().getInt("response_code"));

		String other = purchase("other.app");
		InAppBillingService.completeNextPurchase(other, sign(keys.getPrivate(), other));
		assertEquals("for another app", 50002, buy().getInt("response_code"));
	}
}
