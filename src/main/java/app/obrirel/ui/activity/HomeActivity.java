/*
 * Runs the main recording screen: a live camera preview whose frames are throttled, written
 * through Writer, replayed after a configurable delay and, on request, compressed into a video
 * file with FfmpegHelper. Frames flow from the preview callback into the previews queue. The saver
 * thread re-orients each NV21 frame and hands it to Writer, the viewing thread pulls delayed
 * bitmaps back from Writer into the bitmaps queue, and the next preview callback draws them. The
 * static volatile viewState drives all three loops, and setViewState is the only place that
 * changes it and updates the buttons. init must run before the camera starts, because it reads
 * every preference (including the one that sets preferredSize), starts the worker threads and sets
 * ignited; mayRun and Globals.runMode end the loops when the activity goes away.
 */
package app.obrirel.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.norvibex.common.Globals;
import app.norvibex.common.java.DateUtils;
import app.norvibex.common.java.Format;
import app.norvibex.common.java.StringUtil;
import app.norvibex.common.java.TimeUtil;
import app.norvibex.common.settings.PreferenceHelper;
import app.norvibex.common.share.LLog;
import app.norvibex.common.shell.ShellExec;
import app.norvibex.common.utils.FileExplorer;
import app.norvibex.common.utils.SleepAndWake;
import app.norvibex.common.utils.ToastHelper;
import app.norvibex.common.utils.Watchdog;
import app.obrirel.BaseActivity;
import app.obrirel.R;
import app.obrirel.adapter.NavLeftDrawerAdapter;
import app.obrirel.adapter.NavRightDrawerAdapter;
import app.obrirel.dialogs.DelayDialog;
import app.obrirel.dialogs.LengthDialog;
import app.obrirel.dialogs.PaidUserDialog;
import app.obrirel.dialogs.SplashDialog;
import app.obrirel.ffmpeg.FfmpegHelper;
import app.obrirel.imageutil.CameraHelper;
import app.obrirel.imageutil.ImageHelper;
import app.obrirel.interfaces.IParseQueryResult;
import app.obrirel.interfaces.ITimeWheelPreferences;
import app.obrirel.parse.ParseUtils;
import app.obrirel.preferences.AppPreference;
import app.obrirel.preferences.PreferenceKey;
import app.obrirel.preferences.PreferencesActivity;
import app.obrirel.preferences.VideoPreferenceFragment;
import app.obrirel.receiver.DateEventReceiver;
import app.obrirel.store.StoreContent;
import app.obrirel.utils.FileUtils;
import app.obrirel.utils.Logger;
import app.obrirel.utils.NetworkStatus;
import app.obrirel.utils.StringUtils;
import app.obrirel.utils.Toaster;
import app.obrirel.widget.ProgressDialogUtil2;
import app.obrirel.widget.TextProgressBar;

import com.parse.ParseException;

import gps.GPSService;
import gps.Gps;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * The activity is its own listener for several sources: the TextureView reports its SurfaceTexture
 * here, the watchdog calls onWatchdogCheck, ffmpeg reports output and completion through shellOut
 * and processComplete, preference edits arrive in onSharedPreferenceChanged, and purchase updates
 * return through onParseQuerySuccess and onParseQueryFail.
 */
