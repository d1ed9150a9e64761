/*
 * Persists account details, purchase flags, tutorial flags, push settings and the last location in
 * a private SharedPreferences file, reached through a lazily created singleton. Every setter
 * writes through one shared editor and commits synchronously, so a value is on disk when the
 * setter returns. Getters read straight from the file with fixed defaults: empty strings for user
 * fields, null for promo data, and false for most flags but true for the free-user flag.
 * getInstance needs OSeeApp.mContext to be set before its first call.
 */
package app.obrirel.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import app.obrirel.OSeeApp;

public class AppPreference {

	/**
	 * Also used as the preferences file name, so the file is named after the class; renaming the
	 * class would leave earlier data in a file no longer read.
	 */
	private String TAG = getClass().getSimpleName();
	private SharedPreferences mPrefs;
	/**
	 * One editor is reused by every setter, and each setter puts a single key and commits, so no
	 * edits are left pending between calls.
	 */
	private SharedPreferences.Editor mPrefsEditor;
	private static AppPreference INSTANCE;

	/**
	 * The strings below are key names inside the file, and changing one loses values stored under
	 * the old key; note that the push id is stored under "mPushId".
	 */
	private final String mUserID = "mUserID";
	private final String mAccessToken = "mAccessToken";
	private final String mPushNotiEnable = "mPushNotiEnable";
	private final String mCurrentLocation = "mCurrentLocation";
	private final String mUserName = "mUserName";
	private final String mUserFirstName = "mUserFirstName";
	private final String mUserLastName = "mUserLastName";
	private final String mPushNotId = "mPushId";
	private final String PAID_USER = "paidUser";
	private final String SLOW_MOTION = "slowMotion";
	private final String GPS = "gps";
	private final String PROMO_CODE = "promoCode";
	private final String FREE_USER = "freeUser";
	private final String FIRST_VIDEO = "first_video";
	private final String TUT_WELCOME = "tut_welcom";
	private final String TUT_HOME = "tut_home";
	private final String PROMO_EXP_DATE = "promo_exp_date";
	private final String PROMO_EXP_MESSAGE = "promo_exp_message";

	private AppPreference(Context context)
	{
		mPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		mPrefsEditor = mPrefs.edit();
	}

