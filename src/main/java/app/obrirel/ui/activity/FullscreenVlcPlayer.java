/*
 * Plays the stream named by the intent's "path" extra full screen through libVLC on a SurfaceView,
 * under a range seek bar whose outer thumbs bound a loop window and whose middle thumb tracks
 * playback, all in percent of the total duration. onResume builds the player; createPlayer tears
 * down any old one and starts a 200 ms poll that turns player time into percent and jumps back to
 * the min thumb when the max is reached. onPause, onDestroy and both back paths release it. A
 * Wheel either opens the purchase dialog on a short tap or, once slow motion is owned, scrubs the
 * middle thumb. Purchase results arrive in onActivityResult, go to ParseUtils, and on success
 * update AppPreference and switch the wheel to scrubbing.
 */
package app.obrirel.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.norvibex.easing.view.Wheel;
import app.obrirel.BaseActivity;
import app.obrirel.R;
import app.obrirel.dialogs.PaidUserDialog;
import app.obrirel.interfaces.IParseQueryResult;
import app.obrirel.parse.ParseUtils;
import app.obrirel.preferences.AppPreference;
import app.obrirel.utils.NetworkStatus;
import app.obrirel.widget.ProgressDialogUtil2;
import app.obrirel.utils.Toaster;
import app.obrirel.widget.RangeSeekBar;

