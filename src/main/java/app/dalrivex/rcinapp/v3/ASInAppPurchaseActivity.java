package app.dalrivex.rcinapp.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import app.dalrivex.rcinapp.R;

/**
 * Purchase screen, started for a result with the extras SKU_TYPE ("inapp" or "subs"), SKU_ID and
 * PRODUCT_TYPE. It buys the product from the store's billing service and always answers RESULT_OK
 * with those extras and a "response_code" that tells the outcome.
 */
public class ASInAppPurchaseActivity extends Activity {

	private static final int API_VERSION = 3;
	private static final int KEY_ERROR = 50001;
	private static final int PACKAGE_ERROR = 50002;
	private static final int INAPP_NOT_SUPPORTED = 50003;
	private static final int NOT_PURCHASED = 50004;
	private static final int PURCHASED = 50006;
	private static final int SUBS_NOT_SUPPORTED = 50009;
	private static final int SUBS_CONTINUES = 50010;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inapppurchase);
		Intent result = new Intent().putExtras(getIntent());
		result.putExtra("response_code", purchase(getIntent().getStringExtra("SKU_TYPE"), getIntent().getStringExtra("SKU_ID")));
		setResult(RESULT_OK, result);
		finish();
	}

	private int purchase(String skuType, String skuId) {
		PublicKey key;
		try {
			key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(ASInAppProperties.BASE_64_KEY, Base64.DEFAULT)));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return KEY_ERROR;
		}
		boolean subs = "subs".equals(skuType);
		String packageName = getPackageName();
		if (InAppBillingService.isBillingSupported(API_VERSION, packageName, skuType) != InAppBillingService.RESULT_OK) {
			return subs ? SUBS_NOT_SUPPORTED : INAPP_NOT_SUPPORTED;
		}
		Bundle owned = InAppBillingService.getPurchases(API_VERSION, packageName, skuType);
		ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		for (int i = 0; data != null && signatures != null && i < data.size(); i++) {
			JSONObject purchase = verified(key, data.get(i), signatures.get(i));
			if (purchase != null && purchase.optString("productId").equals(skuId)) {
				return subs ? SUBS_CONTINUES : PURCHASED;
			}
		}
		Bundle bought = InAppBillingService.purchase(API_VERSION, packageName, skuId, skuType);
		JSONObject purchase = bought.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.RESULT_OK ? null
				: verified(key, bought.getString(InAppBillingService.INAPP_PURCHASE_DATA),
						bought.getString(InAppBillingService.INAPP_DATA_SIGNATURE));
		if (purchase == null) {
			return NOT_PURCHASED;
		}
		return packageName.equals(purchase.optString("packageName")) ? PURCHASED : PACKAGE_ERROR;
	}

	/** The purchase, when its data is signed by the key (SHA1withRSA, as the store signs); else null. */
	private static JSONObject verified(PublicKey key, String data, String signature) {
		if (data == null || signature == null) {
			return null;
		}
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(data.getBytes());
			return check.verify(Base64.decode(signature, Base64.DEFAULT)) ? new JSONObject(data) : null;
		} catch (IllegalArgumentException | GeneralSecurityException | JSONException e) {
			return null;
		}
	}
}