	/**
	 * Creates the instance on first use from OSeeApp.mContext; every later call returns that same
	 * object.
	 */
	public static AppPreference getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new AppPreference(OSeeApp.mContext);
		}

		return INSTANCE;
	}

	// For push notification id
	public void setPushId(String id)
	{
		System.out.println("id>>>>" + id);
		mPrefsEditor.putString(mPushNotId, id);
		mPrefsEditor.commit();
	}

	public String getPushId()
	{
		return mPrefs.getString(mPushNotId, "");
	}

	// For user id
	public void setUserID(String userID)
	{
		mPrefsEditor.putString(mUserID, userID);
		mPrefsEditor.commit();
	}

	public String getUserID()
	{
		return mPrefs.getString(mUserID, "");
	}

	// For user name
	public void setUserName(String userName)
	{
		mPrefsEditor.putString(mUserName, userName);
		mPrefsEditor.commit();
	}

	public String getUserName()
	{
		return mPrefs.getString(mUserName, "");
	}

	// For user first name
	public void setUserFirstName(String firstName)
	{
		mPrefsEditor.putString(mUserFirstName, firstName);
		mPrefsEditor.commit();
	}

	public String getUserFirstName()
	{
		return mPrefs.getString(mUserFirstName, "");
	}

	// For user last name
	public void setUserLastName(String lastName)
	{
		mPrefsEditor.putString(mUserLastName, lastName);
		mPrefsEditor.commit();
	}

	public String getUserLastName()
	{
		return mPrefs.getString(mUserLastName, "");
	}

	// For paid user
	public boolean isPaidUser()
	{
		return mPrefs.getBoolean(PAID_USER, false);
	}

	public void setPaidUser(boolean isPaidUser)
	{
		mPrefsEditor.putBoolean(PAID_USER, isPaidUser);
		mPrefsEditor.commit();
	}

	// For GPS
	public boolean isGps()
	{
		return mPrefs.getBoolean(GPS, false);
	}

	public void setGps(boolean isGps)
	{
		mPrefsEditor.putBoolean(GPS, isGps);
		mPrefsEditor.commit();
	}

	// For SlowMotion
	public boolean isSlowMotion()
	{
		return mPrefs.getBoolean(SLOW_MOTION, false);
	}

	public void setSlowMotion(boolean isSlowMotion)
	{
		mPrefsEditor.putBoolean(SLOW_MOTION, isSlowMotion);
		mPrefsEditor.commit();
	}

	// For promo code
	public String getPromoCode()
	{
		// Null rather than an empty string until a promo code has been stored.
		return mPrefs.getString(PROMO_CODE, null);
	}

	public void setPromoCode(String promoCode)
	{
		mPrefsEditor.putString(PROMO_CODE, promoCode);
		mPrefsEditor.commit();
	}

	public boolean isFreeUser()
	{
		// Defaults to true, so a user counts as free until setFreeUser(false) is stored, and again
		// after clearAllData.
		return mPrefs.getBoolean(FREE_USER, true);
	}

	public void setFreeUser(boolean freeUser)
	{
		mPrefsEditor.putBoolean(FREE_USER, freeUser);
		mPrefsEditor.commit();
	}

	public boolean isFirstVideo()
	{
		return mPrefs.getBoolean(FIRST_VIDEO, false);
	}

	public void setFirstVideo(boolean first_video)
	{
		mPrefsEditor.putBoolean(FIRST_VIDEO, first_video);
		mPrefsEditor.commit();
	}
	public boolean isTutHom()
	{
		return mPrefs.getBoolean(TUT_HOME, false);
	}

	public void setTutHom(boolean tutHom)
	{	
		mPrefsEditor.putBoolean(TUT_HOME, tutHom);
		mPrefsEditor.commit();
	}
	public boolean isTutWel()
	{
		return mPrefs.getBoolean(TUT_WELCOME, false);
	}

	public void setTutWel(boolean tutWel)
	{
		mPrefsEditor.putBoolean(TUT_WELCOME, tutWel);
		mPrefsEditor.commit();
	}
	public void setAccessToken(String accessToken)
	{
		mPrefsEditor.putString(mAccessToken, accessToken);
		mPrefsEditor.commit();
	}

	// For push notification
	public void switchPushNotiEnable()
	{
		// Stores the negation of the current flag; since the flag defaults to false, the first
		// call on a fresh file enables push notifications.
		boolean isPushEnable = !isPushNotiEnable();
		mPrefsEditor.putBoolean(mPushNotiEnable, isPushEnable);
		mPrefsEditor.commit();
	}

	public boolean isPushNotiEnable()
	{
		return mPrefs.getBoolean(mPushNotiEnable, false);
	}

	// For current Location
	public void setCurrentLocation(Location latlng)
	{
		// Saved as text, for example latitude 48.1 and longitude 11.5 become "48.1,11.5";
		// getCurrentLocation splits it back on the comma.
		mPrefsEditor.putString(mCurrentLocation, latlng.getLatitude() + "," + latlng.getLongitude());
		mPrefsEditor.commit();
	}
	
	// For promo code expire date
			public void setExpDate(String expDate)
			{
				System.out.println("id>>>>" + expDate);
				mPrefsEditor.putString(PROMO_EXP_DATE, expDate);
				mPrefsEditor.commit();
			}

			public String getExpDate()
			{
				return mPrefs.getString(PROMO_EXP_DATE, null);
			}
			
			public boolean isPromoExpMess()
			{
				return mPrefs.getBoolean(PROMO_EXP_MESSAGE, false);
			}

			public void setPromoExpMess(boolean promoExpired)
			{	
				mPrefsEditor.putBoolean(PROMO_EXP_MESSAGE, promoExpired);
				mPrefsEditor.commit();
			}

	public Location getCurrentLocation()
	{
		// With nothing stored the default text yields 0,0, and a part that fails to parse also
		// resets both coordinates to 0,0.
		String latlngString = mPrefs.getString(mCurrentLocation, "0.0,0.0");
		String[] arrLatlng = latlngString.split(",");
		Location location = new Location("");
		try
		{
			location.setLatitude(Double.parseDouble(arrLatlng[0]));
			location.setLongitude(Double.parseDouble(arrLatlng[1]));
		} catch (NumberFormatException e)
		{
			location.setLatitude(0.0);
			location.setLongitude(0.0);
		}

		return location;
	}

	public void clearAllData()
	{
		// Removes every key in this file, so getters fall back to their defaults: empty user
		// fields, null promo data, false flags and true for isFreeUser.
		mPrefsEditor.clear();
		mPrefsEditor.commit();
	}

}