import com.parse.ParseException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class FullscreenVlcPlayer extends BaseActivity implements SurfaceHolder.Callback, IParseQueryResult,
		View.OnClickListener, IVLCVout.Callback, LibVLC.HardwareAccelerationError {

	private final static String TAG = FullscreenVlcPlayer.class.getName();

	private Context mContext;

	private static final int VideoSizeChanged = -1;
	private FrameLayout vlcContainer;
	private SurfaceView mSurface;
	private MediaPlayer mMediaPlayer = null;
	private SurfaceHolder holder;
	private int mVideoHeight;
	private int mVideoWidth;
	private LibVLC libvlc;
	/**
	 * Static, so one value is shared by every instance of this activity; changeSeekBar reads it as
	 * a percent of the total time.
	 */
	private static int mWheelValue = 1;

	private Handler handlerSeekbar, handlerOverlay;
	private Runnable runnableSeekbar, runnableOverlay;

	private FrameLayout flSeekBarContainer;
	private FrameLayout mFlBottomLayout;

	private TextView tvStartTime, tvEndTime;
	private Wheel mWheel;
	private LinearLayout llBack, llControlSpeed;
	private TextView ivBack;
	private ImageView vlcButtonPlayPause;
	/**
	 * Divisor of normal speed, kept within 1..4; the label shows "1/" plus this value and
	 * changeFrameRate turns it into a playback rate.
	 */
	private int mSpeed = 1;
	/**
	 * Loop window bounds in percent (0..100) of the total time, mirrored from the seek bar's outer
	 * thumbs.
	 */
	private int mMin = 0, mMax = 100;
	/**
	 * Last wheel round seen by onScroll, so each callback applies only the change since the
	 * previous one.
	 */
	private int prevWheelValue = 0;
	private boolean isMinTime = true;

	/**
	 * Target percent for wheel scrubbing; the poll reseeds it from mMid every tick and wheel
	 * rotation nudges it.
	 */
	private int mChangedValue, mWheelPreValue = 0;
	/**
	 * While true, the poll stops overwriting mMid, so the wheel's scrub position is not replaced
	 * by the playback position.
	 */
	boolean isWheelPressed = false;
	/**
	 * Whether playback should be running; the wheel hold and the end-of-media restart consult this
	 * rather than the player's own state.
	 */
	private boolean isPlaying = false;

	float initialX, initialY;
	/**
	 * Display size, filled 1.5 s after resume by getWindowHeight; the surface tap test uses
	 * height.
	 */
	int width = 0, height = 0;
	private long mStartTime = 0, mEndTime = 0;
	private long mRemovedTime = 0;
	/**
	 * mTotalTime is the duration in ms derived by the poll; every percent-to-time conversion
	 * multiplies by it and divides by 100.
	 */
	private long mTotalTime, mCurrentTime, mMinTime;
	/**
	 * Static, so each onCreate overwrites the value for all instances.
	 */
	private static String urlToStream;

	RangeSeekBar<Integer> seekBar = null;

	private boolean isEndTime = false;
	/**
	 * Kept so EndReached can set the same media again and releasePlayer can release it.
	 */
	private Media md = null;

	private String mPurchaseMessage;
	private long startClickTime;
	/**
	 * A wheel press released within this many milliseconds counts as a tap.
	 */
	private static final int MAX_CLICK_DURATION = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// Read before layout so that playMovie, called from onResume, has the location to open.
		urlToStream = getIntent().getStringExtra("path");
		setContentView(R.layout.activity_fullscreen_vlc_player);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		vlcContainer = findViewById(R.id.vlc_container);
		mSurface = findViewById(R.id.vlc_surface);

		tvStartTime = findViewById(R.id.tv_start_time);
		tvEndTime = findViewById(R.id.tv_end_time);
		llBack = findViewById(R.id.ll_back);
		ivBack = findViewById(R.id.iv_back);
		mFlBottomLayout = findViewById(R.id.vlc_overlay);
		vlcButtonPlayPause = findViewById(R.id.vlc_button_play_pause);
		flSeekBarContainer = findViewById(R.id.fl_seek_bar);
		llControlSpeed = findViewById(R.id.ll_control_speed);
		mWheel = findViewById(R.id.wheel);

		llBack.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		llControlSpeed.setOnClickListener(this);
		findViewById(R.id.tv_speed).setOnClickListener(this);

		mSurface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				final int action = event.getActionMasked();
				switch (action) {

				case MotionEvent.ACTION_DOWN: {
					final int x = (int) event.getX();
					final int y = (int) event.getY();
					// touches near the bottom edge are left to the controls
					if (y < (height - 150)) {
						// Toggles the player and isPlaying together, then shows the matching icon,
						// which setAnimation fades out over 2 s. height is 0 until
						// getWindowHeight's delayed runnable runs, so for that first 1.5 s y <
						// -150 never holds and taps do nothing.
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
							isPlaying = false;
							vlcButtonPlayPause.setImageResource(R.drawable.ic_action_play_over_video);
						} else {
							mMediaPlayer.play();
							isPlaying = true;
							vlcButtonPlayPause.setImageResource(R.drawable.ic_action_pause_over_video);
						}

						vlcButtonPlayPause.setVisibility(View.VISIBLE);
						setAnimation(vlcButtonPlayPause);
					}
					break;
				}
				}
				// Returning false from ACTION_DOWN means the rest of the gesture is not delivered
				// to this listener.
				return false;
			}
		});

        // The slow-motion preference decides the wheel's role: a purchase prompt without it, a
        // scrubber with it; onParseQuerySuccess switches to the scrubber after a purchase.
        if (!AppPreference.getInstance().isSlowMotion())
            singleClickListener();
        else
            setWheelListener();

		setSeekBar();
	}

    /**
     * Times each wheel press. A release within 500 ms opens the purchase dialog and longer holds
     * do nothing. Returning true consumes every event, so the Wheel's own onTouchEvent never
     * receives them.
     */
    private void singleClickListener() {
        mWheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            showPaymentDialog();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Makes the wheel a scrubber for the middle thumb: rotation changes mChangedValue, touch moves
     * seek the player to that percent, and playback pauses while the wheel is held.
     */
    private void setWheelListener() {
        mWheel.setOnClickListener(null);
		mWheel.setOnScrollListener(new Wheel.OnScrollListener() {

			@Override
			public void onScrollStarted(Wheel view, float value, int round) {

			}

			@Override
			public void onScrollFinished(Wheel view, float value, int round) {

			}

			@Override
			public void onScrollRuning(Wheel view, int status, int round) {

			}

			@Override
			public void onScroll(Wheel view, float value, int round) {

				// round is cumulative, so the step is the difference from the last callback;
				// rounds 5 then 7 add 2. mChangedValue moves only while strictly between 0 and
				// mTotalTime, so at 0 it stays put until the poll reseeds it from mMid.
				int moved = round - prevWheelValue;
				prevWheelValue = round;

				if (mChangedValue > 0 && mChangedValue < mTotalTime) {
					mChangedValue = mChangedValue + moved;
				}
			}
		});

		mWheel.setValue(0, false);

		mWheel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				long moveTime = 0;
				final int action = motionEvent.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					isWheelPressed = true;

					// Pauses only if playback was wanted, so a paused video stays paused after the
					// hold.
					if (isPlaying) {
						mMediaPlayer.pause();
					}
					break;
				case MotionEvent.ACTION_UP:
					// On release the thumb is set again to the last scrub position and playback
					// resumes if it was wanted; clearing isWheelPressed hands mMid back to the
					// poll.
					seekBar.setSelectedMidValue(mMid);

					if (isPlaying) {
						mMediaPlayer.play();
					}
					isWheelPressed = false;

					break;
				case MotionEvent.ACTION_MOVE:
					// Each move seeks to mChangedValue percent; 40 percent of a 120000 ms total is
					// 48000 ms. Outside the min..max window it seeks to one percent past the min
					// thumb instead, and seeks at 0 or at or beyond mTotalTime - mRemovedTime are
					// dropped.
					seekBar.setSelectedMidValue(mChangedValue);
					mMid = mChangedValue;

					if (mMid >= mMin && mMid <= mMax) {
						moveTime = (mMid * mTotalTime / 100);
						if (moveTime > 0 && moveTime < mTotalTime - mRemovedTime) {
							mMediaPlayer.setTime(moveTime);
						}
					} else {
						moveTime = ((mMin + 1) * mTotalTime / 100);
						if (moveTime > 0 && moveTime < mTotalTime - mRemovedTime) {
							mMediaPlayer.setTime(moveTime);
						}
					}
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Middle-thumb position in percent of the total time, written by the poll, the wheel and the
	 * seek bar listener.
	 */
	private int mMid;

	/**
	 * Moves the middle thumb and the player to mWheelValue percent; 25 of a 200000 ms total seeks
	 * to 50000 ms.
	 */
	private void changeSeekBar() {
		mMid = mWheelValue;
		seekBar.setSelectedMidValue(mWheelValue);
		final long time = (mWheelValue * mTotalTime / 100);
		mMediaPlayer.setTime(time);
	}

	/**
	 * Builds a 0..100 integer RangeSeekBar with min, max and middle thumbs, adds it to its
	 * container, and records which thumb last moved so the release can seek to match.
	 */
	private void setSeekBar() {

		// Seekbar Range Values (int type)
		seekBar = new RangeSeekBar<Integer>(0, 100, 1, this);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue,
					Integer midValue) {
				// Only the first thumb that differs is recorded, checked middle, then min, then
				// max, with mValueChanged set to 2, 1 or 3. If none differ and the window has
				// shrunk to one value, playback pauses.
				if (mMid != midValue) {
					mMid = midValue;
					mValueChanged = 2;

				} else if (mMin != minValue) {
					mMin = minValue;
					mValueChanged = 1;
				} else if (mMax != maxValue) {
					mMax = maxValue;
					mValueChanged = 3;
				} else if (mMin == mMax) {
					mMediaPlayer.pause();
				}
			}
		});

		// Values arrive during the drag, so the fields follow the finger, while the seek itself
		// waits for ACTION_UP.
		seekBar.setNotifyWhileDragging(true);
		flSeekBarContainer.addView(seekBar);
		seekBar.setNormalizedMinValue(mMin);
		seekBar.setNormalizedMaxValue(mMax);

		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				long moveTime = 0;
				final int action = motionEvent.getActionMasked();

				switch (action) {
				case MotionEvent.ACTION_UP:
					// A moved min or max thumb seeks to one percent past the min: min 10 on 60000
					// ms gives 6600 ms. A moved middle thumb seeks to its own percent when inside
					// the window. Every seek must land above 0 and below mTotalTime -
					// mRemovedTime.
					switch (mValueChanged) {
					case 1:
						moveTime = ((mMin + 1) * mTotalTime / 100);
						if (moveTime > 0 && moveTime < mTotalTime - mRemovedTime) {
							mMediaPlayer.setTime(moveTime);
						}
						break;
					case 2:
						if (mMid >= mMin && mMid <= mMax) {
							moveTime = (mMid * mTotalTime / 100);
							if (moveTime > 0 && moveTime < mTotalTime - mRemovedTime) {
								mMediaPlayer.setTime(moveTime);
							}
						} else {
							moveTime = ((mMin + 1) * mTotalTime / 100);
							if (moveTime > 0 && moveTime < mTotalTime - mRemovedTime) {
								mMediaPlayer.setTime(moveTime);
							}
						}
						break;
					case 3:
						final long time = ((mMin + 1) * mTotalTime / 100);
						if (time > 0 && time < mTotalTime - mRemovedTime) {
							mMediaPlayer.setTime(time);
						}
						break;
					}

					break;
				}
				if (mMin != mMax) {
					if (!mMediaPlayer.isPlaying()) {
					}

				}
				return false;
			}
		});
	}

	/**
	 * Which thumb moved last: 1 min, 2 middle, 3 max.
	 */
	private int mValueChanged = 1;
	private int mBottomLayoutWidth;

	/**
	 * Starts the 200 ms position poll and the overlay timer; createPlayer calls it for every new
	 * player, and the poll keeps rescheduling itself until releasePlayer removes it.
	 */
	private void setupControls() {

		handlerSeekbar = new Handler();
		runnableSeekbar = new Runnable() {
			@SuppressLint({ "DefaultLocale", "NewApi" })
			@Override
			public void run() {
				// The body needs a live player, but the reschedule below runs either way.
				if (libvlc != null) {
					long curTime = mMediaPlayer.getTime();
					// Position is a 0..1 fraction, so time over position gives the total: 30000 ms
					// at 0.25 gives 120000 ms.
					long totalTime = (long) (curTime / mMediaPlayer.getPosition());
					int minutes = (int) (curTime / (1000 * 60));
					int seconds = (int) (curTime / 1000 % 60);
					int endMinutes = (int) (totalTime / (1000 * 60));
					int endSeconds = (int) (totalTime / 1000 % 60);
					String currentTime = String.format("%02d:%02d", minutes, seconds);
					String endTime = String.format("%02d:%02d", endMinutes, endSeconds);

					mCurrentTime = curTime;

					// The check looks at the seconds field, so the end label is set on the first
					// tick whose total has nonzero seconds; isEndTime keeps it fixed after that.
					if (!isEndTime && !endTime.endsWith("00")) {
						isEndTime = true;
						tvEndTime.setText(endTime);

						mMax = 100; // the end, in percent of the bar like the thumbs
						mEndTime = totalTime;
					}

					// Reseeded each tick so wheel scrubbing starts from the current position.
					mChangedValue = mMid;

					if (!isWheelPressed) {
						// Position 0.37 becomes 37, truncated. Reaching the max thumb seeks back
						// to the min thumb's time, which is how the window loops.
						mMid = (int) (mMediaPlayer.getPosition() * 100);
						seekBar.setSelectedMidValue(mMid);

						if (mMid >= mMax) {
							long tm = (mMin * mTotalTime / 100);
							mMediaPlayer.setTime(tm);
						} else if (mMid < mMin) {
						}

						// Refreshed only while the wheel is not held, so a scrub works from a
						// steady total.
						mTotalTime = (int) totalTime;
						setMinTime();
					}

					tvStartTime.setText(currentTime);
				}
				handlerSeekbar.postDelayed(runnableSeekbar, 200);
			}
		};
		// Runs the first tick at once; createPlayer calls this before making LibVLC, so that tick
		// finds libvlc null and only schedules the next one.
		runnableSeekbar.run();

		handlerOverlay = new Handler();
		runnableOverlay = new Runnable() {
			@Override
			public void run() {
			}
		};
		handlerOverlay.postDelayed(runnableOverlay, 3000);

		// Each tap on the container restarts the 3 s overlay timer.
		vlcContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					handlerOverlay.removeCallbacks(runnableOverlay);
					handlerOverlay.postDelayed(runnableOverlay, 3000);
			}
		});

	}

	/**
	 * Converts the min thumb to ms for setTime's fallback; min 5 of 80000 ms is 4000 ms.
	 */
	private void setMinTime() {

		mMinTime = ((mMin * mTotalTime) / 100);
	}

	public void playMovie() {
		// The || short-circuits, so mMediaPlayer is not touched on first launch while libvlc is
		// null. The holder is fetched first because createPlayer keeps the screen on through it.
		if (libvlc == null || !mMediaPlayer.isPlaying()) {

			holder = mSurface.getHolder();
			holder.addCallback(this);
			createPlayer(urlToStream);
		}
	}

	/**
	 * Adds or clears FLAG_FULLSCREEN on the window; entering also hides system bars on the
	 * container with sticky immersive flags.
	 */
	@SuppressLint("NewApi")
	private void toggleFullscreen(boolean fullscreen) {

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		if (fullscreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			vlcContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(attrs);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Refits the surface to the stored video size for the new orientation, then rereads the
		// display size after the delay.
		setSize(mVideoWidth, mVideoHeight);
		getWindowHeight();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Order matters: playMovie must create mMediaPlayer before changeSpeed sets its rate,
		// which restores the chosen speed on the rebuilt player.
		playMovie();
		changeSpeed();
		getWindowHeight();
	}

	/**
	 * Waits 1.5 s, then reads display metrics into width and height and enters full screen.
	 */
	private void getWindowHeight() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				height = displaymetrics.heightPixels;
				width = displaymetrics.widthPixels;
				toggleFullscreen(true);
			}
		}, 1500);
	}

	@Override
	protected void onPause() {
	    super.onPause();
		// Releasing here means each resume builds a fresh LibVLC and player.
		releasePlayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
		finish();
	}

	/**************** Surface ****************/

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {

	}

	/**
	 * Records the video size, then scales the surface to fit the screen at the video's aspect
	 * ratio. Sizes whose product is at most 1, such as the zeros releasePlayer leaves, are
	 * ignored.
	 */
	private void setSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		if (mVideoWidth * mVideoHeight <= 1)
			return;
		// get screen size
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();

		// getWindow().getDecorView() doesn't always take orientation into
		// account, we have to correct the values
		// isPortrait is used to correct the inaccurate value
		mBottomLayoutWidth = h;
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (w > h && isPortrait || w < h && !isPortrait) {
			int i = w;
			w = h;
			h = i;
		}

		// A 1920x1080 screen (ratio 1.78) with 640x480 video (ratio 1.33) keeps h at 1080 and sets
		// w to 1440, leaving bars at the sides.
		float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		float screenAR = (float) w / (float) h;

		if (screenAR < videoAR)
			h = (int) (w / videoAR);
		else
			w = (int) (h * videoAR);
		// The surface buffer is sized to the video's own resolution while the view takes the
		// fitted size.
		if (holder != null)
			holder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width = w;
		lp.height = h;
		mSurface.setLayoutParams(lp);
		mSurface.invalidate();
	}

	/*************** Player ******************/

	private void createPlayer(String media) {
		// Releases any previous player and restarts the poll, then builds LibVLC with OpenSL ES
		// audio, audio time-stretching and verbose logging. The player's video output is attached
		// to the surface with this activity receiving layout callbacks, and the media starts at
		// once. Any exception during setup only shows a toast.
		releasePlayer();
		setupControls();
		try {
			if (media.length() > 0) {
				Toast toast = Toast.makeText(this, media, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}

			// Create a new media player
			ArrayList<String> options = new ArrayList<String>();
			options.add("--aout=opensles");
			// Time-stretching lets audio follow the slowed rates that changeFrameRate sets.
			options.add("--audio-time-stretch"); // time stretching
			options.add("-vvv"); // verbosity
			libvlc = new LibVLC(options);
			libvlc.setOnHardwareAccelerationError(this);
			holder.setKeepScreenOn(true);
			mMediaPlayer = new MediaPlayer(libvlc);
			mMediaPlayer.setEventListener(mPlayerListener);

			// Set up video output
			final IVLCVout vout = mMediaPlayer.getVLCVout();
			vout.setVideoView(mSurface);
			vout.addCallback(this);
			vout.attachViews();

			md = new Media(libvlc, media);
			isPlaying = true;
			mMediaPlayer.setMedia(md);
			mMediaPlayer.play();
		} catch (Exception e) {
			Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing when libvlc is null, so later calls from onPause, onDestroy, back and errors
	 * return at once. Stops the poll before releasing player, media and library, and zeroing the
	 * video size makes setSize ignore old dimensions.
	 */
	private void releasePlayer() {
		if (libvlc == null)
			return;
		handlerSeekbar.removeCallbacks(runnableSeekbar);
		mMediaPlayer.stop();
		final IVLCVout vout = mMediaPlayer.getVLCVout();
		vout.removeCallback(this);
		vout.detachViews();
		holder = null;
		mMediaPlayer.release();
		md.release();
		libvlc.release();
		libvlc = null;

		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// With slow motion owned the speed cycles 1, 2, 3, 4, then 1; without it the purchase
		// dialog opens instead. Back releases the player before finishing.
		case R.id.ll_control_speed:
		case R.id.tv_speed:
			changePressed(llControlSpeed);
                if (AppPreference.getInstance().isSlowMotion()) {
                    if (mSpeed < 4) {
                        mSpeed = mSpeed + 1;
                    } else if (mSpeed == 4) {
                        mSpeed = 1;
                    }
                    changeSpeed();
                } else {
                    showPaymentDialog();
                }
			break;

		case R.id.ll_back:
		case R.id.iv_back:
			changePressed(llBack);
			releasePlayer();
			finish();
        break;
		}
	}

    private void showPaymentDialog() {
        // Sets the first-video preference to true before showing the slow-motion purchase dialog.
        PaidUserDialog dialog = new PaidUserDialog(this, "slowMotion");
        AlertDialog alert = dialog.create();
        AppPreference.getInstance().setFirstVideo(true);
        alert.show();
    }

    /**
     * Shows the pressed state for 200 ms as tap feedback.
     */
    private void changePressed(final LinearLayout layout) {
		layout.setPressed(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layout.setPressed(false);
			}
		}, 200);
	}

	@Override
	public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum,
			int sarDen) {
		// Zero sizes are skipped; otherwise the decoded size is stored and the surface refitted.
		if (width * height == 0)
			return;
		// store video size
		mVideoWidth = width;
		mVideoHeight = height;
		setSize(mVideoWidth, mVideoHeight);
	}

	@Override
	public void onSurfacesCreated(IVLCVout vout) {

	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {

	}

	@Override
	public void eventHardwareAccelerationError() {
		// Tears down the player; only a later playMovie builds a new one.
		Log.e(TAG, "Error with hardware acceleration");
		releasePlayer();
		Toast.makeText(this, "Error with hardware acceleration", Toast.LENGTH_LONG).show();
	}

	private void changeSpeed() {
		TextView txtSpeed = (TextView) llControlSpeed.findViewById(R.id.tv_speed);
		txtSpeed.setText("1/" + mSpeed);

		changeFrameRate();
	}

	/**
	 * Rate is 1 over mSpeed, with 0.33 for 3; values outside 1..4 leave the rate unchanged.
	 */
	private void changeFrameRate() {
		if (mSpeed == 1) {
			mMediaPlayer.setRate(1f);
		} else if (mSpeed == 2) {
			mMediaPlayer.setRate(0.5f);
		} else if (mSpeed == 3) {
			mMediaPlayer.setRate(0.33f);
		} else if (mSpeed == 4) {
			mMediaPlayer.setRate(0.25f);
		}
	}

	public void setLoop() {
	}

	/**
	 * Seeks to time, or to the min thumb's time when time is 0 or negative, then resumes playback.
	 */
	private void setTime(long time) {
		if (time > 0)
			mMediaPlayer.setTime(time);
		else
			mMediaPlayer.setTime(mMinTime);
		mMediaPlayer.play();
	}

	@Override
	public void onBackPressed() {
		// Releases the player and finishes without calling super.
		releasePlayer();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request 101, 102 or 103 is handled. response_code chooses a message
		// dialog, and 50006 instead stores a purchase message and updates the user for the same
		// request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == 101
					|| requestCode == 102
					|| requestCode == 103) {
				data.getExtras().getString("SKU_TYPE");
				data.getExtras().getString("SKU_ID");
				data.getExtras().getInt("PRODUCT_TYPE");
				int response_code = data.getExtras().getInt("response_code");
				String mInapSkuId = "";
				switch (response_code) {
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
					responseAlertDialog("Error is occured " + response_code);
					break;
				}
			}
		}
	}

	/**
	 * The dialog cannot be cancelled; only its OK button closes it.
	 */
	protected void responseAlertDialog(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setCancelable(false);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		bld.create().show();
	}

	private void updateUser(int requestCode) {
		// Without a connection only a toast appears. Otherwise a progress dialog stays up until
		// onParseQuerySuccess or onParseQueryFail dismisses it. 101 clears free_user, 102 sets
		// slow_motion and 103 sets gps, all with user_type "osee".
		if (NetworkStatus.isInternetOn(this)) {
			ProgressDialogUtil2.getInstance().showProgressDialog(this);
			HashMap<String, Object> mValues = new HashMap<>();
			mValues.put("user_type", "osee");
			if (requestCode == 101) {
				mValues.put("free_user", false);
			} else if (requestCode == 102) {
				mValues.put("slow_motion", true);
			} else if (requestCode == 103) {
				mValues.put("gps", true);
			}
			ParseUtils.getInstance().onUpdateParseUser(this, mValues, requestCode);
		} else {
			Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);
		}
	}

	@Override
	public void onParseQuerySuccess(Object responseObject) {
		ProgressDialogUtil2.getInstance().dismissProgressDialog();

		// Expects a JSON string with status and requestCode; on success it copies the purchased
		// flag into AppPreference and switches the wheel to scrubbing. The purchase message is
		// shown in every case, even when parsing fails.
		if (responseObject instanceof String) {
			try {
				JSONObject json = new JSONObject(responseObject.toString());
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
                    setWheelListener();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		responseAlertDialog(mPurchaseMessage);
	}

	@Override
	public void onParseQueryFail(Object responseObject) {
		ProgressDialogUtil2.getInstance().dismissProgressDialog();
		// Only a ParseException produces a toast; other failure objects just close the progress
		// dialog.
		if (responseObject instanceof ParseException) {
			Toast.makeText(this, ((ParseException) responseObject).getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the activity through a WeakReference so the listener does not keep it alive. On
	 * EndReached it sets the same media again, restarts if playback was wanted, seeks to the min
	 * thumb and applies the rate again.
	 */
	private static class MyPlayerListener implements MediaPlayer.EventListener {
		private WeakReference<FullscreenVlcPlayer> mOwner;

		public MyPlayerListener(FullscreenVlcPlayer owner) {
			mOwner = new WeakReference<FullscreenVlcPlayer>(owner);
		}

		@Override
		public void onEvent(MediaPlayer.Event event) {
			FullscreenVlcPlayer player = mOwner.get();
			switch (event.type) {
			case MediaPlayer.Event.EndReached:
				Log.d(TAG, "MediaPlayerEndReached");
				// Start is the min thumb's percent of the total; min 20 of 50000 ms is 10000 ms.
				final long startTime = (player.mMin * player.mTotalTime / 100);
				player.mMediaPlayer.setMedia(player.md);
				if (player.isPlaying) {
					player.mMediaPlayer.play();
				}
				player.mMediaPlayer.setTime(startTime);
				player.changeFrameRate();
				break;
			}
		}

	}

	/**
	 * Fades the image from opaque to clear over 2 s, then sets it INVISIBLE so it stays hidden
	 * once the animation ends.
	 */
	private void setAnimation(final ImageView image) {
		Animation a = new AlphaAnimation(1.00f, 0.00f);
		a.setDuration(2000);
		// set animation listener
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// make image invisible when animation stops
				image.setVisibility(View.INVISIBLE);
			}
		});
		image.startAnimation(a);
	}

	/**
	 * Built with this during field initialization, before onCreate; createPlayer attaches it to
	 * each new player.
	 */
	private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

}
