/*
 * Product identifiers for in-app purchases and subscriptions, kept as shared constants so purchase
 * code refers to each item by one name.
 */
package app.dalrivex.rcinapp.v3;

public class ASSkuIds {
	static public final String SKU_INAPP_UPGRADE = "app_inapp_upgrade";
	static public final String SKU_PREMIUM_ADD = "app_sub_add";
	static public final String SKU_INAPP_5 = "app_inapp_5";
	/**
	 * Unlike its neighbours, this is Google Play's reserved static test product id, not one
	 * defined for this app.
	 */
	static public final String SKU_INAPP_10 = "android.test.purchased";
	static public final String SKU_SUBS_MONTHLY = "app_inapp_subs1";
	static public final String SKU_SUBS_ONE_DAY = "app_inapp_subs_1day";
	static public final String SKU_PREMIUM_TEST = "add_sub_test";

	public static final String SKU_INAPP_GPS = "replay.recorder.gps";
	public static final String SKU_INAPP_PRE = "replay.recorder.pre";
	public static final String SKU_INAPP_PRO = "replay.recorder.pro";
}