public class HomeActivity extends BaseActivity implements
        TextureView.SurfaceTextureListener, Watchdog.Watchable, View.OnClickListener,
        ShellExec.ShellCallback, View.OnTouchListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        IParseQueryResult {

    /**
     * Bundle keys under which onSaveInstanceState stores mAddressRequested and mAddressOutput.
     */
    protected static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    protected static final String LOCATION_ADDRESS_KEY = "location-address";
    protected static final String TAG = "main-activity";
    private static final String CLASSTAG = HomeActivity.class.getSimpleName();

    /**
     * Fraction of encoder_view that the live camera view takes while not STOPPED; scaleCameraView
     * multiplies the fitting side by it. For example, a 1080 px wide portrait layout gives a 270
     * px wide live view.
     */
    private static final float PREVIEW_SCALE = 0.25f;
    /**
     * Number of frame buffers handed to the camera. Each buffer is either with the camera, queued
     * in previews, or being converted by the saver. If a buffer is never given back, the camera
     * has one fewer to fill, and once all eight are held no further preview frames arrive.
     */
    private static final int NUM_CAMERA_PREVIEW_BUFFERS = 8;
    private static final boolean DEBUG = false;
    /**
     * Request code used by doSettings when it opens PreferencesActivity. Changed settings reach
     * this activity through the shared preference listener rather than through onActivityResult.
     */
    private static final int RESULT_SHOW_PREFERENCES = 8000;
    private static final int RESULT_SHOW_PREFERENCES_DELAY = 8001;
    /**
     * Static, so the chosen quality survives activity recreation. updateSetting may replace it
     * with the first profile the camera accepts when the stored one fails.
     */
    public static CameraHelper.Quality videoQuality = CameraHelper.Quality.QUALITY_480P;
    /*
* Track whether the user requested an address.
*/
    protected boolean mAddressRequested;
    protected String mAddressOutput;
    /**
     * Created on the worker thread in getLocationOnNewThread, after Looper.prepare, so it is bound
     * to that thread rather than to the UI thread.
     */
    Handler newHandler;
    Handler progressBarHandler;
    /**
     * Selects both the output extension (.mp4 or .avi) and which FfmpegHelper compress method
     * store calls; it is kept in step with MPEG_PREFERENCE.
     */
    private boolean isMpeg = true;
    private String mediaPath = null;
    private DrawerLayout mDrawerLayout;
    private ListView lvLeftDrawerList, lvRightDrawerList;
    private String[] mLeftMenuItems;
    private RelativeLayout llLeft, llRight, rlRuntime;
    private LinearLayout llRuntime, llStart;
    private TextView tvRunTime, tvRunDelay, tvReplayRecorder, tvRunLength; // to show the run time
    private ImageView ivStop, ivSound, ivSave, ivGo;

    protected TextView statusView = null; // shows text indicating current status
    private View progressSave = null; // shows storing progress
    private ImageView jpgView = null; // displays last not stored image (used for replay)
    private ImageHelper.ImageInfo imageInfo = null;
    private Handler mHandler = new Handler();
    private Gps gps = null; // global to allow open close on preference change
    private boolean showFps = false; // refresh the runtime labels while frames are shown
    protected int prevWheelValue = 0; // previous wheel vertical
    private Camera camera = null; // camera class in use
    private Thread backgroundRunner = null;
    private Thread viewThread = null; // showing recorded images / playback
    private Thread scrollThread = null;
    private Thread storeThread = null;
    private int fpsShown = 0; // frames shown per second
    private int fpsWritten = 0; // frames stored per second
    private CameraHelper.ImageSize preferredSize = null;
    private SurfaceTexture previewSurface = null;
    /**
     * Set only after init has started the camera. onSurfaceTextureAvailable and the quality-change
     * restart both check it, so the camera is never opened before the preferences and threads that
     * it depends on exist.
     */
    private boolean ignited = false;
    private Camera.Size previewSize = null;
    private TextureView cameraView = null; // live view of camera
    private String processName = null;
    private int processId = -1;
    /**
     * Delayed frames travel from the viewing thread to the preview callback here. The callback
     * clears the queue after drawing, so the display always jumps to the newest frame instead of
     * working through a backlog.
     */
    protected LinkedBlockingQueue<Writer.BitmapHolder> bitmaps = new LinkedBlockingQueue<Writer.BitmapHolder>();
    /**
     * Carries camera callback buffers from the preview callback to the saver thread. A buffer
     * placed here belongs to the queue until the saver passes it back to the camera with
     * addCallbackBuffer.
     */
    protected LinkedBlockingQueue<PreviewHolder> previews = new LinkedBlockingQueue<PreviewHolder>();
    private Thread saverThread = null;
    private boolean mayRun = true; // false running stop instances
    private FfmpegHelper ffmpeg = null; // ffmpeg instance to save the file
    /**
     * Combined with delay in updateSetting to size Writer's counter, and passed to Writer.rename
     * in store to choose how much history goes into a saved file.
     */
    private int secondsToSave = 20; // default seconds to save
    /**
     * Replay lag in milliseconds. The viewing thread uses it to ask Writer for older frames, and
     * onWatchdogCheck uses it as the length of the countdown bar; updateSetting replaces the
     * default with DELAY_PREFERENCE.
     */
    private long delay = 5 * 1000L; // default delay
    /**
     * Time of the last frame accepted for recording; the preview callback compares against it to
     * enforce at most maxFps frames per second.
     */
    private long prevImageTime = 0; // timestamp last taken image
    private boolean pausing = false;

    /**
     * Set by the "see" button. After the store thread has run, a true value makes it post a
     * runnable that opens FullscreenVlcPlayer for mPath if that file exists; the flag is cleared
     * first so the player opens only once per press.
     */
    boolean isGo = false;

    /**
     * Set on a touch release and cleared by onWatchdogCheck once it is more than 2000 ms old.
     */
    private long actionBarShow = System.currentTimeMillis();

    /**
     * Wall-clock time at which SLOW was entered. The viewing thread leaves slow replay idle once
     * this is more than 10 s in the past.
     */
    protected long slowViewStarted = 0;
    /**
     * Writer's read position at the moment SLOW was entered; the viewing thread uses it as the
     * base of the slowed replay offset.
     */
    protected long slowStart = 0;
    private TextProgressBar bar = null;
    /**
     * Zero while stopped; start() sets it to the current time and setViewState(STOPPED) clears it.
     * Code that depends on the delay countdown tests for a value above zero first.
     */
    protected long recordStart = 0;
    /**
     * Scratch buffer for rotated or mirrored frames. Only the saver thread touches it; it is
     * reused between frames and reallocated only when a frame's byte length changes.
     */
    private byte[] out = null;
    private int prevAction;
    private boolean mirrored = false;
    /**
     * Chosen in startCamera from display orientation, mirroring and camera facing, and adjusted on
     * mirror changes. DEFAULT means frames go into YuvImage unchanged; any other mode sends them
     * through nv21Rotate first.
     */
    private ImageHelper.ConvertMode convertMode = ImageHelper.ConvertMode.DEFAULT;
    private SharedPreferences prefs = null;
    private long downTime = 0;
    private boolean isSiUnits = true; // SI units or imperial (mph) GPS info
    private long bias = 0; // device - GPS time bias in millisec
    private String file = null;
    protected Writer.BitmapHolder slowMap = null;
    private String tempPath;
    /**
     * Last time the runtime labels were refreshed from the preview callback, which limits that
     * refresh to once per second.
     */
    private long prevFpsWritten = 0;
    /**
     * Frames drawn and frames queued for writing since the last fps calculation; backgroundRunner
     * reads and zeroes both every 5 s.
     */
    private int framesShown = 0;
    private int framesWritten = 0;
    /**
     * True after the start button has been pressed and false after Stop. onResume uses it to
     * restart recording 1.5 s after coming back.
     */
    private boolean isPlay = false;
    private SplashDialog splash;

    protected SparseArray<String> views = new SparseArray<String>();
    private long saveStart = 0;
    private long mLastClickTime = 0;
    private String mPath;
    /**
     * Tag for the next ffmpeg job. It starts at 1 because processComplete ignores tags that are
     * not positive; store increments it after each compress call, so storeId - 1 is always the
     * most recently queued job.
     */
    private int storeId = 1;
    /**
     * Maps ffmpeg job tags to the files they produce, so processComplete can find the path, title
     * and image info once the job finishes.
     */
    private SparseArray<StoreItem> storeItems = new SparseArray<StoreItem>();
    private float downX = 0, currentX = 0;
    /**
     * Overlay text lines: [0] speed, [1] position or address, [2] time. Every PreviewHolder keeps
     * a reference to this same array rather than a copy, so a queued frame carries whatever text
     * is present when Writer.write runs.
     */
    private String[] gpsText = new String[]{"", "", ""};
    private long gpsWritten = 0;
    private String mPurchaseMessage;
    public boolean mWelcome = true;
    /**
     * Right drawer labels: [0] delay in seconds, [1] video length in seconds, [2] preview on/off,
     * [3] GPS on/off. The change* and set* methods rewrite these entries, and closeDrawer and
     * onDrawerOpened call notifyDataSetChanged afterwards.
     */
    private String[] mRightMenuItems = new String[]{"5s", "5s", "off", "off"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Cleared so that the next init records a fresh start time; the field is static and would
        // otherwise keep the value from an earlier instance.
        appStart = -1;
        // The window feature has to be requested before setContentView, or the platform rejects
        // the request.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_home);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d(Globals.TAG, CLASSTAG + ".onCreate");

        // Shown while the camera and threads come up; onResume dismisses it about 1000 ms later.
        ProgressDialogUtil2.getInstance().showProgressDialog(HomeActivity.this);

        cameraView = (TextureView) findViewById(R.id.cameratexture);
        cameraView.setSurfaceTextureListener(this);
        tvReplayRecorder = (TextView) findViewById(R.id.tv_replay_recorder);
        // Set before changeDelay and changeLength run below. Those methods only touch tvRunDelay
        // and tvRunLength when RECORDING, and those views are not looked up until init.
        viewState = ViewState.STOPPED;
        mLeftMenuItems = getResources().getStringArray(R.array.left_menu_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        lvLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
        lvRightDrawerList = (ListView) findViewById(R.id.right_drawer);

        // Fills mRightMenuItems from the stored preferences before the adapters are built, so the
        // right drawer shows the current values when it first opens.
        setPreview();
        setLocation();
        changeDelay();
        changeLength();

        lvLeftDrawerList.setAdapter(new NavLeftDrawerAdapter(this, mLeftMenuItems));
        lvRightDrawerList.setAdapter(new NavRightDrawerAdapter(this, mRightMenuItems));

        llLeft = (RelativeLayout) findViewById(R.id.ll_left);
        llRight = (RelativeLayout) findViewById(R.id.ll_right);

        // On recreation, mWelcome comes from the isDrawerOpen entry that onSaveInstanceState wrote
        // from the left drawer's state, so the drawers reopen only if they were open before.
        if (savedInstanceState != null) {
            mWelcome = savedInstanceState.getBoolean("isDrawerOpen");
            tvReplayRecorder.setVisibility(View.GONE);
        } else {
            tvReplayRecorder.setVisibility(View.VISIBLE);
        }
        llLeft.setOnClickListener(this);
        llRight.setOnClickListener(this);
        mDrawerLayout.setOnClickListener(this);
        mDrawerLayout.setDrawerListener(new DrawerListener());
        mDrawerLayout.setOnTouchListener(this);

        // On a fresh start, orientation is locked to the current one until showSplashScreen's
        // delayed runnable unlocks it and calls init 500 ms later. On recreation, init is handed
        // to SleepAndWake instead and skipped if the activity has been paused by then.
        if (savedInstanceState == null) {
            lockOrientation(true);
            showSplashScreen(true);

        } else {
            viewState = ViewState.STOPPED;
            new SleepAndWake(new SleepAndWake.Listener() {
                @Override
                public void onWake() {
                    if (!pausing) {
                        init();
                    }
                }
            }, 1000);
        }
        if (mWelcome) {
            openWelcomeDrawer();
        }
    }

    /**
     * Opens both drawers while mWelcome is true. Otherwise it hides the title text and closes
     * them.
     */
    private void openWelcomeDrawer() {

        if (mWelcome) {

            mDrawerLayout.openDrawer(Gravity.LEFT);
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        } else {

            tvReplayRecorder.setVisibility(View.GONE);
            closeDrawer();
        }

    }

    /**
     * Only startApp == true schedules anything. The Handler is built on the UI thread in onCreate,
     * so removeSplashScreen and init run there 500 ms later.
     */
    protected void showSplashScreen(boolean startApp) {

        if (startApp) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeSplashScreen();
                    init();
                }
            }, 500);
        }
    }

    /**
     * Releases the orientation lock set in onCreate; onSaveInstanceState also calls it, so a
     * pending lock never outlives a rotation.
     */
    protected void removeSplashScreen() {
        lockOrientation(false);
    }

    /**
     * Left drawer actions by position: 0 cycles the camera, 1 toggles mirroring, 2 lists saved
     * .avi/.mp4 files, 3 opens settings. Every action ends with closeDrawer.
     */
    public void leftClick(int position) {

        if (position == 0) {

            setViewState(ViewState.STOPPED);
            // Cycles through the available cameras. With two cameras and currentCamera 1, (1 + 1)
            // % 2 = 0. With only one camera the result equals the current index, so no restart
            // happens.
            int newCamera = (CameraHelper.currentCamera + 1)
                    % Camera.getNumberOfCameras();
            if (newCamera != CameraHelper.currentCamera) {
                // Clears the startCamera guard so that stopCamera actually releases the device and
                // the following startCamera is not refused as already in progress.
                starting = false;
                stopCamera();
                PreferenceHelper.set(PreferenceKey.CAMERA_PREFERENCE.toString(), "" + newCamera);
                CameraHelper.currentCamera = newCamera;
                startCamera("init");
            }

        } else if (position == 1) {

            setViewState(ViewState.STOPPED);
            // Only writes the inverted preference. The mirror flag, the view flip and convertMode
            // change when onSharedPreferenceChanged passes MIRROR_PREFERENCE to updateSetting.
            PreferenceHelper.set(PreferenceKey.MIRROR_PREFERENCE.toString(), !mirrored);

        } else if (position == 2) {
            showFileList(new String[]{".avi", ".mp4"});

        } else if (position == 3) {
            doSettings();

        }

        closeDrawer();

    }

    /**
     * Right drawer actions by position: 0 delay dialog, 1 length dialog, 2 preview toggle, 3 GPS
     * toggle; the drawer is closed afterwards so its labels refresh.
     */
    public void rightClick(int position) {

        if (position == 0) {

            setDelay();

        } else if (position == 1) {

            setLength();

        } else if (position == 2) {

            changePreview();

        } else if (position == 3) {

            changeLocation();
        }

        closeDrawer();

    }

    /**
     * Rebuilds the delay label from DELAY_PREFERENCE in whole seconds by integer division, so 5000
     * gives "5s" and 2500 gives "2s". updateSetting calls it after every delay change.
     */
    private void changeDelay() {

        int value = PreferenceHelper.get(PreferenceKey.DELAY_PREFERENCE.toString(),
                PreferenceKey.DELAY_PREFERENCE.getDefaultIntValue());

        mRightMenuItems[0] = (value / 1000) + "s";

        // While recording, a new delay only applies after a restart: stopRecording moves to
        // STOPPING, and startVideo then calls start, which resets recordStart and returns to
        // RECORDING unless the first-video dialog is shown instead.
        if (viewState == ViewState.RECORDING) {
            tvRunDelay.setText(mRightMenuItems[0]);
            stopRecording();
            startVideo();
        }
    }

    /**
     * Same seconds formatting as changeDelay for the video length. The length needs no recording
     * restart because it only affects what store passes to Writer.rename.
     */
    private void changeLength() {
        int value = PreferenceHelper.get(PreferenceKey.VIDEOLENGTH_PREFERENCE.toString(),
                PreferenceKey.VIDEOLENGTH_PREFERENCE.getDefaultIntValue());
        mRightMenuItems[1] = (value / 1000) + "s";

        if (viewState == ViewState.RECORDING) {
            tvRunLength.setText(mRightMenuItems[1]);
        }
    }

    /**
     * Flips PREVIEW_PREFERENCE and its label. hasPreview itself changes when the preference
     * listener runs setPreview through updateSetting.
     */
    private void changePreview() {
        boolean prv = PreferenceHelper.get(PreferenceKey.PREVIEW_PREFERENCE.toString(),
                PreferenceKey.PREVIEW_PREFERENCE.getDefaultBoolValue());

        if (prv) {
            mRightMenuItems[2] = "off";
            PreferenceHelper.set(PreferenceKey.PREVIEW_PREFERENCE.toString(), false);

        } else {
            mRightMenuItems[2] = "on";
            PreferenceHelper.set(PreferenceKey.PREVIEW_PREFERENCE.toString(), true);
        }
    }

    /**
     * GPS overlay toggling is gated by AppPreference.isGps. Without it, the "gps" PaidUserDialog
     * is shown and nothing changes.
     */
    private void changeLocation() {

        if (AppPreference.getInstance().isGps()) {
            boolean location = PreferenceHelper.get(PreferenceKey.GPS_PREFERENCE.toString(),
                    PreferenceKey.GPS_PREFERENCE.getDefaultBoolValue());
            if (location) {
                mRightMenuItems[3] = "off";
                PreferenceHelper.set(PreferenceKey.GPS_PREFERENCE.toString(), false);

            } else {
                mRightMenuItems[3] = "on";
                PreferenceHelper.set(PreferenceKey.GPS_PREFERENCE.toString(), true);
            }

        } else {

            PaidUserDialog dialog = new PaidUserDialog(HomeActivity.this, "gps");
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Syncs the preview label and the static hasPreview from the stored preference; start() and
     * updateSetting read hasPreview to decide whether the live view stays visible while recording.
     */
    private void setPreview() {
        boolean prv = PreferenceHelper.get(PreferenceKey.PREVIEW_PREFERENCE.toString(),
                PreferenceKey.PREVIEW_PREFERENCE.getDefaultBoolValue());

        if (prv) {
            mRightMenuItems[2] = "on";
            hasPreview = true;

        } else {
            mRightMenuItems[2] = "off";
            hasPreview = false;

        }
    }

    /**
     * Syncs only the GPS label from GPS_PREFERENCE; updateSetting's GPS_PREFERENCE case sets
     * Writer.ADDTEXT and opens or closes the Gps instance.
     */
    private void setLocation() {
        boolean location = PreferenceHelper.get(PreferenceKey.GPS_PREFERENCE.toString(),
                PreferenceKey.GPS_PREFERENCE.getDefaultBoolValue());
        if (location) {

            mRightMenuItems[3] = "on";
        } else {

            mRightMenuItems[3] = "off";
        }

    }

    /**
     * Closes both drawers and refreshes both adapters so relabelled entries show next time. Any
     * exception is swallowed, so lifecycle methods such as onPause and onDestroy carry on past it.
     */
    private void closeDrawer() {
        try {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            ((NavRightDrawerAdapter) lvRightDrawerList.getAdapter()).notifyDataSetChanged();
            ((NavLeftDrawerAdapter) lvLeftDrawerList.getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Local data is cleared before the server logout is attempted. On success the camera is
     * released before LoginActivity starts in a new, cleared task and this activity finishes; on
     * failure only a toast of the returned object appears.
     */
    public void logout() {
        if (NetworkStatus.isInternetOn(this)) {
            AppPreference.getInstance().clearAllData();
            ProgressDialogUtil2.getInstance().showProgressDialog(this);
            ParseUtils.getInstance().onLogoutPUser(new IParseQueryResult() {

                @Override
                public void onParseQuerySuccess(Object obj) {
                    ProgressDialogUtil2.getInstance().dismissProgressDialog();
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // clear back stack
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    stopCamera();
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onParseQueryFail(Object obj) {
                    ProgressDialogUtil2.getInstance().dismissProgressDialog();
                    Toaster.show(getApplicationContext(), obj.toString());
                }
            });
        } else {
            Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("welcome", mWelcome);
        // onCreate restores mWelcome from this entry, not from the welcome entry written above.
        outState.putBoolean("isDrawerOpen", mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        removeSplashScreen();
        closeDrawer();
        outState.putBoolean(ADDRESS_REQUESTED_KEY, mAddressRequested);
        outState.putString(LOCATION_ADDRESS_KEY, mAddressOutput);
        super.onSaveInstanceState(outState);
    }

    /**
     * Gates the SLOW state: onTouch only enters SLOW while this is true.
     */
    private static boolean SUPPORT_SLOW = false;
    /**
     * Frames per second accepted for recording. The preview callback drops frames closer together
     * than 1000 / maxFps ms, and the saver thread moves the value between 10 and 50 depending on
     * how long it waits for work.
     */
    private static int maxFps = 20; // running fps
    private static long mFileName = 1;
    /**
     * Static, so it survives recreation; while recording it decides whether the shrunk live view
     * stays visible or is hidden by start().
     */
    private static boolean hasPreview = false;
    private static long appStart = -1;
    /**
     * Static and volatile because the preview callback, the viewing thread and the UI all read it.
     * Writes go through the synchronized setViewState.
     */
    protected static volatile ViewState viewState = ViewState.INITIAL;

    private void init() {
        // appStart is static, so only the first init after onCreate reset it records a start time.
        if (appStart == -1) {
            appStart = System.currentTimeMillis();
        }
        LLog.d(Globals.TAG, CLASSTAG + " Calling init!!!!");
        Watchdog.getInstance();
        // Raises the priority of the calling thread, which runs the camera and frame drawing work
        // scheduled here.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
        Globals.runMode = Globals.RunMode.RUN; // a finished HomeActivity left FINISHING
        viewState = ViewState.STOPPED;
        jpgView = (ImageView) findViewById(R.id.jpegview);

        llRuntime = (LinearLayout) findViewById(R.id.ll_runtime);
        tvRunTime = (TextView) llRuntime.findViewById(R.id.tv_time);
        tvRunDelay = (TextView) llRuntime.findViewById(R.id.tv_delay);
        tvRunLength = (TextView) llRuntime.findViewById(R.id.tv_length);

        rlRuntime = (RelativeLayout) findViewById(R.id.rl_runtime);
        llStart = (LinearLayout) findViewById(R.id.ll_start);

        ivStop = (ImageView) findViewById(R.id.stopButton);
        ivSound = (ImageView) findViewById(R.id.iv_sound);
        ivSave = (ImageView) findViewById(R.id.iv_save);
        ivGo = (ImageView) findViewById(R.id.iv_see);

        // The "see" button: after confirming there are recorded frames, store is run with isGo set
        // so that the store thread opens the player when it is done.
        ivGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasSomething()) {
                    isGo = true;
                    store();
                }
            }
        });
        ivSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks less than 500 ms after the previous save or stop click are ignored, so a
                // double tap cannot start two saves.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    mLastClickTime = SystemClock.elapsedRealtime();


                    // Paid users always save. Free users save only while isFirstVideo is false;
                    // once it is true they get the paid-user dialog instead. processComplete sets
                    // it to true after a save finishes.
                    if (!AppPreference.getInstance().isFreeUser()) {

                        if (HomeActivity.this.hasSomething()) {
                            try {
                                HomeActivity.this.store();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (AppPreference.getInstance().isFreeUser() && !AppPreference.getInstance().isFirstVideo()) {

                            if (HomeActivity.this.hasSomething()) {
                                try {
                                    HomeActivity.this.store();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            PaidUserDialog dialog = new PaidUserDialog(HomeActivity.this, "paidUser");
                            AlertDialog alert = dialog.create();
                            alert.show();
                        }
                    }
                }
            }

        });

        // Passing through STOPPING to STOPPED in one step runs both UI updates, and STOPPED resets
        // Writer and recordStart so the next start begins an empty recording.
        ivStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    isPlay = false;
                    mLastClickTime = SystemClock.elapsedRealtime();
                    setViewState(ViewState.STOPPING);
                    setViewState(ViewState.STOPPED);
                }
            }
        });

        statusView = (TextView) findViewById(R.id.status_view);
        progressSave = findViewById(R.id.progressSave);
        findViewById(R.id.encoder_view);
        jpgView.setOnTouchListener(this);

        views.put(jpgView.getId(), "jpgView");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Applies every stored preference before the camera starts. QUALITY_PREFERENCE is what
        // sets preferredSize, which startCamera needs; without it startCamera releases the camera
        // and returns.
        for (PreferenceKey prefKey : PreferenceKey.values()) {
            updateSetting(prefs, prefKey);
        }

        // Registered after the initial pass, so later edits arrive one key at a time through
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        CameraHelper.init();
        if (backgroundRunner == null) {
            // Every 5 s it turns the frame counters into rates. For example, 60 frames shown over
            // 5000 ms gives 60 * 1000 / 5000 = 12 fps. The loop ends once Globals.runMode stops
            // being RUN or mayRun turns false.
            backgroundRunner = new Thread(new Runnable() {
                public void run() {
                    try {
                        long prev = System.currentTimeMillis();
                        while (Globals.runMode.isRun() && mayRun) {
                            // do not count 0, because that means we are counting to 0
                            if (framesShown != 0) {
                                long now = System.currentTimeMillis();
                                // The divisor is the real time elapsed since the last calculation,
                                // not the nominal 5000 ms, because the sleep can be cut short by
                                // an interrupt.
                                fpsShown = (int) ((framesShown * 1000) / (now - prev));
                                fpsWritten = (int) ((framesWritten * 1000) / (now - prev));
                                LLog.d(Globals.TAG,
                                        CLASSTAG + " fps = " + fpsShown + " / "
                                                + fpsWritten);
                                prev = now;
                                framesShown = 0;
                                framesWritten = 0;
                            }
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                // whatever
                            }
                        }
                        backgroundRunner = null;
                    } finally {
                        backgroundRunner = null;
                    }
                }
            });
        }
        backgroundRunner.setName("BackGroundRunner" + backgroundRunner.getId());
        backgroundRunner.start();
        // start watchdog before accessing viewThread
        processName = CLASSTAG + "_" + Thread.currentThread().getId();
        processId = Watchdog.addProcessS(processName);
        Watchdog.getInstance().add(this, 100L); // check background running threads
        if (ffmpeg == null) {
            ffmpeg = new FfmpegHelper(this);
        }
        // Both consumer threads start before the camera, so the first frames already have the
        // saver and viewer waiting for them.
        saver(); // save the files
        startViewingThread(); // start if necessary viewThread and set view
        // state STOPPED
        // check directory is writeable
        mediaPath = Globals.getRecordedPath();
        File file = new File(mediaPath);
        // Only logs when the recordings directory is missing and cannot be created; saving later
        // writes into mediaPath regardless.
        if (!file.isDirectory() && !file.mkdirs()) {
            Log.w(Globals.TAG, CLASSTAG + " Could not create: " + mediaPath);

        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            setTitle(Globals.appName + " " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // whatever, do not set title
        }
        // The camera starts only after preferences, threads and ffmpeg exist; ignited is set
        // afterwards so onSurfaceTextureAvailable does not start a second camera before this one
        // is in place.
        startCamera("init");
        ignited = true;
        gps = new Gps(new Gps.Listener() {
            @Override
            public void onTime(long time) {
                // bias = device time minus GPS time. If the device clock runs 2000 ms ahead, bias
                // is 2000, and onWatchdogCheck later shows now - 2000 as the GPS-corrected time.
                gpsWritten = System.currentTimeMillis();
                bias = gpsWritten - time;
                gpsText[2] = TimeUtil.formatTime(time,
                        "dd-MM-yyyy HH:mm:ss");
            }

            @Override
            public void onLocation(Location location) {
                gpsWritten = System.currentTimeMillis();
                if (isSiUnits) {
                    gpsText[0] = "0.0 km/h";
                    // Location speed is in metres per second. 10 m/s becomes 10 * 3.6 = 36.0 km/h,
                    // or 36 * 0.621371192 ≈ 22.4 mph; zero or negative speeds keep the 0.0 text.
                    if (location.getSpeed() > 0) {
                        gpsText[0] = Format
                                .format(location.getSpeed() * 3.6, 1)
                                + " km/h";// SI units
                    }
                } else {
                    gpsText[0] = "0.0 mph";
                    if (location.getSpeed() > 0) {
                        gpsText[0] = Format.format(
                                location.getSpeed() * 3.6 * 0.621371192, 1)
                                + " mph";
                    }
                }
                // The hemisphere letter comes from the sign, and the value is printed without it
                // to four decimals. A latitude of -12.34567 becomes "S " followed by 12.34567
                // formatted to four places.
                String lat = "N ";
                if (location.getLatitude() < 0) {
                    lat = "S ";
                }

                lat += Format.format(Math.abs(location.getLatitude()), 4);
                String lng = "E ";
                if (location.getLongitude() < 0) {
                    lng = "W ";
                }
                lng += Format.format(Math.abs(location.getLongitude()), 4);
                gpsText[1] = lat + " " + lng;
                gpsText[2] = TimeUtil.formatTime(location.getTime(),
                        "dd-MM-yyyy HH:mm:ss");
            }
        }).open();
    }

    /**
     * Copies the delay and length labels into the runtime bar; it dereferences views looked up in
     * init, so it must not run before init.
     */
    private void setRuntimeLengthDelay() {

        tvRunLength.setText(mRightMenuItems[1]);
        tvRunDelay.setText(mRightMenuItems[0]);

    }

    /**
     * Moves only to STOPPING. The move to STOPPED, which resets Writer, happens elsewhere, for
     * example in processComplete or the Stop button.
     */
    private void stopRecording() {

        isPlay = false;
        mLastClickTime = SystemClock.elapsedRealtime();
        setViewState(ViewState.STOPPING);

    }

    /**
     * Only paid users get the delay wheel; both listener callbacks do nothing. Free users see the
     * paid-user dialog instead.
     */
    private void setDelay() {

        if (!AppPreference.getInstance().isFreeUser()) {

            DelayDialog delayDialog = new DelayDialog(HomeActivity.this);

            delayDialog.setITimeChangeListener(new ITimeWheelPreferences() {

                @Override
                public void onShow(boolean isShow) {
                }

                @Override
                public void onHide(boolean isHide) {
                }
            });
            AlertDialog alert = delayDialog.create();
            alert.show();

        } else {
            PaidUserDialog dialog = new PaidUserDialog(HomeActivity.this, "paidUser");
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    private void setLength() {
        if (!AppPreference.getInstance().isFreeUser()) {
            AlertDialog alert = new LengthDialog(HomeActivity.this).create();
            alert.show();
        } else {
            PaidUserDialog dialog = new PaidUserDialog(HomeActivity.this, "paidUser");
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Makes the live view visible again and reattaches the stored SurfaceTexture. This runs under
     * the activity monitor, which startCamera and stopCamera also use, so the camera field cannot
     * change midway.
     */
    private void showPreview() {
        synchronized (HomeActivity.this) {
            findViewById(R.id.cameratexture).setVisibility(View.VISIBLE);
            synchronized (HomeActivity.this) {
                if (previewSurface != null && camera != null) {
                    try {
                        camera.setPreviewTexture(previewSurface);
                    } catch (IOException e) {
                        LLog.e(Globals.TAG,
                                CLASSTAG
                                        + " Could not set preview texture for camera", e);
                    }
                }
            }
        }
    }

    private synchronized void hidePreview() {

        findViewById(R.id.cameratexture).setVisibility(View.INVISIBLE);
    }

    /**
     * Saving needs at least one Writer write and a running state. A STOPPED or INITIAL state, or a
     * Writer that has never written, gives false after the user has been shown the "nothing
     * recorded" dialog, so callers only need to check the return value.
     */
    private boolean hasSomething() {
        boolean result = false;
        if (Writer.getLastWrite() == 0 || !viewState.isRunning()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warn_nothing_recorded_title)
                    .setMessage(R.string.warn_nothing_recorded_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }).create().show();
        } else {
            result = true;
        }
        return result;
    }

    private void warnSaveBusy(String path) {
        warn(R.string.warn_savebusy_title,
                getString(R.string.warn_savebusy_msg, path));
    }

    /**
     * Shared one-button dialog; it is not cancelable, so the user has to press OK.
     */
    private void warn(int titleId, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).create().show();
    }

    /**
     * Asks before saving. "Yes" re-checks hasSomething and stores unless isFirstVideo is set, in
     * which case the paid-user dialog appears. "No" stops the recording, which resets Writer.
     */
    private void saveQuestion() {
        if (hasSomething()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.do_you_want_to_save)
                    .setCancelable(false)
                    .setMessage(R.string.do_you_want_to_save_msg)
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (HomeActivity.this.hasSomething()) {
                                        try {

                                            if (!AppPreference.getInstance().isFirstVideo()) {

                                                HomeActivity.this.store();
                                            } else {

                                                PaidUserDialog paidDialog = new PaidUserDialog(HomeActivity.this, "paidUser");
                                                AlertDialog alert = paidDialog.create();
                                                alert.show();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            setViewState(ViewState.STOPPED);
                        }
                    }).create().show();
        }
    }

    /**
     * Recording is stopped before the settings screen opens; the extra names
     * VideoPreferenceFragment so PreferencesActivity shows that page directly.
     */
    private void doSettings() {
        setViewState(ViewState.STOPPED);

        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra(":android:show_fragment", VideoPreferenceFragment.class.getName());
        startActivityForResult(intent, RESULT_SHOW_PREFERENCES);

    }

    /**
     * Builds the next two-digit sequence number from the count of existing RR_ videos. 3 files
     * give "04", 8 give "09", 9 give "10", and a null list gives "1" without padding.
     */
    private String getFileName() {
        String name = "";
        String[] items = FileExplorer.getFileList(mediaPath, "RR_",
                new String[]{".avi", ".mp4"}, true);

        if (items != null && items.length < 9) {
            name = name + "0";
        }

        if (items != null) {
            name = name + (items.length + 1);
        } else {
            name = name + "1";
        }
        return name;
    }

    /**
     * Only one store runs at a time. A second request while storeThread is alive warns with the
     * path of the newest queued job instead of starting another.
     */
    private void store() {

        if (storeThread == null) {
            saveStart = System.currentTimeMillis();
            storeThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Writer.rename returns the frame rate to encode at; a value of zero or
                        // less means there is nothing to compress and the file steps are skipped.
                        int fps = Writer.rename(secondsToSave);
                        if (fps > 0) {
                            String ext = ".avi";
                            if (isMpeg) {
                                ext = ".mp4";
                            }
                            String fileName;
                            String path;
                            // Removes any earlier free-user temp file before a new one can be
                            // produced.
                            FileUtils.deleteFile(Globals.getTempPath() + "tempfile" + ext);


                            // A free user whose first video is already marked gets a temp file in
                            // Globals.getTempPath(); everyone else gets a numbered file in
                            // mediaPath, such as "RR_04_" plus the date text plus ".mp4".
                            if (AppPreference.getInstance().isFreeUser() && AppPreference.getInstance().isFirstVideo()) {

                                fileName = "tempfile";
                                file = fileName + ext;
                                path = Globals.getTempPath() + "/" + file;
                            } else {
                                fileName = "RR_" + getFileName();
                                fileName += "_" + DateUtils.getSimpleDate("dd MMM yy");
                                file = fileName + ext;
                                path = mediaPath + file;

                            }

                            // Kept so processComplete can set mPath to the path of the finished
                            // job.
                            tempPath = path;

                            progressSave.post(new Runnable() {
                                public void run() {
                                    progressSave.setVisibility(View.VISIBLE);
                                    if (!AppPreference.getInstance().isFreeUser() && AppPreference.getInstance().isFirstVideo()) {

                                        if (isMpeg) {
                                            ToastHelper.showToastShort(getString(R.string.save_mp4, file));
                                        } else {
                                            ToastHelper.showToastShort(getString(R.string.save_avi, file));
                                        }
                                    }
                                }

                            });
                            // compress
                            StoreItem storeItem = new StoreItem(path, fileName,
                                    imageInfo, System.currentTimeMillis(), ext);

                            // The tag ties ffmpeg's completion callback back to this StoreItem.
                            // storeId++ is applied after it is passed, so the next job gets a new
                            // tag.
                            storeItems.put(storeId, storeItem);
                            if (isMpeg) {
                                // The input pattern numbers frames with four zero-padded digits
                                // (RR_0001.jpg, RR_0002.jpg and so on) in Globals.getDataPath();
                                // ffmpeg reads them at the fps returned by Writer.rename.
                                ffmpeg.compressJpeg2Mpeg(fps, Globals.getDataPath()
                                        + "RR_%04d.jpg", path, storeId++);
                            } else {
                                ffmpeg.compressJpeg2Avi(fps, Globals.getDataPath()
                                        + "RR_%04d.jpg", path, storeId++);
                            }

                            mPath = path;
                        }
                    } finally {
                        storeThread = null;
                    }

                    if (isGo) {
                        isGo = false;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (mPath != null) {

                                    File file = new File(mPath);
                                    if (file != null && file.exists()) {
                                        Intent intent = new Intent(HomeActivity.this, FullscreenVlcPlayer.class);
                                        intent.putExtra("path", mPath);
                                        startActivity(intent);
                                    } else {
                                        ToastHelper.showToastLong("Unable to play this file");
                                    }
                                }
                            }
                        });
                    }
                }
            });
            storeThread.start();
        } else {
            StoreItem storeItem = storeItems.get(storeId - 1);
            if (storeItem != null) {
                warnSaveBusy(storeItem.path);
            }
        }

    }

    /**
     * Lists RR_ files with the given extensions in mediaPath. Picking one opens
     * FullscreenVlcPlayer with the joined path; an empty list only changes the dialog title.
     */
    public void showFileList(String[] exts) {

        final String[] items = FileExplorer.getFileList(mediaPath, "RR_", exts, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (items == null || items.length == 0) {
            builder.setTitle(R.string.no_file);
        } else {
            builder.setTitle(R.string.select_file);
        }

        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String path = mediaPath
                        + "/" + items[item];

                Uri uri = Uri.fromFile(new File(path));

                Intent intent = new Intent(HomeActivity.this, FullscreenVlcPlayer.class);
                intent.putExtra("path", path);
                startActivity(intent);
            }

        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);

        alert.show();
    }

    /**
     * Locking keeps the current orientation while still allowing its sensor-flipped variant;
     * unlocking allows all four sensor orientations.
     */
    private void lockOrientation(boolean lock) {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (lock) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Converts the display's Surface rotation constant into degrees for getCameraOrientation; an
     * unknown value is treated as 0.
     */
    public int getDisplayRotation() {
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * Returns the degrees for setDisplayOrientation. Back camera with sensor 90 and display 270:
     * (90 - 270 + 360) % 360 = 180. Front camera with sensor 270 and display 90: (270 + 90) % 360
     * = 0, then (360 - 0) % 360 = 0, the second step undoing the front camera's mirror.
     */
    public int getCameraOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Stopped-state layout: start button visible and wired to onClick, stop button and runtime
     * panel gone, left drawer list available again.
     */
    private void showStartButton() {
        View v = findViewById(R.id.startButton);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(this);
        ivStop.setVisibility(View.GONE);
        rlRuntime.setVisibility(View.GONE);
        lvLeftDrawerList.setVisibility(View.VISIBLE);

    }

    /**
     * Any tap on a drawer or its container closes both drawers; only the start button starts
     * recording.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.drawer_layout:
            case R.id.ll_left:
            case R.id.left_drawer:
            case R.id.ll_right:
            case R.id.right_drawer:
                closeDrawer();
                break;
            case R.id.startButton:
                tvReplayRecorder.setVisibility(View.GONE);
                closeDrawer();
                videoStart();
                break;
        }
    }

    /**
     * Starts recording, marks isPlay so onResume can restart it, and may start a location lookup
     * for the overlay text.
     */
    private void videoStart() {
        start();
        isPlay = true;

        if (gpsText[1] == null || gpsText[1] != null && !gpsText[1].equalsIgnoreCase("")) {

            getLocationOnNewThread();
        }
    }

    /**
     * Used when the delay changes during recording. The restart is refused with the paid-user
     * dialog once isFirstVideo is set.
     */
    private void startVideo() {

        if (!AppPreference.getInstance().isFirstVideo()) {

            start();

        } else {

            PaidUserDialog dialog = new PaidUserDialog(HomeActivity.this, "paidUser");
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Recording layout: the left drawer list and start button disappear while the stop button and
     * runtime panel appear.
     */
    private void hideStartButton() {
        lvLeftDrawerList.setVisibility(View.GONE);
        View v = findViewById(R.id.startButton);
        v.setVisibility(View.GONE);
        ivStop.setVisibility(View.VISIBLE);
        rlRuntime.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the runtime labels and the sound icon; used for the STOPPED and STOPPING states.
     */
    private void showButton() {
        llRuntime.setVisibility(View.GONE);
        ivSound.setVisibility(View.GONE);
    }

    /**
     * Shows the runtime labels while keeping the sound icon hidden; used for the recording and
     * replay states.
     */
    private void hideButton() {
        llRuntime.setVisibility(View.VISIBLE);
        ivSound.setVisibility(View.GONE);
    }

    /**
     * Repeated calls while already RECORDING do nothing. Otherwise recordStart marks the beginning
     * of the delay countdown, and the view is rescaled a second later once the new state has
     * reached the layout.
     */
    private void start() {
        if (viewState != ViewState.RECORDING) {
            recordStart = System.currentTimeMillis();
            setViewState(ViewState.RECORDING);
            // -1 marks "no previous X", so the first ACTION_MOVE always compares against a
            // position that differs from the touch.
            currentX = -1;
            new SleepAndWake(new SleepAndWake.Listener() {
                @Override
                public void onWake() {
                    scaleCameraView();
                    if (!hasPreview) {
                        hidePreview();
                    }
                }
            }, 1000);
            hideStartButton();

        }
    }

    /**
     * Stretches the replay image to the full size of encoder_view; the ratios computed here are
     * only logged.
     */
    private void scaleDecoderView() {
        if (previewSize != null) {
            double previewRatio = previewSize.width * 1.0 / previewSize.height;
            RelativeLayout.LayoutParams lT;
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.encoder_view);
            double screenRatio = layout.getWidth() * 1.0 / layout.getHeight();
            LLog.d(Globals.TAG, CLASSTAG + ".scaleDecoderView screen = " + layout.getWidth() + " x " + layout.getHeight() + " = " + Format.format(screenRatio, 2));
            LLog.d(Globals.TAG, CLASSTAG + ".scaleDecoderView preview = " + previewSize.width + " x " + previewSize.height + " = " + Format.format(previewRatio, 2));

            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                //swap width with height
                previewRatio = 1.0 / previewRatio;
            }
            lT = (RelativeLayout.LayoutParams) jpgView.getLayoutParams();
            lT.width = layout.getWidth();
            lT.height = layout.getHeight();
            jpgView.setLayoutParams(lT);
        }

    }

    /**
     * STOPPED: the live view is centred and fills encoder_view. Any other state: it shrinks to
     * PREVIEW_SCALE and moves to the right, at the top in landscape or below the runtime bar in
     * portrait. Before API 17 the rules cannot be removed, so fresh LayoutParams are built.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void scaleCameraView() {
        if (previewSize != null) {
            double previewRatio = (1.0 * previewSize.width)
                    / previewSize.height;
            RelativeLayout.LayoutParams lT;
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.encoder_view);
            double screenRatio = 1.0 * layout.getWidth() / layout.getHeight();
            // In portrait the sensor's landscape frame is upright, so the ratio is inverted: 640 x
            // 480 gives 1.333, which becomes 0.75.
            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                //swap width with height
                previewRatio = 1.0 / previewRatio;
            }
            float scaleC = 1;
            lT = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();
            if (viewState == ViewState.STOPPED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lT.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lT.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lT.removeRule(RelativeLayout.ABOVE);
                    lT.removeRule(RelativeLayout.BELOW);
                } else {
                    lT = new RelativeLayout.LayoutParams(0, 0);
                }
                lT.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lT.addRule(RelativeLayout.CENTER_VERTICAL);
                int margin = (int) TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                0,
                                getResources().getDisplayMetrics());
                lT.setMargins(margin, margin, margin, margin);
            } else {
                scaleC = PREVIEW_SCALE;
                int margin = (int) TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                0,
                                getResources().getDisplayMetrics()); // In dp
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lT.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    lT.removeRule(RelativeLayout.CENTER_VERTICAL);

                } else {
                    lT = new RelativeLayout.LayoutParams(0, 0);
                }
                lT.setMargins(margin, margin, margin, margin);
                if (Configuration.ORIENTATION_LANDSCAPE == getOrientation()) {
                    lT.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lT.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    lT.addRule(RelativeLayout.BELOW, R.id.ll_runtime);
                    lT.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
            // Portrait example while recording: preview ratio 0.75 against a 1080 x 1920 layout
            // (0.5625) takes this branch, giving a width of 1080 * 0.25 = 270 and a height of 270
            // / 0.75 = 360.
            if (previewRatio > screenRatio) {
                Logger.d("&&&&&&&&&  previewRatio > screenRatio");
                if (viewState == ViewState.STOPPED) {
                    lT.width = layout.getWidth();
                    lT.height = layout.getHeight();
                } else {
                    if (Configuration.ORIENTATION_LANDSCAPE == getOrientation()) {
                        lT.width = (int) (layout.getWidth() * scaleC / previewRatio);
                        lT.height = (int) (layout.getWidth() * scaleC);
                    } else {
                        lT.width = (int) (layout.getWidth() * scaleC);
                        lT.height = (int) (layout.getWidth() * scaleC / previewRatio);
                    }
                }
            } else {
                Logger.d("&&&&&&&&&  previewRatio < screenRatio");

                if (viewState == ViewState.STOPPED) {
                    lT.width = layout.getWidth();
                    lT.height = layout.getHeight();

                } else {
                    // Landscape example while recording: preview ratio 1.333 against 1920 x 1080
                    // (1.778) lands here, giving a height of 1080 * 0.25 = 270 and a width of 0.25
                    // * 1.333 * 1080 ≈ 360.
                    if (Configuration.ORIENTATION_LANDSCAPE == getOrientation()) {
                        lT.width = (int) (scaleC * previewRatio * layout.getHeight());
                        lT.height = (int) (layout.getHeight() * scaleC);
                    } else {
                        lT.width = (int) (scaleC * previewRatio * layout.getHeight());
                        lT.height = (int) (layout.getHeight() * scaleC);
                    }
                }
            }
            cameraView.setLayoutParams(lT);

        }


    }

    /**
     * Applies the parameters and reads them back from the camera. Each later step then starts from
     * what the driver actually accepted, and a rejected setting is logged instead of aborting
     * startCamera.
     */
    private Camera.Parameters setParam(Camera tempCamera,
                                       Camera.Parameters params, String description) {
        if (params.getFlashMode() != null) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        try {
            tempCamera.setParameters(params);
        } catch (Exception e) {
            LLog.e(Globals.TAG, CLASSTAG + " Could not set \"" + description + "\" parameter:"
                    + e.getMessage());
        }
        return tempCamera.getParameters();
    }

    /**
     * Re-entrancy guard for startCamera. stopCamera also refuses to act while it is true, so a
     * camera is never released half configured.
     */
    private boolean starting = false;

    /**
     * Opens (or reuses) the camera, applies focus, white balance, scene, JPEG quality,
     * orientation, frame rate, format and size, hands over the preview buffers and callback, and
     * only then publishes it in camera. The caller string is only used for logging.
     */
    private void startCamera(String caller) {
        if (starting) {
            LLog.d(Globals.TAG, CLASSTAG + ".startCamera in progress. Called again by: "
                    + caller);
        } else {
            starting = true;
            try {
                Camera tempCamera = camera;
                LLog.d(Globals.TAG, CLASSTAG + ".startCamera called by: " + caller);
                LLog.d(Globals.TAG, CLASSTAG + " Number of camera's: "
                        + Camera.getNumberOfCameras());
                if (tempCamera == null) {
                    try {
                        tempCamera = Camera.open(CameraHelper.currentCamera);
                        LLog.d(Globals.TAG, CLASSTAG + " Opened camera");
                    } catch (Exception e) {
                        // restart the activity when the camera cannot be opened
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                        return;
                    }

                }
                tempCamera.setErrorCallback(new Camera.ErrorCallback() {

                    @Override
                    public void onError(int error, Camera camera) {
                        LLog.e(Globals.TAG, CLASSTAG + " Camera error " + error
                                + " for camera " + camera.toString());

                    }
                });
                // Detaches any earlier frame callback while the parameters change, so no frames
                // arrive with an old buffer size.
                tempCamera.setPreviewCallbackWithBuffer(null);
                Camera.Parameters params = tempCamera.getParameters();
                // auto focus
                // auto white balance
                // scene mode action
                if (params.getFlashMode() != null) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                params = setParam(tempCamera, params, "flash mode auto");
                params.setRecordingHint(true);
                params = setParam(tempCamera, params, "recording hint");
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                params = setParam(tempCamera, params, "white balance");
                params.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
                params = setParam(tempCamera, params, "scene mode action");
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                params = setParam(tempCamera, params, "focus mode continuous");
                // Caps the camera's own JPEG quality at Writer.jpegQuality; a lower camera value
                // is left as it is.
                if (params.getJpegQuality() > Writer.jpegQuality) {
                    params.setJpegQuality(Writer.jpegQuality);
                    params = setParam(tempCamera, params, "JPEG quality " + Writer.jpegQuality);
                    LLog.d(Globals.TAG, CLASSTAG + " JPEG Quality = " + params.getJpegQuality());
                }
                // changes orientation of the image preview, does not change
                // orientation of the set image returned in the callback
                int displayRotation = getDisplayRotation();

                // Only the on-screen preview is rotated here; the frame bytes keep the sensor
                // orientation, which is why convertMode is needed later.
                int orientation = getCameraOrientation(displayRotation, CameraHelper.currentCamera);
                tempCamera.setDisplayOrientation(orientation);
                LLog.d(Globals.TAG, CLASSTAG + " Camera orientation = "
                        + orientation);

                if (params.isVideoStabilizationSupported()) {
                    params.setVideoStabilization(true);
                    params = setParam(tempCamera, params, "Video stabilization");
                }
                List<int[]> fpss = params.getSupportedPreviewFpsRange();
                int[] range = null;
                // Chooses the range with the highest maximum, then the highest minimum. With
                // [15000,15000], [7000,30000] and [30000,30000], the second replaces the first for
                // its higher max, and the third wins the tie on max with its higher min.
                for (int[] fps : fpss) {
                    LLog.d(Globals.TAG,
                            CLASSTAG
                                    + " Supported FPS = "
                                    + StringUtil.toString(fps, " - ", 0.001, 1)
                                    + " fps");
                    // select one
                    if (range == null) {
                        range = fps;
                    }
                    if (fps[1] > range[1]) {
                        range = fps;
                    } //max fps
                    if (fps[1] == range[1] && fps[0] > range[0]) {
                        range = fps;
                    } //min fps
                }
                if (range != null) {
                    params.setPreviewFpsRange(range[0], range[1]);
                    // set max range as preview
                    params = setParam(tempCamera, params,
                            "preview range (" + range[0] + "," + range[1] + ")");
                }
                params.getPreviewFpsRange(range);
                LLog.d(Globals.TAG, CLASSTAG + " Selected  FPS = "
                        + StringUtil.toString(range, " - ", 0.001, 1) + " fps");
                List<Integer> formats = params.getSupportedPreviewFormats();
                // NV21 is selected whenever it is offered, because the saver always wraps frames
                // as ImageFormat.NV21.
                for (Integer format : formats) {
                    LLog.d(Globals.TAG, CLASSTAG + " Supported Preview format = "
                            + ImageHelper.ImageFormatEnum.toString(format));
                    if (format == ImageFormat.NV21) {
                        params.setPreviewFormat(ImageFormat.NV21);
                        params = setParam(tempCamera, params, "Preview format NV21");
                    }
                }
                int format = params.getPreviewFormat();
                LLog.d(Globals.TAG, CLASSTAG + " Camera preview image format = "
                        + ImageHelper.ImageFormatEnum.toString(format));
                // No preferred size means the QUALITY_PREFERENCE pass has not produced a profile;
                // the camera is released and nothing starts.
                if (preferredSize == null) {
                    tempCamera.release();
                    return;
                }
                LLog.d(Globals.TAG, CLASSTAG + " Preferred preview width = "
                        + preferredSize.width + ", height = " + preferredSize.height);
                // YV12 rows must be a multiple of 32 pixels wide: 720 becomes ceil(720 / 32.0) *
                // 32 = 23 * 32 = 736.
                if (format == ImageFormat.YV12) {
                    // make sure that the width is a multiple of 32
                    int width = (int) Math.ceil(preferredSize.width / 32.0) * 32;
                    params.setPreviewSize(width, preferredSize.height);
                } else {
                    params
                            .setPreviewSize(preferredSize.width,
                                    preferredSize.height);
                }
                // The size is read back from the camera rather than taken from preferredSize,
                // because the driver may have kept a different one; buffers and YuvImage
                // dimensions follow this actual size.
                previewSize = setParam(
                        tempCamera,
                        params,
                        "width " + preferredSize.width + ", height = "
                                + preferredSize.height).getPreviewSize();

                LLog.d(Globals.TAG, CLASSTAG + " Preview width = " + previewSize.width
                        + ", height = " + previewSize.height);

                // imageInfo gives the byte size of one frame for the buffers below and the width
                // and height that the saver uses for YuvImage.
                imageInfo = ImageHelper.calcPreviewBufferSize(
                        format, previewSize.width, previewSize.height);
                LLog.d(Globals.TAG, CLASSTAG + " Bits per pixel = "
                        + ImageFormat.getBitsPerPixel(format) + ", buffer size = "
                        + imageInfo.size + ", size = " + imageInfo.width + " x "
                        + imageInfo.height);
                scaleDecoderView();
                scaleCameraView();
                try {
                    tempCamera.setPreviewTexture(previewSurface);
                } catch (IOException e) {
                }
                // All buffers are sized to the current frame, so a later size change needs a
                // camera restart to get new ones.
                for (int i = 0; i < NUM_CAMERA_PREVIEW_BUFFERS; i++) {
                    byte[] cameraBuffer = new byte[imageInfo.size];
                    tempCamera.addCallbackBuffer(cameraBuffer);
                }
                CameraHelper.CameraFacing facing = CameraHelper.getCameraFacing();
                // The conversion mode depends on the same orientation the display uses plus mirror
                // and facing, so saved frames match what is on screen.
                convertMode = ImageHelper.ConvertMode.offer(orientation, mirrored, facing);
                LLog.d(Globals.TAG, CLASSTAG + " Convert mode is " + convertMode
                        + " (orientation = " + orientation + ", mirrored = "
                        + mirrored + ", facing = " + CameraHelper.getCameraFacing() + ")");
                // The view is flipped when exactly one of mirrored or front-facing is true; a
                // front camera with mirroring on, or a back camera with it off, is shown
                // unflipped.
                if (mirrored ^ CameraHelper.getCameraFacing().isFacingFront()) {
                    cameraView.setScaleX(-1f);
                } else {
                    cameraView.setScaleX(1f);
                }
                tempCamera.setPreviewCallbackWithBuffer(createCameraCallback());
                try {
                    tempCamera.startPreview();
                } catch (Exception e) {
                    LLog.e(Globals.TAG, CLASSTAG + " Could not start preview", e);
                    // retry once after a short delay
                    new SleepAndWake(new SleepAndWake.Listener() {
                        @Override
                        public void onWake() {
                            if (camera != null) {
                                try {
                                    camera.startPreview();
                                } catch (Exception e) {
                                    LLog.e(Globals.TAG,
                                            CLASSTAG + " Could not start preview", e);
                                    ToastHelper.showToastLong(R.string.warn_no_preview);
                                }
                            }
                        }
                    }, 2000);
                }
                // Published under the monitor that the saver uses to return buffers and that
                // stopCamera uses to clear the field.
                synchronized (this) {
                    camera = tempCamera;
                    LLog.d(Globals.TAG, CLASSTAG + " Camera set to " + camera);
                }
            } finally {
                // Always clears the guard, including on the early returns for open failure or a
                // missing preferred size.
                starting = false;
            }
        }
    }

    /**
     * Called periodically by the watchdog. It runs the delay countdown bar, expires actionBarShow
     * after 2 s, and keeps the GPS time and speed texts current when no fix has arrived.
     */
    @Override
    public void onWatchdogCheck(long when) {
        if (bar != null) {
            // With delay 5000 and 2000 ms since recording started, the bar is shown with a maximum
            // of 5000, progress 2000 and a text of 3000 ms remaining; once delta passes delay, the
            // bar is hidden and the reference dropped.
            long delta = System.currentTimeMillis() - recordStart;
            if (bar.getVisibility() == View.VISIBLE && (delta > delay)) {
                bar.setVisibility(View.GONE);
                bar = null;
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.GONE );
                statusView.setText(R.string.delaying);
                bar.setVisibility(View.VISIBLE);
                bar.setMax((int) delay);
                bar.setText(TimeUtil.getZoneTime(delay - delta));
                bar.setProgress((int) delta);

            }
        }
        if (actionBarShow != 0
                && System.currentTimeMillis() - actionBarShow > 2000) { // reset the action bar timer after 2 secs
            actionBarShow = 0;
        }
        // update gps information
        long now = System.currentTimeMillis();
        // Without a GPS update in the last 500 ms, the clock keeps running from device time
        // corrected by bias.
        if (now - gpsWritten > 500) {
            long time = now - bias;
            gpsText[2] = TimeUtil.formatTime(time,
                    "dd-MM-yyyy HH:mm:ss");
        }
        // After 5 s without a GPS callback the speed shows placeholders in the selected units, so
        // stale speeds are not written into frames.
        if (System.currentTimeMillis() - gpsWritten > 5000) {
            if (isSiUnits) {
                gpsText[0] = "-.- km/h";
            } else {
                gpsText[0] = "-.- mph";
            }
        }
    }

    /**
     * Runs once per camera frame. While RECORDING it queues frames spaced at least 1000 / maxFps
     * ms apart for the saver and returns all others to the camera at once. It also draws the
     * newest delayed bitmap, so it touches views and has to run on the UI thread.
     */
    private Camera.PreviewCallback createCameraCallback() {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                long now = System.currentTimeMillis();
                if (viewState == ViewState.RECORDING) {
                    // With maxFps 20 the spacing is 1000 / 20 = 50 ms. A frame 40 ms after the
                    // last accepted one is returned unused, and framesWritten counts only accepted
                    // frames.
                    if ((now - prevImageTime) > 1000 / maxFps) {
                        framesWritten++;
                        previews.offer(new PreviewHolder(data, gpsText, now));
                        prevImageTime = now;
                    } else {
                        camera.addCallbackBuffer(data); // add back
                    }
                } else {
                    camera.addCallbackBuffer(data); // add back
                }
                Writer.BitmapHolder map = bitmaps.poll();
                if (map != null) {
                    { // show image on screen
                        framesShown++;
                        tvRunTime.setText(TimeUtil.formatMilliTime(map.time, 1) + " / " + fpsWritten + "fps");
                        // At write rates of 16 fps or below only every second polled bitmap is
                        // drawn; bitmaps skipped this way stay queued for the next callback.
                        if (framesShown % 2 == 0 || fpsWritten > 16) {
                            jpgView.setImageBitmap(map.bits);

                            if (showFps && now - prevFpsWritten > 1000) {
                                setRuntimeLengthDelay();
                                prevFpsWritten = now;
                            }

                            // Clearing after each draw keeps the queue from growing when the
                            // viewer produces faster than frames are drawn.
                            bitmaps.clear(); // remove all
                        }
                    }
                }
            }
        };
    }

    /**
     * The texture can appear before or after init. The camera is started here only when init has
     * already run and no camera is open; otherwise init's own startCamera will use previewSurface.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LLog.d(Globals.TAG, CLASSTAG + ".onSurfaceTextureAvailable");
        previewSurface = surface;

        if (ignited && camera == null) {
            startCamera("onSurfaceTextureAvailable");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Refused while startCamera is running. The field is cleared before the release, so the saver,
     * which checks camera under the same monitor, never returns a buffer to a released camera.
     */
    private void stopCamera() {
        synchronized (this) {
            if (starting) {
                LLog.d(Globals.TAG,
                        CLASSTAG + ".stopCamera called while starting camera");
            } else {
                LLog.d(Globals.TAG, CLASSTAG + ".stopCamera (Camera = " + camera
                        + ")");
                if (camera != null) {
                    if (camera != null) {
                        synchronized (this) {
                            Camera tempCamera = camera;
                            camera = null;
                            tempCamera.stopPreview();
                            try {
                                tempCamera.setPreviewTexture(null);
                            } catch (IOException e) {
                                LLog.d(Globals.TAG, CLASSTAG + ".stopCamera Could not set preview texture to null");
                            }
                            tempCamera.setPreviewCallbackWithBuffer(null);
                            tempCamera.release();
                            LLog.d(Globals.TAG, CLASSTAG + ".stopCamera: Camera closed");
                        }
                    }
                    LLog.d(Globals.TAG, CLASSTAG + ".stopCamera: stopped");
                }
            }
        }
    }

    /**
     * Returning true tells the TextureView that it may release the SurfaceTexture; the camera has
     * already been stopped so nothing draws into it afterwards.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LLog.d(Globals.TAG, CLASSTAG + ".onSurfaceTextureDestroyed");
        stopCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * pausing is cleared first so a pending init from onCreate can still run. A recording that was
     * active before the pause restarts after 1500 ms, and the startup progress dialog goes away
     * after 1000 ms.
     */
    @Override
    protected void onResume() {
        pausing = false;
        LLog.d(Globals.TAG, CLASSTAG + ".onResume");
        super.onResume();

        if (isPlay) {

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    start();
                }
            }, 1500);
        }
        getLocationOnNewThread();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ProgressDialogUtil2.getInstance().dismissProgressDialog();
            }
        }, 1000);

    }

    /**
     * Looper.prepare lets this worker thread create its Handler and the Toast in getLocation; the
     * lookup then also schedules the promo alarm.
     */
    private void getLocationOnNewThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                newHandler = new Handler(); //Handler should be defined in run Method, in order to Attach the Handler to New Thread
                getLocation();
                setAlarm();
            }
        }).start();
    }

    /**
     * Puts the looked-up address into gpsText[1] and sets Writer.IS_CONNECTION_ON; results
     * starting with "IO Exception" are treated as no address. Any failure is only printed.
     */
    private void getLocation() {
        try {
            GPSService mGPSService = new GPSService(this);
            mGPSService.getLocation();

            if (!mGPSService.isLocationAvailable) {

                Toast.makeText(this, "Your location is not available.", Toast.LENGTH_SHORT).show();

            } else {

                // Getting location co-ordinates
                double latitude = mGPSService.getLatitude();
                double longitude = mGPSService.getLongitude();

                String address = mGPSService.getLocationAddress();

                if (address != null && !address.startsWith("IO Exception")) {
                    gpsText[1] = address;
                    Writer.IS_CONNECTION_ON = true;
                    mGPSService.closeGPS();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Stops every worker loop by clearing mayRun and interrupting threads blocked in sleep or
     * take, releases GPS, and removes the preference listener registered in init.
     */
    @Override
    protected void onDestroy() {
        closeDrawer();
        mayRun = false; // stop asap instances
        if (gps != null) {
            gps.close();
        }
        if (saverThread != null) {
            saverThread.interrupt();
        }
        if (backgroundRunner != null) {
            backgroundRunner.interrupt();
        }
        if (viewThread != null) {
            viewThread.interrupt();
        }
        if (scrollThread != null) {
            scrollThread.interrupt();
        }
        if (!isFinishing()) { // when finishing, onPause has done it
            Watchdog.removeProcessS(processId, processName);
            Watchdog.stopInstance();
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        LLog.d(Globals.TAG, CLASSTAG + ".onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerRec();
    }

    /**
     * Registered in onStart and unregistered in onStop, so the two calls always come in pairs.
     */
    private void registerRec() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(mRecever, filter);
    }

    /**
     * Connectivity changes start a fresh address lookup when online, or clear
     * Writer.IS_CONNECTION_ON when offline.
     */
    BroadcastReceiver mRecever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (NetworkStatus.isInternetOn(HomeActivity.this)) {
                getLocationOnNewThread();
            } else {
                Writer.IS_CONNECTION_ON = false;
            }
        }
    };

    @Override
    protected void onStop() {
        unregisterReceiver(mRecever);
        super.onStop();
    }

    /**
     * Two paths. When finishing, all threads are stopped, Globals.runMode becomes FINISHING and
     * the call waits for backgroundRunner to exit before the watchdog is dropped. When only
     * pausing, recording just stops. mPath is cleared either way, so a pending isGo runnable opens
     * nothing.
     */
    @Override
    protected void onPause() {
        closeDrawer();
        pausing = true;
        mPath = null;
        if (isFinishing()) { // clear up
            mayRun = false; // stop asap instances
            if (gps != null) {
                gps.close();
            }
            gps = null;
            Globals.runMode = Globals.RunMode.FINISHING;
            if (saverThread != null) {
                saverThread.interrupt();
            }
            if (backgroundRunner != null) {
                backgroundRunner.interrupt();
            }
            if (viewThread != null) {
                viewThread.interrupt();
            }
            if (scrollThread != null) {
                scrollThread.interrupt();
            }
            LLog.d(Globals.TAG, CLASSTAG + ".onPause Finishing");
            if (backgroundRunner != null) {
                try {
                    // The runner sleeps up to 5 s between checks; the interrupt above wakes it, so
                    // this join does not wait out a full cycle.
                    backgroundRunner.join();
                    backgroundRunner = null;
                } catch (InterruptedException e) { // do nothing
                }
            }
            Watchdog.removeProcessS(processId, processName);
            Watchdog.stopInstance();
        } else {
            LLog.d(Globals.TAG, CLASSTAG + ".onPause");
            setViewState(ViewState.STOPPED);
        }
        super.onPause();
        try {

            ProgressDialogUtil2.getInstance().dismissProgressDialog();
        } catch (Exception exp) {
        }
    }

    @Override
    public void onWatchdogClose() {
        LLog.d(Globals.TAG, CLASSTAG + ".onWatchdogClose");
    }

    /**
     * Starts the one viewing thread if none is running. It loops until mayRun is false, choosing
     * how far back in time to read from Writer based on viewState, and clears its own field on
     * exit so it can be started again.
     */
    private void startViewingThread() {
        jpgView.setVisibility(View.VISIBLE);
        if (viewThread == null) {
            showStartButton();
            viewThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LLog.d(Globals.TAG, CLASSTAG + ".startViewing");
                    try {
                        while (mayRun) {
                            Writer.BitmapHolder bit = null;
                            try {
                                long later = delay;

                                switch (viewState) {

                                    case SLOW:
                                        if (System.currentTimeMillis() - slowViewStarted > 10000) {
                                            Thread.sleep(30);
                                            continue;
                                        } else {
                                            // later = 3/4 of now + 1/4 of slowViewStarted -
                                            // slowStart. At entry it equals slowViewStarted -
                                            // slowStart, and every 4000 ms of wall time moves it
                                            // by 3000, so replay runs at three quarters speed.
                                            later = (3 * System.currentTimeMillis() / 4)
                                                    - slowStart
                                                    + (slowViewStarted / 4);
                                            if (recordStart > 0
                                                    && System.currentTimeMillis()
                                                    - recordStart < delay) {
                                                if (bar == null) {
                                                    bar = (TextProgressBar) HomeActivity.this.findViewById(R.id.progressBar);
                                                }
                                                if (System.currentTimeMillis()
                                                        - recordStart < later) {
                                                    later = System.currentTimeMillis()
                                                            - recordStart;
                                                }
                                            }
                                        }
                                        break;
                                    case RECORDING:
                                        // During the first delay + 1 ms after starting, later
                                        // follows elapsed time instead of delay. With delay 5000
                                        // and 2000 ms elapsed, later = 2000 * 5000 / 5001 = 1999
                                        // in integer arithmetic; after that it stays at delay.
                                        if (recordStart > 0
                                                && System.currentTimeMillis()
                                                - recordStart < delay + 1) {
                                            if (bar == null
                                                    && System.currentTimeMillis()
                                                    - recordStart < delay) {
                                                bar = (TextProgressBar) HomeActivity.this.findViewById(R.id.progressBar);
                                            }
                                            later = (System.currentTimeMillis() - recordStart)
                                                    * delay / (delay + 1);
                                        }
                                        break;
                                    // Stopped and other states only sleep 30 ms, so the thread
                                    // stays alive without reading Writer.
                                    default:
                                        Thread.sleep(30);
                                        continue;
                                }
                                // null means Writer has no frame for that offset yet; the short
                                // sleep avoids spinning.
                                bit = Writer.get(later, delay);
                                if (bit == null) {
                                    Thread.sleep(10);
                                    continue;
                                }

                                bitmaps.offer(bit);
                            } catch (InterruptedException e1) {
                            }
                        }
                    } finally {
                        LLog.d(Globals.TAG, CLASSTAG + " Viewer stopped");
                        viewThread = null;
                    }
                }
            });
            viewThread.setName("ViewThread_" + viewThread.getId());

            viewThread.start();
        }
    }

    /**
     * Single saver thread: it blocks on previews, converts each frame, returns the buffer to the
     * camera and passes the image to Writer.write. Waiting time is measured to tune maxFps, and
     * the thread runs at maximum priority.
     */
    private void saver() {
        if (saverThread == null) {
            saverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LLog.d(Globals.TAG, CLASSTAG + " saverThread started");
                        long sleepTime = 0;
                        long sleepStart = 0;
                        while (mayRun) {
                            try {
                                long start = System.currentTimeMillis();
                                // take blocks while no frames are queued, so end - start is the
                                // time spent idle waiting for the camera.
                                PreviewHolder preview = previews.take();
                                if (preview == null || preview.data == null) {
                                    continue;
                                }
                                long end = System.currentTimeMillis();
                                if (end > start) {
                                    sleepTime += end - start;

                                    if (sleepStart == 0) {
                                        sleepStart = start;
                                    }
                                    // Every 5 s idle time is averaged per second. 700 ms idle over
                                    // 5 s gives 140 > 100, so maxFps rises by one up to 50;
                                    // otherwise it falls by one while above 10. The preference is
                                    // rewritten only when maxFps is more than 2 away from it, such
                                    // as 18 against a stored 15.
                                    if (end - sleepStart > 5000) {
                                        if ((sleepTime / 5) > 100 && maxFps < 50) { // sleep > 100 ms per sec
                                            // increase max fps
                                            maxFps++;
                                            if (Math.abs(maxFps - PreferenceHelper.get(PreferenceKey.MAXFPS_PREFERENCE.toString(), 15)) > 2) {
                                                PreferenceHelper.set(PreferenceKey.MAXFPS_PREFERENCE.toString(), maxFps);
                                            }
                                        } else if (maxFps > 10) { // sleep < 100 ms per sec
                                            maxFps--;
                                            if (Math.abs(maxFps - PreferenceHelper.get(PreferenceKey.MAXFPS_PREFERENCE.toString(), 15)) > 2) {
                                                PreferenceHelper.set(PreferenceKey.MAXFPS_PREFERENCE.toString(), maxFps);
                                            }
                                        }
                                        LLog.d(Globals.TAG, CLASSTAG + " Saver sleep = " + sleepTime / 5 + " millisec/sec, max fps = " + maxFps);
                                        sleepTime = 0;
                                        sleepStart = end;
                                    }

                                }

                                YuvImage yuv;
                                // DEFAULT frames are wrapped as they are. Other modes are
                                // converted into out; rotated modes swap width and height, so a
                                // 640 x 480 frame becomes 480 x 640.
                                if (convertMode.equals(ImageHelper.ConvertMode.DEFAULT)) {
                                    yuv = new YuvImage(preview.data, ImageFormat.NV21, imageInfo.width, imageInfo.height, null);
                                } else {
                                    if (out == null || out.length != preview.data.length) {
                                        out = new byte[preview.data.length];
                                    }
                                    ImageHelper.nv21Rotate(preview.data, out, imageInfo.width, imageInfo.height, convertMode);
                                    if (convertMode.isRotated()) {
                                        yuv = new YuvImage(out, ImageFormat.NV21, imageInfo.height, imageInfo.width, null);
                                    } else {
                                        yuv = new YuvImage(out, ImageFormat.NV21, imageInfo.width, imageInfo.height, null);
                                    }
                                }
                                // The camera buffer goes back under the activity monitor; if
                                // stopCamera has already cleared camera, the buffer is dropped
                                // with it.
                                synchronized (HomeActivity.this) {
                                    if (camera != null) {
                                        camera.addCallbackBuffer(preview.data);
                                    }
                                }
                                if (yuv != null) {
                                    try {
                                        Writer.write(yuv, preview.text, preview.time);
                                    } catch (IOException e) {
                                        LLog.e(Globals.TAG, CLASSTAG + " Could not write data.", e);
                                    }
                                }
                            } catch (InterruptedException e1) {
                            }
                        }
                    } finally {
                        LLog.d(Globals.TAG, CLASSTAG + " saverThread stopped");
                        saverThread = null;
                    }
                }
            });

            saverThread.setPriority(Thread.MAX_PRIORITY);
            saverThread.start();
        }
    }

    /**
     * Every touch event toggles the drawers: if either is open both close, otherwise both open. On
     * jpegview it also tracks press time and horizontal drag; a long press or a drag over 5 px
     * only leads to SLOW when SUPPORT_SLOW is true.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        mWelcome = false;
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) || mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer();
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
        if (view.getId() == R.id.jpegview) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downTime = System.currentTimeMillis();
                    currentX = downX;
                    LLog.d(Globals.TAG, CLASSTAG + ".onTouch: ACTION_DOWN");
                    prevAction = event.getAction();

                    break;
                case MotionEvent.ACTION_UP:
                    LLog.d(Globals.TAG, CLASSTAG + ".onTouch: ACTION_UP");
                    if (SUPPORT_SLOW && System.currentTimeMillis() - downTime > 1000 && hasSomething()) {
                        setViewState(ViewState.SLOW);
                        result = true;
                    } else {
                        synchronized (HomeActivity.this) {
                            actionBarShow = System.currentTimeMillis();
                            LLog.d(Globals.TAG, CLASSTAG + ".onTouch: ACTION_UP show action bar");
                        }
                        prevAction = event.getAction();
                        result = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    LLog.d(Globals.TAG, CLASSTAG + ".onTouch: ACTION_MOVE prev x = " + currentX + " x = " +  event.getX());
                    if (Math.abs(event.getX() - currentX) > 5) {
                        if (SUPPORT_SLOW && viewState == ViewState.RECORDING) {
                            setViewState(ViewState.SLOW);
                        }
                        prevAction = event.getAction();
                        currentX = event.getX();

                    }
                    result = true;
                    break;
                default:
                    LLog.d(Globals.TAG, CLASSTAG + " Unknown touch event:" + event.getAction());
            }
            result = true;
        }
        return result;
    }

    /**
     * Synchronized so two threads cannot interleave state changes. Setting the current state again
     * does nothing. The view changes are posted to statusView's thread, and nothing is posted
     * before init has looked statusView up.
     */
    protected synchronized void setViewState(ViewState value) {
        if (value != viewState) {

            LLog.d(Globals.TAG, CLASSTAG + ".setViewState setting: " + viewState + " to " + value);
            viewState = value;
            // SLOW captures the wall-clock and Writer start points used by the viewing thread, and
            // STOPPED zeroes recordStart and resets Writer so old frames are not replayed or
            // saved.
            switch (viewState) {
                case SLOW:
                    slowViewStarted = System.currentTimeMillis();
                    slowStart = Writer.getReadCounterTime();
                    prevWheelValue = 0;
                    break;
                case STOPPED:
                    recordStart = 0;
                    Writer.reset();

            }
            if (statusView != null) {
                statusView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable reads viewState when it runs, so after quick
                        // successive changes the layout follows the latest state, not the one that
                        // posted it.
                        LLog.d(Globals.TAG, CLASSTAG + ".setViewState.run setting: " + viewState);
                        switch (viewState) {
                            case INITIAL:
                            case RECORDING:
                                statusView.setVisibility(View.GONE);
                                hideButton();
                                break;
                            case SCROLLING:
                                showStartButton();
                                hideButton();
                                break;
                            // SLOW falls through into SELECTFRAME's layout after logging its start
                            // time.
                            case SLOW:
                                LLog.d(Globals.TAG,
                                        CLASSTAG + ".setViewState Slowstart = "
                                                + TimeUtil
                                                .formatMilliTime(slowStart));
                            case SELECTFRAME:
                                showStartButton();
                                hideButton();
                                break;
                            // STOPPED first reattaches the live preview, then falls through into
                            // the STOPPING layout and a rescale to full size.
                            case STOPPED:
                                showPreview();
                            case STOPPING:
                                showStartButton();
                                scaleCameraView();
                                showButton();
                                break;
                        }
                        setRuntimeLengthDelay();
                    }
                });
            }
        }

    }

    /**
     * Applies one preference to fields, Writer and the camera. It runs for every key during init
     * and again for each changed key; a null key is ignored.
     */
    private void updateSetting(SharedPreferences prefs, PreferenceKey key) {

        if (key != null) {
            switch (key) {
                case SHOW_FPS:
                    showFps = key.isTrue();
                    break;
                case DELAY_PREFERENCE:
                    delay = PreferenceHelper.get(key.toString(), key.getDefaultIntValue());
                    // The counter is sized in frames at 30 per second: 20 s of video plus a 5000
                    // ms delay gives 20 * 30 + 30 * 5000 / 1000 = 600 + 150 = 750.
                    Writer.setMaxCounter(secondsToSave * 30 + (int) (((30 * delay) / 1000)));
                    LLog.d(Globals.TAG, CLASSTAG + ".updateSetting: " + key.toString() + " = " + delay);
                    changeDelay();
                    break;
                case VIDEOLENGTH_PREFERENCE:
                    // The stored length is in milliseconds; integer division keeps whole seconds,
                    // so 12500 becomes 12.
                    secondsToSave = (int) (PreferenceHelper.get(key.toString(), key.getDefaultIntValue()) / 1000);
                    Writer.setMaxCounter(secondsToSave * 30 + (int) (((30 * delay) / 1000)));
                    LLog.d(Globals.TAG, CLASSTAG + ".updateSetting: " + key.toString() + " = " + prefs.getInt(key.toString(), key.getDefaultIntValue())
                            + " => maxCounter = " + Writer.getMaxCounter());
                    changeLength();
                    break;
                case CAMERA_PREFERENCE:
                    CameraHelper.currentCamera = PreferenceHelper.getFromListArray(key.toString(), key.getDefaultIntValue());
                    LLog.d(Globals.TAG, CLASSTAG + ".updateSetting: " + key.toString() + " = " + CameraHelper.currentCamera);
                    break;
                case SI_PREFERENCE:
                    isSiUnits = PreferenceHelper.get(key.toString(), key.getDefaultBoolValue());
                    break;
                case GPS_PREFERENCE:
                    // The same preference turns frame text overlays on or off in Writer and opens
                    // or closes the live GPS feed.
                    Writer.ADDTEXT = PreferenceHelper.get(key.toString(), key.getDefaultBoolValue());
                    if (gps != null) {
                        if (Writer.ADDTEXT) {
                            gps.open();
                        } else {
                            gps.close();
                        }
                    }
                    setLocation();
                    break;
                case PREVIEW_PREFERENCE:
                    hasPreview = PreferenceHelper.get(key.toString(), key.getDefaultBoolValue());
                    // Visibility only changes immediately outside STOPPED; when stopped,
                    // setViewState(STOPPED) shows the preview anyway.
                    if (viewState != ViewState.STOPPED) {
                        if (hasPreview) {
                            showPreview();
                        } else {
                            hidePreview();
                        }
                    }
                    setPreview();
                    break;
                case MPEG_PREFERENCE:
                    isMpeg = PreferenceHelper.get(key.toString(), key.getDefaultBoolValue());
                    break;
                case MIRROR_PREFERENCE:
                    mirrored = PreferenceHelper.get(key.toString(), key.getDefaultBoolValue());
                    // Same XOR rule as startCamera, so toggling mirror flips the live view at once
                    // and convertMode is adjusted without a restart.
                    if (mirrored ^ CameraHelper.getCameraFacing().isFacingFront()) {
                        cameraView.setScaleX(-1f);
                    } else {
                        cameraView.setScaleX(1f);
                    }
                    LLog.d(Globals.TAG, CLASSTAG + ".updateSetting: " + key.toString() + " = " + mirrored);
                    convertMode = ImageHelper.ConvertMode.offer(mirrored, convertMode);
                    break;
                // Tries the stored quality first. If CamcorderProfile.get throws, each profile
                // listed for the camera is tried in turn, and the first one that works is also
                // written back as the preference.
                case QUALITY_PREFERENCE:
                    // fall back to a supported profile if the preferred one fails
                    CamcorderProfile profile = null;
                    CameraHelper.Quality prevQuality = videoQuality;
                    videoQuality = CameraHelper.Quality.fromInt(PreferenceHelper.getFromListArray(key.toString(), CameraHelper.Quality.QUALITY_480P.getQualityInt()));
                    LLog.d(Globals.TAG, CLASSTAG + " Trying videoQuality " + videoQuality);
                    try {
                        profile = CamcorderProfile.get(CameraHelper.currentCamera, videoQuality.getQualityInt());
                    } catch (Exception e1) {
                        for (int qualityInt : CameraHelper.getCameraInfo().getProfiles()) {
                            try {
                                videoQuality = CameraHelper.Quality.fromInt(qualityInt);
                                LLog.d(Globals.TAG, CLASSTAG + " Trying videoQuality " + videoQuality);
                                profile = CamcorderProfile.get(CameraHelper.currentCamera, qualityInt);
                                PreferenceHelper.setFromListArray(key.toString(), qualityInt);
                                break;
                            } catch (Exception e2) {
                            }
                        }
                    }

                    if (profile != null) {
                        preferredSize = new CameraHelper.ImageSize(profile.videoFrameWidth, profile.videoFrameHeight);
                        LLog.d(Globals.TAG, CLASSTAG + ".updateSetting: camera video quality: " + videoQuality.toString());
                        // A real quality change on a running camera releases it and detaches the
                        // texture listener, reattaching the listener after 1000 ms.
                        if (previewSurface != null && ignited && !prevQuality.equals(videoQuality)) {
                            cameraView.setSurfaceTextureListener(null);
                            stopCamera();

                            new SleepAndWake(new SleepAndWake.Listener() {
                                @Override
                                public void onWake() {
                                    cameraView.setSurfaceTextureListener(HomeActivity.this);
                                }
                            }, 1000);
                        }
                    }
                    break;
                case JPEGQUALITY_PREFERENCE:
                    // Read by startCamera, which lowers the camera's own JPEG quality to this cap
                    // on its next start.
                    Writer.jpegQuality = PreferenceHelper.getFromListArray(key.toString(), key.getDefaultIntValue());
                    LLog.d(Globals.TAG, CLASSTAG + ".updateSetting: " + key.toString() + " = " + Writer.jpegQuality);
                    break;
                case MAXFPS_PREFERENCE:
                    maxFps = PreferenceHelper.get(key.toString(), key.getDefaultIntValue());
                    break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        LLog.d(Globals.TAG, CLASSTAG + " Preference changed: " + key);
        // Keys that do not map to a PreferenceKey are ignored.
        PreferenceKey prefKey = PreferenceKey.fromString(key);
        if (prefKey != null) {
            updateSetting(prefs, prefKey);
        }
    }

    @Override
    public void onBackPressed() {
        closeAppDialog();
    }

    /**
     * Confirming releases the camera, finishes and then ends the whole process with System.exit;
     * "No" only closes the dialog.
     */
    private void closeAppDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.txt_close)
                .setCancelable(false)
                .setMessage(R.string.txt_do_you_want_to_close)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        stopCamera();
                        finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).show();
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        dialog.show();
    }

    @Override
    public void shellOut(String shellLine) {
        LLog.d(Globals.TAG, CLASSTAG + " FFMPEG busy: " + shellLine);

    }

    /**
     * Runs when an ffmpeg job ends, whatever its exit value. Writer's files are deleted, the
     * finished file is recorded with StoreContent and its size measured, then the UI hides the
     * progress view, marks the first video as done and completes a pending STOPPING.
     */
    @Override
    public void processComplete(final int tag, String commandLine, int exitValue) {
        LLog.d(Globals.TAG, CLASSTAG + " FFMPEG done: " + commandLine + ", result = " + exitValue);
        Writer.delete();
        if (tag > 0) {
            StoreItem item = storeItems.get(tag);
            if (item != null) {
                StoreContent.store(item.path, item.title, item.info, item.time);

                LLog.d(Globals.TAG, CLASSTAG + " FFMPEG storing content of " + item.title);
                item.size = new File(item.path).length();
                LLog.d(Globals.TAG, CLASSTAG + " Time to save the file = " + (System.currentTimeMillis() - saveStart) + " msec");
            }
        }
        progressSave.post(new Runnable() {
            public void run() {
                progressSave.setVisibility(View.INVISIBLE);
                mPath = tempPath;
                if (tag > 0) {
                    StoreItem item = storeItems.get(tag);
                    if (item != null) {

                        if (!AppPreference.getInstance().isFreeUser() && AppPreference.getInstance().isFirstVideo()) {
                            // The size is shown in MB: 5242880 bytes / 1024 / 1024 = 5.0.
                            ToastHelper.showToastShort(getString(R.string.file_saved, item.title + item.ext, Format.format((item.size / 1024.0 / 1024), 1)));
                        }
                        AppPreference.getInstance().setFirstVideo(true);
                    }
                }
                if (viewState == ViewState.STOPPING) {
                    setViewState(ViewState.STOPPED);
                }
            }
        });

    }


    /**
     * One camera frame handed from the preview callback to the saver. data is the camera's
     * callback buffer itself, so it must go back to the camera once converted.
     */
    private class PreviewHolder {
        final byte[] data;
        final long time;
        final String[] text;

        public PreviewHolder(byte[] data, String[] text, long time) {
            this.data = data;
            this.time = time;
            this.text = text;
        }
    }

    /**
     * Only reacts to open and close: opening refreshes the right drawer labels, and closing hides
     * the title text.
     */
    private class DrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
                ((NavRightDrawerAdapter) lvRightDrawerList.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            tvReplayRecorder.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and INITIAL are idle; every other state counts as running for hasSomething. Only
     * setViewState should assign viewState.
     */
    protected enum ViewState {
        INITIAL, RECORDING, SLOW, SELECTFRAME, SCROLLING, STOPPING, STOPPED;

        boolean isRunning() {
            boolean result;
            switch (this) {
                case RECORDING:
                case SCROLLING:
                case SELECTFRAME:
                case SLOW:
                case STOPPING:
                    result = true;
                    break;
                case INITIAL:
                case STOPPED:
                default:
                    result = false;
            }
            return result;
        }

        /**
         * RECORDING has no case of its own and gets its label through default.
         */
        public String label(Context context) {
            String result;
            switch (this) {
                case INITIAL:
                    result = context.getString(R.string.viewstate_initial);
                    break;
                case SCROLLING:
                    result = context.getString(R.string.viewstate_scrolling);
                    break;
                case SELECTFRAME:
                    result = context.getString(R.string.viewstate_select);
                    break;
                case SLOW:
                    result = context.getString(R.string.viewstate_slow);
                    break;
                case STOPPED:
                    result = context.getString(R.string.viewstate_stopped);
                    break;
                case STOPPING:
                    result = context.getString(R.string.viewstate_stopping);
                    break;
                default:
                    result = context.getString(R.string.viewstate_recording);
            }
            return result;
        }

    }

    /**
     * Details of one queued ffmpeg job, kept in storeItems under its tag until processComplete
     * reads them; size is filled in only after the file exists.
     */
    private class StoreItem {
        final long time;
        final String path;
        final String title;
        final ImageHelper.ImageInfo info;
        final String ext;
        long size = 0;

        public StoreItem(String path, String title, ImageHelper.ImageInfo info, long time, String ext) {
            this.time = time;
            this.path = path;
            this.title = title;
            this.info = info;
            this.ext = ext;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes 101, 102 and 103 are handled. The response code decides the outcome:
        // 50006 records a purchase message and calls updateUser, 50004 does nothing, and any other
        // value shows a dialog.
        if (resultCode == RESULT_OK && (requestCode == 101 || requestCode == 102 || requestCode == 103)) {
            data.getExtras().getString("SKU_TYPE");
            data.getExtras().getString("SKU_ID");
            data.getExtras().getInt("PRODUCT_TYPE");
            int response = data.getExtras().getInt("response_code");
            String mInapSkuId = "";
            switch (response) {
                case 50001:
                    responseAlertDialog(getString(R.string.error_msg_base64key));
                    break;
                case 50002:
                    responseAlertDialog(getString(R.string.error_msg_package_name));
                    break;
                case 50003:
                    responseAlertDialog(getString(R.string.error_msg_not_support_inapp));
                    break;
                case 50004:
                    break;
                case 50006:
                    mPurchaseMessage = "You have successfully purchase " + mInapSkuId + " product.";
                    updateUser(requestCode);
                    break;
                case 50007:
                    responseAlertDialog("You have successfully consume " + mInapSkuId + " product.");
                    break;
                case 50008:
                    responseAlertDialog("You have failed to consume " + mInapSkuId + " product.");
                    break;
                case 50009:
                    responseAlertDialog(getString(R.string.error_msg_not_support_subs));
                    break;
                case 50010:
                    responseAlertDialog("Your subsription is continue for id " + mInapSkuId + " product.");
                    break;
                default:
                    responseAlertDialog("Error is occured " + response);
            }
        }
    }

    /**
     * Message dialog with a single OK button; the platform dismisses it on press even though the
     * listener does nothing.
     */
    protected void responseAlertDialog(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setCancelable(false);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button press will dismiss the dialog
            }
        });
        bld.create().show();

    }

    /**
     * Maps the request code to the user field to update on the server: 101 free_user false, 102
     * slow_motion true, 103 gps true. The result comes back through onParseQuerySuccess or
     * onParseQueryFail.
     */
    private void updateUser(int requestCode) {
        if (NetworkStatus.isInternetOn(HomeActivity.this)) {
            ProgressDialogUtil2.getInstance().showProgressDialog(HomeActivity.this);
            final HashMap<String, Object> mValues = new HashMap<String, Object>();
            mValues.put("user_type", "osee");
            if (requestCode == 101) {

                mValues.put("free_user", false);
            } else if (requestCode == 102) {
                mValues.put("slow_motion", true);
            } else if (requestCode == 103) {
                mValues.put("gps", true);
            }
            ParseUtils.getInstance().onUpdateParseUser(HomeActivity.this, mValues, requestCode);
        } else {
            Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);
        }
    }

    /**
     * Expects a JSON string with status and requestCode and, on success, applies the matching
     * local flag. The purchase message is shown in every case, including a non-string result or a
     * parse error.
     */
    @Override
    public void onParseQuerySuccess(Object obj) {

        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        if (obj instanceof String) {
            try {
                JSONObject json = new JSONObject(obj.toString());
                boolean status = json.getBoolean("status");

                if (status) {
                    int requestCode = json.getInt("requestCode");
                    if (requestCode == 101) {
                        AppPreference.getInstance().setFreeUser(false);
                    } else if (requestCode == 102) {
                        AppPreference.getInstance().setSlowMotion(true);
                    } else if (requestCode == 103) {
                        AppPreference.getInstance().setGps(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        responseAlertDialog(mPurchaseMessage);
    }

    @Override
    public void onParseQueryFail(Object obj) {

        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        // Only ParseException failures produce a toast; other failure objects just dismiss the
        // progress dialog.
        if (obj instanceof ParseException) {

            Toast.makeText(HomeActivity.this, ((ParseException) obj).getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Until the promo expiry message has been handled, the stored expiry value is split on "-"
     * into year, month and day and an RTC_WAKEUP alarm is set for DateEventReceiver at midnight of
     * that day.
     */
    private void setAlarm() {

        if (!AppPreference.getInstance().isPromoExpMess()) {

            try {
                String date = AppPreference.getInstance().getExpDate();

                Log.i("TAG", "********* date =" + date);
                if (date != null) {
                    int intDate[] = StringUtils.stringToIntArray(date, "-");

                    Calendar cal = Calendar.getInstance();
                    int year = intDate[0];
                    // Calendar months count from zero, so the stored month is reduced by one.
                    int month = intDate[1] - 1;
                    int day = intDate[2];

                    cal.setTimeInMillis(System.currentTimeMillis());
                    // clear() zeroes the time fields, so the alarm fires at the start of the day
                    // rather than at the current time of day.
                    cal.clear();
                    cal.set(year, month, day);

                    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(HomeActivity.this, DateEventReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }
}
