/*
 * Reposts one Runnable on an Android Handler with a delay that grows after each failure and snaps
 * back on success. Callers pair postAfterFail after a failed attempt with setSuccessful after a
 * good one; nextDelay is the only mutable state and carries the delay between those calls.
 */
package com.dorvivik.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * This class facilitates retrying a Runnable
 * with a dynamically increasing number of milliseconds
 * after each failed attempt. Each time {@link #postAfterFail()} is called,
 * {@link #runnable} is posted to the handler for execution
 * after the current delay has elapsed.
 *
 * The delay used in {@link #postAfterFail()} is immediately reset
 * to {@link #initialDelay} after successful execution is indicated by calling
 * {@link #setSuccessful()}.
 *
 * If the backoff interval specified in the constructor is {@link #BACKOFF_INTERVAL_EXPONENTIAL}
 * calls to {@link #postAfterFail()} will result in an exponentially increasing backoff interval:
 *
 * <ul>
 * <li>initial delay: {@link #initialDelay}</li>
 * <li>second delay:  {@link #initialDelay} * 2</li>
 * <li>third delay:   {@link #initialDelay} * 2^2</li>
 * <li>fourth delay:  {@link #initialDelay} * 2^3</li>
 * <li>etc...</li>
 * </ul>
 *
 * If the specified interval is non-negative, calls to {@link #postAfterFail()} will result
 * in an incrementing backoff interval.
 *
 * Once the delay is greater than {@link #maxDelay} (milliseconds), future calls to {@link #postAfterFail()}
 * will use {@link #maxDelay} as the delay (until a call to {@link #setSuccessful()} indicates
 * that the wrapped Runnable was executed successfully.)
 *
 */
public class IncrementalBackoffHandler {
	public static final int BACKOFF_INTERVAL_EXPONENTIAL = -1;

	private final int initialDelay;
	private final int maxDelay;
	private final int backoffInterval;
	private final Handler handler;
	private final Runnable runnable;
	private int nextDelay;

	/**
	 * backoffInterval is either a non-negative step in milliseconds or
	 * BACKOFF_INTERVAL_EXPONENTIAL; any other negative value leaves the delay unchanged between
	 * failures.
	 */
	public IncrementalBackoffHandler(int initialDelay, int maxDelay, int backoffInterval, boolean useMainThread, Runnable onFailedRunnable) {
		this.initialDelay = initialDelay;
		this.maxDelay = maxDelay;
		this.backoffInterval = backoffInterval;

		// Use the main thread if requested or if the current thread has no looper.
		if(useMainThread || Looper.myLooper() == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		else {
			handler = new Handler();
		}

		runnable = onFailedRunnable;
		nextDelay = initialDelay;
	}

	/**
	 * Resets the delay to the initial delay specified in the constructor.
	 */
	public void setSuccessful() {
		nextDelay = initialDelay;
	}

	/**
	 * @return True if the last indication of success or failure was a call to
	 * {@link #setSuccessful()}
	 */
	public boolean wasLastCallSuccessful() {
		return nextDelay == initialDelay;
	}

	/**
	 * This method posts {@link #runnable}
	 * to the handler so that it executes
	 * after the delay calculated during the last
	 * failed attempt elapses. After posting
	 * the runnable, this method increments the next
	 * retry delay according to whether {@link #backoffInterval}
	 * is {@link #BACKOFF_INTERVAL_EXPONENTIAL} or a non-negative
	 * integer.
	 */
	public void postAfterFail() {
		// The runnable is posted with the current delay before the delay grows: with initialDelay
		// 1000, maxDelay 5000 and exponential backoff, successive posts wait 1000, 2000, 4000,
		// then 5000 on every later failure.
		handler.postDelayed(runnable, nextDelay);
		if(nextDelay < maxDelay) {
			// With a step of 500 starting from 1000 and a max of 2200, posts wait 1000, 1500,
			// 2000, then 2200 once the sum passes the cap.
			if(backoffInterval >= 0) {
				nextDelay += backoffInterval;
			}
			else if(backoffInterval == BACKOFF_INTERVAL_EXPONENTIAL) {
				nextDelay += nextDelay;
			}

			if(nextDelay > maxDelay) {
				// If after adding, we've gone over the max, set it to the max
				nextDelay = maxDelay;
			}
		}
	}
}
