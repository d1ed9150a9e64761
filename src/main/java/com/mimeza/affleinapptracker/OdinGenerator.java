package com.mimeza.affleinapptracker;

import android.content.Context;

import com.mimeza.tracker.DeviceUtils;
import com.mimeza.tracker.TrackerPrefs;

import java.security.MessageDigest;

/**
 * ODIN-1: the SHA-1 hex of ANDROID_ID. It is kept in the tracker preferences, where sessions take
 * it for their keys. Null when there is no ANDROID_ID.
 */
public class OdinGenerator {

	public static String getOdin(Context context) {
		try {
			String androidId = DeviceUtils.getAndroidId(context);
			if (androidId == null) return null;
			StringBuilder odin = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("iso-8859-1"))) {
				odin.append(String.format("%02x", b & 0xff));
			}
			TrackerPrefs.saveOdin(context, odin.toString());
			return odin.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
