/*
 * Stand-in for the store's in-app billing service (the store app that takes the payments is not
 * here). It answers as the store does for a user who has paid nothing: in-app products and
 * subscriptions are supported, no purchase is owned, and a purchase request ends without a
 * purchase. Only a test's own call to completeNextPurchase changes that answer.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private static String nextPurchaseData;
	private static String nextSignature;

	private InAppBillingService() {
	}

	/** For tests: the next purchase request completes with this signed purchase (null: it does not). */
	public static synchronized void completeNextPurchase(String purchaseData, String signature) {
		nextPurchaseData = purchaseData;
		nextSignature = signature;
	}

	public static int isBillingSupported(int apiVersion, String packageName, String type) {
		// Every API version and product type is reported as supported here, whereas the store's
		// billing service answers with an error code for versions or types it does not support.
		return RESULT_OK;
	}

	/** The purchases the user owns: none. */
	public static Bundle getPurchases(int apiVersion, String packageName, String type) {
		Bundle owned = new Bundle();
		owned.putInt(RESPONSE_CODE, RESULT_OK);
		owned.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		owned.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return owned;
	}

	/** Asks the user to buy the product; unless a test said otherwise, the purchase is not completed. */
	public static synchronized Bundle purchase(int apiVersion, String packageName, String sku, String type) {
		Bundle result = new Bundle();
		if (nextPurchaseData == null) {
			result.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
			return result;
		}
		result.putInt(RESPONSE_CODE, RESULT_OK);
		result.putString(INAPP_PURCHASE_DATA, nextPurchaseData);
		result.putString(INAPP_DATA_SIGNATURE, nextSignature);
		nextPurchaseData = null;
		nextSignature = null;
		return result;
	}
}
