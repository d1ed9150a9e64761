/*
 * Enumerates the recorder's setting keys, each pairing its storage key string with a default value
 * and the declared value type. toString returns that key, and isTrue, getInt and toggle pass it
 * with a typed default to PreferenceHelper for reads and writes. The typed default getters fall
 * back to 0, false or null when the declared default has another type.
 */
package app.obrirel.preferences;

import android.media.CamcorderProfile;

import app.norvibex.common.settings.PreferenceHelper;
import app.obrirel.ui.activity.Writer;

public enum PreferenceKey {
	
	// ADD NEW PREFERENCES HERE
	SHOW_FPS("showfps_preference", false,Boolean.class),
	DELAY_PREFERENCE("delay_preference", 5000,Integer.class),
	MAXFPS_PREFERENCE("maxfps_preference", 20,Integer.class),						// MaxFPS of the overall recorder
	VIDEOLENGTH_PREFERENCE("videolength_preference", 5000, Integer.class),			// Maximum length of the video in milliseconds
	CAMERA_PREFERENCE("camera_preference", 0,Integer.class),					// Id of the camera
	MIRROR_PREFERENCE("mirror_preference", false,Boolean.class),						// Is the preview mirrored?
	MPEG_PREFERENCE("mpeg_preference", true,Boolean.class),							// Video as mpeg1 (true) or jpeg (false)
	BUTTONS_PREFERENCE("buttons_preference", true,Boolean.class),					// Are there any focus buttons?
	SIZE_PREFERENCE("size_preference", "720x576", String.class),			// The overall size of the preview
	SOUND_PREFERENCE("sound_preference", "nosound", String.class),			// What kind of sound will be played
	GPS_BIAS("bias_preference", 0L, Long.class),				// Offset of the GPS clock in milliseconds.
	GPS_PREFERENCE("gps_preference", false, Boolean.class),							// GPS enabled or not
	SI_PREFERENCE("unit_preference", true, Boolean.class),							// Display in meter (true) or feet (false)
	PREVIEW_PREFERENCE("preview_preference", false,Boolean.class),
	QUALITY_PREFERENCE("quality_preference", CamcorderProfile.QUALITY_480P,Integer.class),
	JPEGQUALITY_PREFERENCE("jpegquality_preference", Writer.jpegQuality,Integer.class);
	

	private final String label;
	private final Object defaultValue;
	private final Class<?> valueClass;

	private PreferenceKey(String name,Object value, Class<?> valueType) {
		label = name;
		defaultValue = value;
		valueClass = valueType;
	}

	/**
	 * Linear search by storage key; an unknown key returns null, so callers must check.
	 */
	public static PreferenceKey fromString(String label) {
		for (PreferenceKey s : PreferenceKey.values()) {
			if (s.label.equals(label)) {
				return s;
			}
		}
		return null;
	}

	public int getDefaultIntValue(){
		// Falls back to 0, so getInt on a Boolean key such as SHOW_FPS reads with default 0.
		return (defaultValue instanceof Integer) ? (Integer) defaultValue : 0;
	}
	
	public boolean getDefaultBoolValue(){
		return (defaultValue instanceof Boolean) ? (Boolean) defaultValue : false;
	}
	
	public String getDefaultStringValue(){
		return (defaultValue instanceof String) ? (String) defaultValue : null;
	}

	/**
	 * Returns a boxed Long that is null for every key but GPS_BIAS, whose default is 0L.
	 */
	public Long getDefaultLongValue() {
		return (defaultValue instanceof Long) ? (Long) defaultValue : null;
	}

	
	public Class<?> getValueClass(){
		return valueClass;
	}
	
	public String toString() {
		return label;
	}


	public boolean isTrue(){
		return PreferenceHelper.get(toString(), getDefaultBoolValue());
	}
	public int getInt(){
		return PreferenceHelper.get(toString(), getDefaultIntValue());
	}

	/**
	 * Acts only on keys declared with Boolean.class: SHOW_FPS stored as false is written as true
	 * and true is returned. Other keys write nothing and return false.
	 */
	public boolean toggle() {
		boolean ret = false;
		if (valueClass.equals(Boolean.class)) {
			boolean value = isTrue();
			ret = !value;
			PreferenceHelper.set(toString(), ret);
		}

		return ret;
	}

}
