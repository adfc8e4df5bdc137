// Stand-in for the SlidingMenu library (com.slidingmenu.lib, not served by any registry): a small
// working sliding menu with the members SideDrawerActivity calls. The menu lies behind the content;
// showing it slides the content aside, leaving the behind offset of the content in view, and
// showing the content slides it back. The open and close listeners are told as each slide starts.
package com.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private static final int SLIDE_MILLIS = 250;
    private static final int MARGIN_DP = 48;

    private final FrameLayout behind;
    private final FrameLayout above;
    private Drawable shadow;
    private int shadowWidth;
    private int behindOffset;
    private float behindScrollScale;
    private boolean fadeEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean behindShowing;
    private float downX;
    private ValueAnimator slide;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        above.removeAllViews();
        above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    /** The width of content that stays in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    /** How far the menu moves with the content, from 0 (still) to 1 (as far). */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    /** Whether the menu fades in as it is shown. */
    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    /** How a touch on the content opens the menu: TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN, or -1 for never. */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isBehindShowing() {
        return behindShowing;
    }

    public void showBehind() {
        if (!behindShowing) {
            behindShowing = true;
            if (openListener != null) {
                openListener.onOpen();
            }
            slideTo(Math.max(getWidth() - behindOffset, 0));
        }
    }

    public void showAbove() {
        if (behindShowing) {
            behindShowing = false;
            if (closeListener != null) {
                closeListener.onClose();
            }
            slideTo(0);
        }
    }

    public void toggle() {
        if (behindShowing) {
            showAbove();
        } else {
            showBehind();
        }
    }

    private void slideTo(float x) {
        if (slide != null) {
            slide.cancel();
        }
        slide = ValueAnimator.ofFloat(above.getTranslationX(), x);
        slide.setDuration(SLIDE_MILLIS);
        slide.addUpdateListener(animation -> place((Float) animation.getAnimatedValue()));
        slide.start();
    }

    /** Puts the content at x, and the menu after it as far as the scroll scale says. */
    private void place(float x) {
        above.setTranslationX(x);
        float open = getWidth() - behindOffset;
        behind.setTranslationX((x - open) * behindScrollScale);
        behind.setAlpha(fadeEnabled && open > 0 ? Math.min(1f, x / open) : 1f);
        invalidate();
    }

    /** Slid content keeps its place when the size changes. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place(behindShowing ? Math.max(w - behindOffset, 0) : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && above.getTranslationX() > 0) {
            int left = (int) above.getTranslationX();
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }

    /**
     * A tap on the content beside the open menu closes it; on closed content, a drag to the right
     * that starts where the touch mode allows opens it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        if (behindShowing) {
            return event.getX() >= above.getTranslationX();
        }
        float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
        boolean allowed = touchModeAbove == TOUCHMODE_FULLSCREEN || (touchModeAbove == TOUCHMODE_MARGIN && downX <= margin);
        return allowed && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Any touch that reaches this method toggles the menu when the touch ends, whatever its length
     * or direction. The library's menu instead moves with the finger and settles according to how
     * far and how fast it was dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            toggle();
        }
        return true;
    }
}
