/*
 * Shows a splash screen in front of an activity's main content, then removes it. In the usual
 * path, onCreate sets the splash layout, and the first draw calls run(). run() inflates the
 * content into a ViewStub, replays the start and resume callbacks, starts loadResources on a
 * background thread and starts a wait thread. The wait thread polls until resources are loaded,
 * the delay has passed, the splash is not paused and no prestitial download is pending. It then
 * posts splashEnd to the UI thread. The splash flags and clock are static, so they are shared by
 * every worker. When a prestitial ad is downloaded, the delay grows to five seconds with a
 * countdown, at most once per thirty minutes.
 */
package com.dorvivik.common.activities.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivik.common.R;
import com.dorvivik.common.apex.Apex;
import com.dorvivik.common.apex.ApexAdIntervalDelegate;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.OnDrawView;
import com.dorvivik.common.util.TagCommon;
import com.dorvivik.common.util.Utils;

public class SplashActivityWorker<A extends Activity & SplashActivityDef>
		implements Runnable, OnDrawView.OnDrawListener, DialogInterface.OnKeyListener {

	/**
	 * How far the activity lifecycle got while the main content did not yet exist, so run() knows
	 * which callbacks to replay.
	 */
	private enum State {
		CREATED, STARTED, RUNNING
	}

	/**
	 * How long a pending prestitial download may hold the splash open before giving up.
	 */
	private static final long PRESTITIAL_DOWNLOAD_TIMEOUT = 10000;
	private static final long PRESTITIAL_DURATION = 5000;
	/**
	 * Thirty minutes, measured from prestitialCompletedTime, must pass before another prestitial
	 * is shown.
	 */
	private static final long PRESTITIAL_DELAY_BETWEEN = (30 * 60 * 1000);
	/**
	 * Default value of splashDelay. initializePrestitial switches between this and
	 * PRESTITIAL_DURATION.
	 */
	private static final long MIN_SPLASH_DURATION = 2000;
	private static final long WAIT_TIMER_SLEEP_DURATION_DEFAULT = 200;
	/**
	 * Shorter poll interval while the countdown is visible, so its text updates often enough.
	 */
	private static final long WAIT_TIMER_SLEEP_DURATION_PRESTITIAL = 100;
	private static final int MILLIS_PER_SECOND = 1000;
	/**
	 * Equals PRESTITIAL_DURATION in seconds. The countdown text is computed from this constant,
	 * not from splashDelay.
	 */
	private static final int PRESTITIAL_DURATION_SECONDS = 5;

	/**
	 * Static, so a new activity instance sees the previous one's splash. splashShown means the
	 * content was created under the splash or a dialog was shown. splashActive means the splash is
	 * still on screen.
	 */
	private static boolean splashShown;
	private static boolean splashActive;
	/**
	 * A value of 0 means the splash clock has not started. A nonzero splashPausedTime means the
	 * splash is paused, and the wait loop holds.
	 */
	private static long splashStartTime;
	private static long splashPausedTime;
	private static long splashDelay = MIN_SPLASH_DURATION;
	private static long prestitialCompletedTime;

	/**
	 * Starts true so the first onResume unpauses without waiting for a focus change.
	 */
	private boolean hasFocus = true;
	private int contentLayoutResId;
	private boolean loadingResources;
	private boolean resourcesLoaded;
	private long waitTimerSleepDuration = WAIT_TIMER_SLEEP_DURATION_DEFAULT;

	private State activityState;
	private boolean suppressSetContentView;
	private boolean splashInLayout;
	private Dialog dialog;
	private Bundle savedInstanceState;
	private boolean created;
	private boolean actionBarVisible;
	private A activity;
	private Thread splashWaitThread;
	private Handler prestitialDownloadWaitHandler;
	private Runnable prestitialDownloadWaitComplete;
	private TextView prestitialTimer;
	/**
	 * The wait thread posts this to the UI thread. It skips updates before the clock starts and
	 * while paused.
	 */
	private Runnable updatePrestitialTimer = new Runnable() {
		public void run() {
			TextView tv = prestitialTimer;
			if (tv != null && splashStartTime != 0 && splashPausedTime == 0) {
				tv.setText(getSplashTimeRemaining());
				tv.invalidate();
			}
		}
	};

	SplashActivityWorker(A activity, int contentLayoutResId,
			boolean waitForLoadResources) {
		this.activity = activity;
		this.contentLayoutResId = contentLayoutResId;
		// When not waiting, both flags start true. loadResourcesInThread then does nothing, and
		// the wait loop ignores resources.
		this.resourcesLoaded = loadingResources = !waitForLoadResources;
	}

	public void showSplashScreen() {
		// Restarting resets the clock. When the clock is 0, the wait loop or showDialog starts it
		// again.
		splashStartTime = splashPausedTime = 0;
		// Does nothing before onCreate or while a splash is already active. Otherwise a dialog
		// splash covers content that already exists.
		if (!splashActive && created) {
			onInitializingSplash();
			if (splashInLayout) {
				splashActive = true;
				splashShown = true;
				waitForSplashComplete();
			} else {
				splashShown = false;
				showDialog();
			}
		}
	}

	final void onCreate(Bundle savedInstanceState) {
		created = true;
		// Once a splash has finished, later creations set the content directly and skip the splash
		// until resetSplash is called.
		if (splashShown && !splashActive) {
			activity.setContentView(contentLayoutResId);
			activity.onCreateAfterSplashShown(savedInstanceState);
		} else {
			splashActive = true;
			splashShown = false;
			splashInLayout = true;
			// The content layout is deferred. It is inflated into the splash layout's ViewStub in
			// run(), after the first draw.
			activity.setContentView(R.layout.splash);
			onInitializingSplash();
			View splashView = activity.findViewById(R.id.splash_screen);
			if (Utils.mPrestitialDelegate != null) {
				initializePrestitial(splashView);
			}
			// Passes the current visibility back through setActionBarVisible. This hides the
			// action bar during an in-layout splash and stores the requested value for splashEnd.
			activity.setActionBarVisible(activity.isActionBarVisible());
			OnDrawView onDraw = (OnDrawView) splashView
					.findViewById(R.id.on_draw_view);
			onDraw.setOnDrawListener(this);
			// Kept only until run() hands it to onCreateAfterSplashShown.
			this.savedInstanceState = savedInstanceState;
			activityState = State.CREATED;
		}
	}

	private void onInitializingSplash() {
		ApexAdIntervalDelegate.ensurePrerollCountNotComplete(activity);
		if (Utils.mPrerollDelegate != null) {
			Utils.mPrerollDelegate.resetTrackedEventsList();
		}
	}

	/**
	 * Runs when a pending prestitial download ends. If the clock is already running, it restarts,
	 * so the full prestitial duration counts from when the ad appears.
	 */
	private void initializePrestitial() {
		if (splashStartTime != 0) {
			splashStartTime = SystemClock.elapsedRealtime();
		}
		if (Utils.mPrestitialDelegate != null) {
			// Views are touched, so this runs on the UI thread. It uses the dialog's splash view
			// when a dialog is showing.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						initializePrestitial(dialog
								.findViewById(R.id.splash_screen));
					} else {
						initializePrestitial(activity
								.findViewById(R.id.splash_screen));
					}
				}
			});
		}
	}

	private void initializePrestitial(View splashView) {
		ViewGroup prestitialFrame = (ViewGroup) splashView
				.findViewById(R.id.prestitial_frame);
		if (prestitialFrame != null) {
			boolean showingPrestitial = false;
			// A prestitial is allowed if none has been completed yet or if more than thirty
			// minutes have passed since the last one.
			if (prestitialCompletedTime == 0
					|| SystemClock.elapsedRealtime() - prestitialCompletedTime > PRESTITIAL_DELAY_BETWEEN) {
				// While the ad is still downloading, the frame stays hidden. The non-null handler
				// keeps the wait loop holding the splash for up to ten seconds, or until an ad
				// callback clears it.
				if (Utils.mPrestitialDelegate.isDownloadingAd()) {
					prestitialDownloadWaitComplete = new Runnable() {
						@Override
						public void run() {
							if (Utils.mPrestitialDelegate.hasDownloadedAd()) {
								Log.e(SplashActivityWorker.class,
										"Prestitial not triggered until end of wait");
								initializePrestitial();
							}
							prestitialDownloadWaitHandler = null;
							prestitialDownloadWaitComplete = null;
						}
					};
					// The main looper runs the timeout on the UI thread. Clearing the handler
					// there releases the wait loop.
					prestitialDownloadWaitHandler = new Handler(
							Looper.getMainLooper());
					prestitialDownloadWaitHandler.postDelayed(
							prestitialDownloadWaitComplete,
							PRESTITIAL_DOWNLOAD_TIMEOUT);
				} else if (Utils.mPrestitialDelegate.hasDownloadedAd()) {
					Log.i(TagCommon.APEX, "Loading prestitial image");
					ImageView prestitialImage = (ImageView) splashView
							.findViewById(R.id.prestitial_image);
					if (prestitialImage != null) {
						Bitmap bitmap = Utils.mPrestitialDelegate
								.prestitialImage();
						prestitialImage.setImageBitmap(bitmap);
					}
					TextView prestitialTitle = (TextView) splashView
							.findViewById(R.id.prestitial_title);
					if (prestitialTitle != null) {
						prestitialTitle.setVisibility(View.VISIBLE);
					}
					prestitialTimer = (TextView) splashView
							.findViewById(R.id.prestitial_timer);
					if (prestitialTimer != null) {
						prestitialTimer.setText(getSplashTimeRemaining());
					}
					prestitialFrame.setVisibility(View.VISIBLE);
					// Lengthens the splash to five seconds. splashEnd later checks this value to
					// detect that a prestitial was shown.
					splashDelay = PRESTITIAL_DURATION;
					showingPrestitial = true;
				}
			}
			// With no prestitial, the frame is hidden, the countdown stops being updated and the
			// delay returns to two seconds.
			if (!showingPrestitial) {
				prestitialFrame.setVisibility(View.GONE);
				prestitialTimer = null;
				splashDelay = MIN_SPLASH_DURATION;
			}
			waitTimerSleepDuration = prestitialTimer == null ? WAIT_TIMER_SLEEP_DURATION_DEFAULT
					: WAIT_TIMER_SLEEP_DURATION_PRESTITIAL;
		}
	}

	private String getSplashTimeRemaining() {
		// The long difference is cast to int before dividing. For example, 2300 ms elapsed gives 2
		// seconds, and the result is clamped to 0..5, so "3" is returned.
		int elapsedSeconds = splashStartTime == 0 ? 0 : (int) (SystemClock
				.elapsedRealtime() - splashStartTime) / MILLIS_PER_SECOND;
		if (elapsedSeconds < 0) {
			elapsedSeconds = 0;
		} else if (elapsedSeconds > PRESTITIAL_DURATION_SECONDS) {
			elapsedSeconds = PRESTITIAL_DURATION_SECONDS;
		}
		return Integer
				.toString(PRESTITIAL_DURATION_SECONDS - elapsedSeconds);
	}

	/**
	 * Stores the request for splashEnd and returns false while an in-layout splash is active. A
	 * dialog splash leaves the action bar alone.
	 */
	boolean setActionBarVisible(boolean visible) {
		actionBarVisible = visible;
		return splashActive && splashInLayout ? false : visible;
	}

	/**
	 * Clears the static state so the next onCreate shows the splash again.
	 */
	public static void resetSplash() {
		splashShown = false;
		splashActive = false;
		splashStartTime = splashPausedTime = 0;
	}

	/**
	 * Reports splashActive, so the result stays true until splashEnd, even after the content
	 * exists.
	 */
	boolean isSplashShown() {
		return splashActive;
	}

	boolean isSuppressSetContentView() {
		return suppressSetContentView;
	}

	final void onStart() {
		if (!splashShown && splashActive) {
			// At this stage the main content has yet to be set, so we are not
			// ready to proceed with onStart and may be rejoining at any phase
			// of the process
			activityState = State.STARTED;
		} else {
			// onStop may have stopped the wait thread, so a new wait is started if the splash is
			// still up.
			if (splashActive && splashWaitThread == null) {
				activity.onSplashVisibilityChanged(true);
				waitForSplashComplete();
			}
			// The main content has been created, so proceed as normal
			activity.onStartAfterSplashShown();
		}
	}

	final void onResume() {
		if (!splashShown && splashActive) {
			// At this stage the main content has yet to be set, so we are not
			// ready to proceed with onResume and may be rejoining at any phase
			// of the process
			activityState = State.RUNNING;
		} else {
			// The main content has been created, so proceed as normal
			activity.onResumeAfterSplashShown();
		}
		// Only unpause on onResume if there is focus. A call to onResume and
		// then onWindowFocusChange shouldn't cause unpausing twice
		if (hasFocus) {
			// Shifts the clock so time spent paused does not count toward the delay.
			unpause();
		}
	}

	private void unpause() {
		if (splashStartTime != 0 && splashPausedTime != 0) {
			// Example: start 10000, paused at 11000, resumed at 14000. The start becomes 13000, so
			// 1000 ms counts as elapsed and 1000 ms of a 2000 ms delay remain.
			splashStartTime += SystemClock.elapsedRealtime() - splashPausedTime;
		}
		splashPausedTime = 0;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Only unpause (see onResume) in this method if there was not already
		// focus
		boolean alreadyHadFocus = this.hasFocus;
		this.hasFocus = hasFocus;
		// Unpauses only on a change from no focus to focus, matching the check in onResume.
		if (hasFocus && !alreadyHadFocus) {
			unpause();
		}
	}

	void onPause() {
		if (!splashShown) {
			// At this stage the main content has yet to be set, so we are not
			// ready to proceed with onPause and may be rejoining at any phase
			// of the process
			activityState = State.STARTED;
		}
		if (splashActive) {
			// While this is set, the wait loop holds the splash, and the countdown stops updating.
			splashPausedTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * An activity is no longer visibly running.
	 */
	void onStop() {
		if (splashShown) {
			if (splashWaitThread != null) {
				// Stop waiting for the splash to complete; onStart starts a
				// new wait if the splash is still active
				Thread thread = splashWaitThread;
				// Clearing the field before interrupting makes the old thread leave its loop
				// without calling splashEnd.
				splashWaitThread = null;
				thread.interrupt();
			}
		} else {
			activityState = State.CREATED;
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		// Every draw before the content exists posts run() to the current thread's looper. The
		// splashShown check in run() lets only the first post do work.
		if (!splashShown) {
			activity.onSplashVisibilityChanged(true);
			new Handler().post(this);
		}
	}

	@Override
	public synchronized void run() {
		if (!splashShown) {
			// The splash screen is now actually being displayed
			if (splashStartTime == 0) {
				// The clock may already be running from an earlier instance, because the field is
				// static.
				splashStartTime = SystemClock.elapsedRealtime();
			}

			splashShown = true;

			// Blocks setContentView calls made in onCreateAfterSplashShown, so the splash layout
			// stays in place while the content goes into the ViewStub.
			suppressSetContentView = true;
			ViewStub vb = (ViewStub) activity.findViewById(R.id.content_screen);
			vb.setLayoutResource(contentLayoutResId);
			vb.setVisibility(View.VISIBLE);
			activity.onCreateAfterSplashShown(savedInstanceState);
			suppressSetContentView = false;
			savedInstanceState = null;
			// Replays the start and resume callbacks the lifecycle already passed while the
			// content was missing.
			if (activityState != State.CREATED) {
				activity.onStartAfterSplashShown();
				if (activityState == State.RUNNING) {
					activity.onResumeAfterSplashShown();
				}
			}

			loadResourcesInThread();

			// Example: a 2000 ms delay that started 800 ms ago leaves 1200 ms, so the wait thread
			// takes over.
			long timeRemaining = splashDelay
					- (SystemClock.elapsedRealtime() - splashStartTime);
			if (timeRemaining > 0 || !resourcesLoaded) {
				waitForSplashComplete();
			} else {
				splashEnd();
			}
		}
	}

	private void waitForSplashComplete() {
		// Each call replaces the current thread. An older thread sees it is no longer current,
		// leaves its loop and does not end the splash.
		splashWaitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (splashWaitThread == Thread.currentThread()
						&& (!resourcesLoaded
								|| splashStartTime == 0
								|| SystemClock.elapsedRealtime()
										- splashStartTime < splashDelay
								|| splashPausedTime != 0 || prestitialDownloadWaitHandler != null)) {
					// showSplashScreen resets the clock to 0, so timing starts on the first pass
					// of the loop.
					if (splashStartTime == 0) {
						if (splashWaitThread == Thread.currentThread()) {
							splashStartTime = SystemClock.elapsedRealtime();
						}
					}
					try {
						// An interrupt only ends the sleep early, and the loop condition is
						// checked again.
						Thread.sleep(waitTimerSleepDuration);
						if (prestitialTimer != null) {
							activity.runOnUiThread(updatePrestitialTimer);
						}
					} catch (InterruptedException e) {
					}
				}
				// Only the still-current thread ends the splash, and it does so on the UI thread
				// because splashEnd changes views.
				if (splashWaitThread == Thread.currentThread()) {
					splashWaitThread = null;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							splashEnd();
						}
					});
				}
			}
		});
		splashWaitThread.start();
	}

	void splashEnd() {
		// The flags are cleared first, so setActionBarVisible below passes the stored value
		// through instead of returning false.
		splashActive = false;
		splashInLayout = false;
		splashStartTime = splashPausedTime = 0;
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			} else {
				View splashView = activity.findViewById(R.id.splash_screen);
				activity.setActionBarVisible(actionBarVisible);
				((ViewGroup) splashView.getParent()).removeView(splashView);
			}
			try {
				activity.onSplashVisibilityChanged(false);
			} catch (Exception e) {
				Log.e(activity.getClass(),
						"Exception when splash visibility changed", e);
			}
			// This is true only when a prestitial was displayed. It records the completion time
			// for the thirty-minute gap.
			if (splashDelay == PRESTITIAL_DURATION) {
				prestitialCompletedTime = SystemClock.elapsedRealtime();
				Utils.mPrestitialDelegate.adEnded();
			}
		} catch (Exception e) {
			Log.w(activity.getClass(),
					"Exception thrown when ending splash screen", e);
		}
	}

	private void loadResourcesInThread() {
		// Runs loadResources at most once per worker. resourcesLoaded is set from the background
		// thread and read by the wait thread.
		if (!loadingResources) {
			loadingResources = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					activity.loadResources();
					resourcesLoaded = true;
				}
			}).start();
		}
	}

	private void showDialog() {
		splashActive = true;
		splashShown = true;
		if (dialog == null) {
			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.splash);
			if (Utils.mPrestitialDelegate != null) {
				initializePrestitial(dialog.findViewById(R.id.splash_screen));
			}
			// Back is not allowed to dismiss the dialog and is routed through onKey instead.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(this);
			dialog.getWindow().setWindowAnimations(R.style.InstantAnimation);
			dialog.show();
		}
		activity.onSplashVisibilityChanged(true);
		if (splashStartTime == 0) {
			splashStartTime = SystemClock.elapsedRealtime();
		}
		// In dialog mode, the wait does not depend on loadResources.
		resourcesLoaded = true;
		waitForSplashComplete();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Acts only on key-up, so one back press triggers one action.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			onBackPressed();
			return true;
		}
		return false;
	}

	/**
	 * While the splash is active, back sends the user to the home screen instead of finishing the
	 * activity.
	 */
	void onBackPressed() {
		activity.getActionBarHelper().onActionBarHomePressed();
		activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}

	public void apexAdDidReceiveAd(View adView, String zoneID) {
		if (splashActive) {
			// For the prestitial zone, this cancels the download timeout, shows the ad and clears
			// the handler so the wait loop can end.
			if (zoneID.equals(Apex.getPrestitialZone())) {
				if (prestitialDownloadWaitHandler != null) {
					prestitialDownloadWaitHandler
							.removeCallbacks(prestitialDownloadWaitComplete);
					Log.i(getClass(), "Prestitial download success");
					if (Utils.mPrestitialDelegate.hasDownloadedAd()) {
						initializePrestitial();
					}
					prestitialDownloadWaitHandler = null;
					prestitialDownloadWaitComplete = null;
				}
			}
		}
	}

	/**
	 * A failed prestitial download cancels the timeout and releases the hold, so the splash ends
	 * after the normal delay.
	 */
	public void apexAdDidFailToReceiveAd(String placementIdentifier) {
		if (splashActive) {
			if (placementIdentifier.equals(Apex.getPrestitialZone())) {
				if (prestitialDownloadWaitHandler != null) {
					prestitialDownloadWaitHandler
							.removeCallbacks(prestitialDownloadWaitComplete);
					Log.i(getClass(), "Prestitial download fail");
					prestitialDownloadWaitHandler = null;
					prestitialDownloadWaitComplete = null;
				}
			}
		}
	}
}
