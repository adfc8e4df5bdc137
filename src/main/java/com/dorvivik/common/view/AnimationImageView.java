/*
 * An ImageView that starts or stops an AnimationDrawable, taken from its drawable or else its
 * background, as it is shown or hidden. showAnimation sets visibility at once, but the animation
 * change runs via run(), posted to the main looper, and only after the first onDraw has set drawn.
 */
package com.dorvivik.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimationImageView extends ImageView implements Runnable {
	private boolean show = true;
	private boolean drawn;
	private Handler handler;

	public AnimationImageView(Context context) {
		super(context);
		init();
	}

	public AnimationImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public AnimationImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	private void init() {
		// Seeding from the inflated visibility means a call repeating that state posts nothing.
		show = getVisibility() == VISIBLE;

		if (!isInEditMode()) {
			handler = new Handler(Looper.getMainLooper());
		}
	}

	public void showAnimation(boolean show) {
		super.setVisibility(show ? VISIBLE : GONE);

		// Before the first draw no post happens; the post from onDraw then applies the latest show
		// value.
		if (this.show != show) {
			this.show = show;
			synchronized (this) {
				if (drawn) {
					handler.post(this);
				}
			}
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Checked again under the lock so the first draw posts exactly once; edit mode has no
		// handler.
		if (!drawn && !isInEditMode()) {
			synchronized (this) {
				if (!drawn) {
					drawn = true;
					handler.post(this);
				}
			}
		}
	}

	@Override public void run() {
		showAnimationInternal(this, show, drawn);
	}

	public static void showAnimation(ImageView loadingView, boolean show) {
		if (loadingView instanceof AnimationImageView) {
			((AnimationImageView) loadingView).showAnimation(show);
		} else {
			loadingView.setVisibility(show ? VISIBLE : GONE);
			// Plain ImageViews have no drawn state, so the animation updates immediately.
			showAnimationInternal(loadingView, show, true);
		}
	}

	private static void showAnimationInternal(final ImageView loadingView, final boolean show, boolean updateAnimation) {
		if (updateAnimation) {
			Drawable loadingImage = loadingView.getDrawable();
			if (loadingImage == null) {
				loadingImage = loadingView.getBackground();
			}

			if (loadingImage != null && loadingImage instanceof AnimationDrawable) {
				if (show) {
					((AnimationDrawable) loadingImage).start();
				} else {
					((AnimationDrawable) loadingImage).stop();
				}
			}
		}
	}
}
