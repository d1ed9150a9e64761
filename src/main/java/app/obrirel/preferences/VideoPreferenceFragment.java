/*
 * Builds the video settings screen from the R.xml.video_settings layout, fills the camera, size
 * and quality lists from CameraHelper, and takes entries off the screen that should not be shown.
 * onCreate wires every handler once: the tutorial, the report mail, sign out, the GPS switch, and
 * the delay and length wheel dialogs. Delay and length share one summary format, the title plus
 * TimeUtil.getZoneTime of an int read from the default SharedPreferences. Each dialog's onHide
 * callback re-reads that int and rewrites the summary through the delayPref or lengthPref field
 * saved during onCreate. Paid features depend on AppPreference.isFreeUser and isGps; users without
 * them get a PaidUserDialog instead.
 */
package app.obrirel.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.norvibex.common.Globals;
import app.norvibex.common.java.TimeUtil;
import app.norvibex.common.settings.PreferenceHelper;
import app.norvibex.common.share.LLog;
import app.norvibex.common.share.LogMail;
import app.norvibex.common.utils.UserInfo;
import app.obrirel.R;
import app.obrirel.dialogs.DelayDialog;
import app.obrirel.dialogs.LengthDialog;
import app.obrirel.dialogs.PaidUserDialog;
import app.obrirel.dialogs.SplashDialog;
import app.obrirel.imageutil.CameraHelper;
import app.obrirel.interfaces.ITimeWheelPreferences;
import app.obrirel.ui.activity.LoginActivity;
import app.obrirel.ui.activity.TutorialActivity;

public class VideoPreferenceFragment extends AbstractPreferencesFragment {

    private static final String CLASSTAG = VideoPreferenceFragment.class.getSimpleName();
    /**
     * Assigned only when the delay entry is found and is a TimeWheelPreference. The onHide
     * callback in setDelay uses it to refresh the summary, so setDelayPreferereceClick must have
     * run before that dialog opens.
     */
    private TimeWheelPreference delayPref;
    /**
     * The length counterpart of delayPref: assigned in setLengthPreferenceClick and read by the
     * onHide callback in setLength.
     */
    private TimeWheelPreference lengthPref;
    /**
     * Creates a new VideoPreferenceFragment.
     */
    public VideoPreferenceFragment() {
        super(R.xml.video_settings);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs while the size entry is still on the screen. Once it is removed two steps below,
        // findPreference no longer reaches it through the screen's children.
        setSizePreferenceData();
        CameraHelper.CameraInfo info = CameraHelper.getCameraInfo();
        // One quality entry leaves nothing to choose, so the list is dropped. For example, a
        // length of 1 removes it, while a length of 3 fills it. A null CameraInfo also takes the
        // else branch, where setQualityPreferenceData leaves the XML entries untouched.
        if (info != null && info.getQualityEntries().length == 1) {
            Preference pref = this.findPreference(PreferenceKey.QUALITY_PREFERENCE.toString());
            this.getPreferenceScreen().removePreference(pref);
        } else {
            setQualityPreferenceData();
        }
        // The size and JPEG quality entries are removed on every run, whatever the camera reports,
        // so users never see them on this screen.
        Preference pref = this.findPreference(PreferenceKey.SIZE_PREFERENCE.toString());
        this.getPreferenceScreen().removePreference(pref);

        pref = this.findPreference(PreferenceKey.JPEGQUALITY_PREFERENCE.toString());
        this.getPreferenceScreen().removePreference(pref);

        // These setters are independent of one another. Each looks up its own key and logs when
        // that key is missing instead of failing.
        setCameraPreferenceData();
        setAboutPreferenceClick();
        setReportPreferenceClick();
        setSignOutPrefereceClick();
        setDelayPreferereceClick();
        setLengthPreferenceClick();
        setGpsPreferenceClick();
    }

    public void setDelayPreferereceClick()
    {
        String key = PreferenceKey.DELAY_PREFERENCE.toString();
        Preference myPref = findPreference(key);
        if (myPref == null) {
            LLog.e(Globals.TAG, CLASSTAG + ".setDelayPreferereceClick: Could not find key: "
                    + key);
        } else if (myPref instanceof TimeWheelPreference) {
            delayPref = (TimeWheelPreference) myPref;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int value = prefs.getInt(PreferenceKey.DELAY_PREFERENCE.toString(), 0);
            // The summary shows the title and the stored delay formatted by TimeUtil.getZoneTime.
            // The preference has already stored its XML default when none was stored.
            delayPref.setSummary(getActivity().getResources().getString(R.string.delay_time_preference_title)+": "+TimeUtil.getZoneTime(value)); // overwrite the wheel summary field
            // Returning false reports the click as not handled, so the framework's own click
            // handling still runs after the delay dialog has been asked to open.
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                      setDelay();
                    return false;
                }
            });
        }
    }

    public void setLengthPreferenceClick()
    {
        String key = PreferenceKey.VIDEOLENGTH_PREFERENCE.toString();
        Preference myPref = findPreference(key);
        if (myPref == null) {
            LLog.e(Globals.TAG, CLASSTAG + ".setLengthPreferereceClick: Could not find key: "
                    + key);
        } else if (myPref instanceof TimeWheelPreference) {
            lengthPref = (TimeWheelPreference) myPref;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to 0 when nothing is stored, the same as the delay entry.
            int value = prefs.getInt(PreferenceKey.VIDEOLENGTH_PREFERENCE.toString(), 0);
            // Same summary format as the delay entry, built from the stored video length.
            lengthPref.setSummary(getActivity().getResources().getString(R.string.video_length_preference_title)
                    + ": "+TimeUtil.getZoneTime(value)); // overwrite the wheel summary field
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    setLength();

                    return false;
                }
            });
        }
    }

    /** Prepares the field for the resolution. */
    @SuppressWarnings("deprecation")
    protected void setSizePreferenceData() {
        // Size labels and stored values come from CameraInfo as two arrays. ListPreference pairs
        // them by index, so both must have the same length and order.
        String key = PreferenceKey.SIZE_PREFERENCE.toString();
        ListPreference list = (ListPreference) findPreference(key);
        if (list == null) {
            LLog.d(Globals.TAG, CLASSTAG + " Could not find entry for " + key);
        }
        CameraHelper.CameraInfo info = CameraHelper.getCameraInfo();
        // With no camera info, the list keeps whatever entries and values the XML layout declared.
        if (info != null) {
            CharSequence[] entries = info.getSizeEntries();
            CharSequence[] entryValues = info.getSizeEntryValues();
            list.setEntries(entries);
            list.setEntryValues(entryValues);
            this.updateSummary(list);
        }
    }

    /** Prepares the field for the quality */
    @SuppressWarnings("deprecation")
    protected void setQualityPreferenceData() {
        // Same pattern as the size list, using the quality arrays from CameraInfo.
        String key = PreferenceKey.QUALITY_PREFERENCE.toString();
        ListPreference list = (ListPreference) findPreference(key);
        if (list == null) {
            LLog.d(Globals.TAG, CLASSTAG + " Could not find entry for " + key);
        }
        CameraHelper.CameraInfo info = CameraHelper.getCameraInfo();
        if (info != null) {
            CharSequence[] entries = info.getQualityEntries();
            CharSequence[] entryValues = info.getQualityEntryValues();
            list.setEntries(entries);
            list.setEntryValues(entryValues);
            this.updateSummary(list);
        }
    }

    /** Prepares the field for the camera selection */
    @SuppressWarnings("deprecation")
    protected void setCameraPreferenceData() {
        ListPreference list = (ListPreference) findPreference(PreferenceKey.CAMERA_PREFERENCE
                .toString());
        // Camera entries come from static CameraHelper methods rather than CameraInfo, so this
        // list is filled even when getCameraInfo returns null.
        CharSequence[] entries = CameraHelper.getCameraEntries();
        CharSequence[] entryValues = CameraHelper.getCameraEntryValues();
        list.setEntries(entries);
        list.setEntryValues(entryValues);
        this.updateSummary(list);
    }

    /** Prepares the about preference */
    private void setAboutPreferenceClick()
    {
        // Looked up by a literal key, not a PreferenceKey constant, so the key must match the one
        // in the XML layout.
        Preference myPref = findPreference("about_preference");
        if (myPref == null) {
            LLog.e(Globals.TAG, CLASSTAG
                    + ".setAboutPreferenceClick: Could not find key: about_preference");
        } else {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The about entry opens the tutorial activity rather than a dialog.
                    openTutorial();
                    return false;
                }
            });
        }
    }

    private void openTutorial()
    {
        Intent intent = new Intent(getActivity(),TutorialActivity.class);
        startActivity(intent);
    }

    private void openAboutDialog() {
        PackageInfo info = null;
        Context ctx = getActivity();

        // If the package lookup fails, info stays null and SplashDialog is built with a null
        // PackageInfo.
        try {
            info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SplashDialog splash = new SplashDialog(ctx,info);
        splash.setCancelable(true);
        Window window = splash.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // ANDing with the complement clears only the dim-behind bit and leaves the window's other
        // flags as they were.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        splash.show();
    }

    /** Prepares the report preference */
    private void setReportPreferenceClick() {
        Preference myPref = findPreference("report_preference");
        if (myPref == null) {
            LLog.e(Globals.TAG, CLASSTAG
                    + ".setReportPreferenceClick: Could not find key: report_preference");
        } else {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds a device summary with one field per line. The last field has no
                    // trailing newline, and the whole summary goes into the R.string.report text
                    // next to the formatted current time.
                    StringBuffer buf = new StringBuffer();
                    buf.append("\nReplay Recorder version: " + UserInfo.appNameVersion() + "\n");
                    buf.append("Android version: " + Build.VERSION.RELEASE + "\n");
                    buf.append("Android incremental: " + Build.VERSION.INCREMENTAL + "\n");
                    buf.append("Android SDK: " + Build.VERSION.SDK_INT + "\n");
                    buf.append("Device manufacturer: " + Build.MANUFACTURER + "\n");
                    buf.append("Device brand: " + Build.BRAND + "\n");
                    buf.append("Device model: " + Build.MODEL + "\n");
                    buf.append("Device board: " + Build.BOARD + "\n");
                    buf.append("Device id: " + Build.DEVICE);
                    Context ctx = getActivity();
                    new LogMail(ctx,
                            "info@mail.example",
                            ctx.getString(R.string.report,
                                    TimeUtil.formatTime(System.currentTimeMillis()),
                                    buf.toString()), ctx
                                    .getString(R.string.sending_mail),
                                    ctx.getString(R.string.no_mail), null);
                    // Unlike the other click handlers here, this one returns true, marking the
                    // click as fully handled.
                    return true;
                }
            });
        }
    }

    /** Prepares the gps preference */
    private void setGpsPreferenceClick() {
        Preference myPref = findPreference("gps_preference");
        if (myPref == null)
        {
            LLog.e(Globals.TAG, CLASSTAG + ".setGpsPreferenceClick: Could not find key: gps_preference");
        } else if(myPref instanceof SwitchPreference){

            // Final so that the anonymous change listener below can capture it.
            final SwitchPreference switchPreference = (SwitchPreference) myPref;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.getBoolean(PreferenceKey.GPS_PREFERENCE.toString(), false);
            // Without the GPS feature the switch is shown off at setup, whatever value is stored.
            if(!AppPreference.getInstance().isGps())
                switchPreference.setChecked(false);

            // The value returned by onPreferenceChange decides the outcome. False vetoes the
            // change, so neither the switch nor the stored value moves; true lets it through.
            // newValue is not consulted, so turning the switch on and turning it off pass the same
            // check.
            myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = false;
                    {

                        if (AppPreference.getInstance().isGps()) {
                            isOn = true;
                        } else {
                            // The "gps" argument tells PaidUserDialog which feature prompted it.
                            // The setDelay and setLength paths pass "paidUser" instead.
                            PaidUserDialog dialog = new PaidUserDialog(getActivity(),"gps");
                            AlertDialog alert = dialog.create();
                            alert.show();
                        }
                    }


                    return  isOn;
                }
            });
        }
    }


    private void setSignOutPrefereceClick() {
        Preference myPref = findPreference("sign_out");
        if (myPref == null) {
            LLog.e(Globals.TAG, CLASSTAG
                    + ".setSignOutPrefereceClick: Could not find key: sign_out");
        } else {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clears the app's own stored data first, then wipes the prefs from
                    // PreferenceHelper. commit() writes synchronously, so the data is gone before
                    // the login screen starts.
                    AppPreference.getInstance().clearAllData();
                    SharedPreferences prefs = PreferenceHelper.getPrefs();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.commit();
                    // NEW_TASK together with CLEAR_TASK starts the login screen in a fresh task
                    // and finishes the activities already in it, so pressing back cannot return to
                    // these settings.
                    Intent intent = new Intent(VideoPreferenceFragment.this.getActivity(),LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    return false;
                }
            });
        }
    }
    private void setDelay()
    {
        // Paid users get the delay wheel. Free users get the upgrade prompt, and
        // setFirstVideo(true) is set on AppPreference before that prompt shows.
        if(!AppPreference.getInstance().isFreeUser()){
            DelayDialog delayDialog = new DelayDialog(getActivity());
            // The listener gives the dialog a way to report its closing. onHide is where the
            // summary catches up with whatever delay is stored when the dialog is dismissed.
            delayDialog.setITimeChangeListener(new ITimeWheelPreferences() {
                @Override
                public void onShow(boolean isShow) {

                }

                @Override
                public void onHide(boolean isHide) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    int value = prefs.getInt(PreferenceKey.DELAY_PREFERENCE.toString(), 0);
                    // Rebuilt in the same title-plus-getZoneTime format used in
                    // setDelayPreferereceClick, so the text looks the same before and after
                    // editing.
                    delayPref.setSummary(getActivity().getResources().getString(R.string.delay_time_preference_title)+": "+TimeUtil.getZoneTime(value));
                }
            });
            AlertDialog alert = delayDialog.create();
            alert.show();
        }
        else
        {
            PaidUserDialog dialog = new PaidUserDialog(getActivity(),"paidUser");
            AlertDialog alert = dialog.create();
            AppPreference.getInstance().setFirstVideo(true);
            alert.show();
        }
    }

    private void setLength()
    {
        // Same gate as setDelay, but the free-user branch here does not touch setFirstVideo.
        if(!AppPreference.getInstance().isFreeUser())
        {
           final LengthDialog length = new LengthDialog(getActivity());
            length.setITimeChangeListener(new ITimeWheelPreferences() {
                @Override
                public void onShow(boolean isShow) {

                }

                @Override
                public void onHide(boolean isHide) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    int value = prefs.getInt(PreferenceKey.VIDEOLENGTH_PREFERENCE.toString(), 0);
                    // Refreshes the length summary from the stored value, using the format set in
                    // setLengthPreferenceClick.
                    lengthPref.setSummary(getActivity().getResources().getString(R.string.video_length_preference_title)
                            + ": "+TimeUtil.getZoneTime(value));
                }
            });
            AlertDialog alert = length.create();
            alert.show();
        }
        else
        {
            // Shows the same upgrade prompt as the delay entry when a free user opens the length
            // dialog.
            PaidUserDialog dialog = new PaidUserDialog(getActivity(),"paidUser");
            AlertDialog alert = dialog.create();

            alert.show();
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();

    }
}
