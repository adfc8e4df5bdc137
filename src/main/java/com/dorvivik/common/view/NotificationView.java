package com.dorvivik.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivik.common.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

/**
 * An Android TextView that also displays a stack of notifications.
 * Notifications are rendered as views within a vertical
 * <code>LinearLayout</code> that is internal to this
 * <code>NotificationView</code>; that layout is measured, laid out and
 * drawn over this view, and this view takes its size.
 * <p/>
 * New notifications are added at the top. When a close icon is set, each
 * notification shows it and is removed when it is tapped, resizing the
 * hosting <code>NotificationView</code>.
 * <p/>
 * This <code>NotificationView</code> accepts any of the XML attributes
 * defined by Android's <code>TextView</code>, and also the following:
 * <dl>
 * <dt><code>notificationPadding</code>
 * <dd>Sets the default padding within each notification
 * <dt><code>notificationPaddingTop|Right|Bottom|Left</code>
 * <dd>Sets the padding on one side within each notification, overriding
 * <code>notificationPadding</code>
 * <dt><code>notificationSpacing</code>
 * <dd>Sets the space between a notification's icon, its text and its
 * close icon
 * <dt><code>notificationCloseIcon</code>
 * <dd>Sets the icon that should be displayed for the notification close
 * button; without it notifications have no close button
 * <dt><code>backgroundOffsetY</code>
 * <dd>Sets the vertical offset in pixels at which the text and background
 * are drawn; it is also subtracted from the bottom padding
 * </dl>
 */
public class NotificationView extends TextView implements View.OnClickListener {
    /**
     * Defines a callback interface that may be registered with a notification
     * item's arguments when calling <code>postNotification</code>.
     */
    public static interface OnDismissListener {
        /**
         * Called when a notification has been removed, either by the user
         * or by calling <code>dismissNotification</code>.
         */
        void onNotificationDismissed();
    }

    /**
     * Holds one frame per notification, newest at index 0. It is never added as a child of this
     * view, so the overrides below measure, lay out, draw and forward events, focus and
     * invalidation to it by hand.
     */
    private LinearLayout group;
    /**
     * Frames fading out, still in group until their collapse ends.
     */
    private final ArrayList<View> dismissing = new ArrayList<View>();
    private Drawable closeIcon;
    /**
     * Pixel offset applied in draw() to the TextView's text and background. init() also subtracts
     * it from the bottom padding.
     */
    private int backgroundOffsetY;
    private int notificationPaddingLeft;
    private int notificationPaddingTop;
    private int notificationPaddingRight;
    private int notificationPaddingBottom;
    private int notificationSpacing;

    public NotificationView(Context context) {
        super(context);
        init(null, 0);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NotificationView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * With null attrs, every padding, the spacing and the offset stay 0 and there is no close
     * icon, so notifications get no close button.
     */
    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NotificationView, defStyle, 0);

            // The int casts truncate every dimension to whole pixels.
            backgroundOffsetY = (int)a.getDimension(R.styleable.NotificationView_backgroundOffsetY, 0);
            // note: notificationPadding attribute acts as a default for Top|Right|Bottom|Left
            float padding = a.getDimension(R.styleable.NotificationView_notificationPadding, 0);
            // Each side falls back to the shared padding read above when its own attribute is
            // absent.
            notificationPaddingLeft = (int)a.getDimension(R.styleable.NotificationView_notificationPaddingLeft, padding);
            notificationPaddingTop = (int)a.getDimension(R.styleable.NotificationView_notificationPaddingTop, padding);
            notificationPaddingRight = (int)a.getDimension(R.styleable.NotificationView_notificationPaddingRight, padding);
            notificationPaddingBottom = (int)a.getDimension(R.styleable.NotificationView_notificationPaddingBottom, padding);
            notificationSpacing = (int)a.getDimension(R.styleable.NotificationView_notificationSpacing, 0);
            closeIcon = a.getDrawable(R.styleable.NotificationView_notificationCloseIcon);

            // Only for the layout editor with no attributes set. Sample values are scaled by
            // density: at density 1.5 the padding and spacing become 6 px and the offset becomes
            // -18 px.
            if (isInEditMode() && a.getIndexCount() == 0) {
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                notificationPaddingLeft = notificationPaddingTop = notificationPaddingRight = notificationPaddingBottom = (int)(4 * metrics.density);
                notificationSpacing = (int)(4 * metrics.density);
                closeIcon = resources.getDrawable(R.drawable.ic_delete);
                backgroundOffsetY = (int)(-12 * metrics.density);
            }

            a.recycle();
        }

        // Replaces any text the TextView constructor applied from XML attributes.
        setText("");

        group = new LinearLayout(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group.setLayoutParams(layoutParams);
        group.setOrientation(LinearLayout.VERTICAL);
        // Must run after group exists, so that the overridden setPadding copies this view's
        // padding into group. A bottom padding of 8 px with an offset of -24 px becomes 32 px.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() - backgroundOffsetY);

        // set up preview in edit IDE
        if (isInEditMode()) {
            group.addView(createNotification("A test notification", getResources().getDrawable(R.drawable.ic_action_download)));
        }
    }

    /**
     * Sets padding within each notification.
     *
     * @param left   Left padding, specified in pixels.
     * @param top    Top padding, specified in pixels.
     * @param right  Right padding, specified in pixels.
     * @param bottom Bottom padding, specified in pixels.
     */
    public void setNotificationPadding(int left, int top, int right, int bottom) {
        // Applies only to notifications created afterwards; existing ones keep the values they
        // were built with.
        notificationPaddingLeft = left;
        notificationPaddingTop = top;
        notificationPaddingRight = right;
        notificationPaddingBottom = bottom;
    }

    /**
     * Sets the spacing between notification text and the icons.
     *
     * @param pixels Specified in pixels.
     */
    public void setNotificationItemSpacing(int pixels) {
        // Like the padding, this affects only notifications created afterwards.
        notificationSpacing = pixels;
    }

    /**
     * Sets icon that close buttons should display using an Android
     * Resource ID.
     *
     * @param drawableRes Resource ID of icon to display in notifications
     *                    that are closable.
     */
    public void setNotificationCloseIcon(int drawableRes) {
        // Notifications already shown keep the close icon, or lack of one, they were built with.
        closeIcon = getResources().getDrawable(drawableRes);
    }

    /**
     * Sets icon that close buttons should display using a Drawable
     * instance.
     *
     * @param drawable The icon to display in notifications that are
     *                 closable.
     */
    public void setNotificationCloseIcon(Drawable drawable) {
        closeIcon = drawable;
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate   If <code>true</code> the notification slides down when added,
     *                  otherwise it is added instantly.
     * @param textResId Resource ID of text for notification.
     */
    public void postNotification(boolean animate, int textResId) {
        postNotification(animate, textResId, null, null);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate   If <code>true</code> the notification slides down when added,
     *                  otherwise it is added instantly.
     * @param textResId Resource ID of text for notification.
     * @param listener  Callback to evoke when notification is dismissed.
     */
    public void postNotification(boolean animate, int textResId, OnDismissListener listener) {
        postNotification(animate, textResId, null, listener);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate  If <code>true</code> the notification slides down when added,
     *                 otherwise it is added instantly.
     * @param text     Text for notification.
     */
    public void postNotification(boolean animate, final String text) {
        postNotification(animate, text, null, null);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate  If <code>true</code> the notification slides down when added,
     *                 otherwise it is added instantly.
     * @param text     Text for notification.
     * @param listener Callback that should be invoked when notification dismissed.
     */
    public void postNotification(boolean animate, final String text, OnDismissListener listener) {
        postNotification(animate, text, null, listener);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate   If <code>true</code> the notification slides down when added,
     *                  otherwise it is added instantly.
     * @param textResId Resource ID of text for notification.
     * @param iconResId Resource ID of icon for notification.
     */
    public void postNotification(boolean animate, int textResId, int iconResId) {
        postNotification(animate, textResId, iconResId, null);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate   If <code>true</code> the notification slides down when added,
     *                  otherwise it is added instantly.
     * @param textResId Resource ID of text for notification.
     * @param iconResId Resource ID of icon for notification.
     * @param listener  Callback to evoke when notification is dismissed.
     */
    public void postNotification(boolean animate, int textResId, int iconResId, OnDismissListener listener) {
        // Resources are resolved on the calling thread before anything is posted, so an unknown ID
        // throws here rather than later.
        postNotification(animate, getResources().getString(textResId), getResources().getDrawable(iconResId), listener);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate   If <code>true</code> the notification slides down when added,
     *                  otherwise it is added instantly.
     * @param text      Text for notification.
     * @param iconResId Resource ID of icon for notification.
     */
    public void postNotification(boolean animate, final String text, int iconResId) {
        postNotification(animate, text, iconResId, null);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate   If <code>true</code> the notification slides down when added,
     *                  otherwise it is added instantly.
     * @param text      Text for notification.
     * @param iconResId Resource ID of icon for notification.
     * @param listener  Callback to evoke when notification is dismissed.
     */
    public void postNotification(boolean animate, final String text, int iconResId, OnDismissListener listener) {
        postNotification(animate, text, getResources().getDrawable(iconResId), listener);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate  If <code>true</code> the notification slides down when added,
     *                 otherwise it is added instantly.
     * @param textRes  Resource ID of text for notification.
     * @param icon     Icon for notification.
     */
    public void postNotification(boolean animate, int textRes, Drawable icon) {
        postNotification(animate, textRes, icon, null);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate  If <code>true</code> the notification slides down when added,
     *                 otherwise it is added instantly.
     * @param textRes  Resource ID of text for notification.
     * @param icon     Icon for notification.
     * @param listener Callback for when notification dismissed.
     */
    public void postNotification(boolean animate, int textRes, Drawable icon, OnDismissListener listener) {
        postNotification(animate, getResources().getString(textRes), icon, listener);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate  If <code>true</code> the notification slides down when added,
     *                 otherwise it is added instantly.
     * @param text     Text for notification.
     * @param icon     Icon for notification.
     */
    public void postNotification(boolean animate, final String text, final Drawable icon) {
        postNotification(animate, text, icon, null);
    }

    /**
     * Adds a notification to this view that will be removed when closed.
     *
     * @param animate  If <code>true</code> the notification slides down when added,
     *                 otherwise it is added instantly.
     * @param text     Text for notification.
     * @param icon     Icon for notification.
     * @param listener Callback for when notification dismissed.
     */
    public void postNotification(final boolean animate, final String text, final Drawable icon, final OnDismissListener listener) {
        // Runs later on the UI thread through the message queue, so group normally has its
        // laid-out width by the time the frame is measured against it.
        post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup frame = createNotification(text, icon);
                frame.setTag(listener);
                // This is the width inside group's padding, which is the width the frame gets as a
                // child of group.
                int width = group.getWidth() - group.getPaddingLeft() - group.getPaddingRight();
                // An AT_MOST bound of Integer.MAX_VALUE lets the content take its natural height.
                // That height is the slide-in's end value.
                frame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                final int height = frame.getMeasuredHeight();
                // Gives the frame its size before it is added, so group can place it at once when
                // not animating.
                frame.layout(0, 0, width, height);
                requestLayout();
                ValueAnimator animator = null;
                if (animate) {
                    // For the slide-in, the frame starts at height 0 while the content is pinned
                    // to the full height, so its text does not rewrap as the frame grows.
                    ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                    layoutParams.height = 0;
                    frame.setLayoutParams(layoutParams);
                    final View content = frame.getChildAt(0);
                    layoutParams = content.getLayoutParams();
                    layoutParams.height = height;
                    content.setLayoutParams(layoutParams);
                    animator = ValueAnimator.ofInt(0, height);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int value = (Integer) animator.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                            layoutParams.height = value;
                            frame.setLayoutParams(layoutParams);
                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)content.getLayoutParams();
                            // Shifts the content up by the part not yet revealed, so it slides
                            // down instead of being uncovered from the top. With height 60, value
                            // 15 gives a margin of -45 and shows the bottom 15 px of the content.
                            marginLayoutParams.topMargin = value - height;
                            content.setLayoutParams(marginLayoutParams);
                            requestLayout();
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Returns the content to WRAP_CONTENT once it is fully shown. The
                            // frame keeps the fixed height set by the last update.
                            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            content.setLayoutParams(layoutParams);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    // The slide-in lasts 1000 ms. A dismissal on HONEYCOMB and later also totals
                    // 1000 ms: a 400 ms fade plus a 600 ms collapse.
                    animator.setDuration(1000);
                }
                // Index 0 puts the newest notification at the top. It is added before the animator
                // starts, so the first update already acts on an attached frame.
                group.addView(frame, 0);
                if (animator != null) {
                    animator.start();
                }
            }
        });
    }

    /**
     * group is null until init() creates it, so padding set earlier is only mirrored when init()
     * calls this again.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // keep the notification group's padding in step with this view's
        if (group != null) {
            group.setPadding(left, top, right, bottom);
        }
        super.setPadding(left, top, right, bottom);
    }

    /**
     * Forwarded because group has no parent that would pass invalidation on to it.
     */
    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        group.invalidate();
    }

    @Override
    public void forceLayout() {
        super.forceLayout();
        group.forceLayout();
    }

    /**
     * Every key event goes to group and its result is returned as is; TextView's own key handling
     * is skipped.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return group.dispatchKeyEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs go straight to group, so this view's size is the notifications' size
        // plus padding; its own text does not count.
        group.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(group.getMeasuredWidth(), group.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // send touches down to the LinearLayout containing the
        // notifications so that notification close icons can
        // process touches
        group.dispatchTouchEvent(event);
        // Returning true consumes every gesture, even where no notification lies, so views behind
        // this one never receive touches.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // forward to the notification group
        group.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On a size or position change, and whenever a notification added, removed or animated
        // asked group for a new layout, even when this view keeps its size.
        if (changed || group.isLayoutRequested()) {
            // lay the notification group out over the whole view
            group.layout(0, 0, right - left, bottom - top);
        }
    }

    /**
     * Builds frame → content → [icon] text [close icon]. onClick depends on the close icon's
     * grandparent being the frame. The slide-in depends on the content being the frame's child at
     * index 0.
     */
    private ViewGroup createNotification(String text, Drawable iconDrawable) {
        LinearLayout.LayoutParams linearLayoutParams;
        LinearLayout group = new LinearLayout(getContext());
        group.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group.setLayoutParams(layoutParams);
        group.setPadding(notificationPaddingLeft, notificationPaddingTop, notificationPaddingRight, notificationPaddingBottom);

        if (iconDrawable != null) {
            ImageView icon = new ImageView(getContext());
            // Sized from the drawable's minimum size. A drawable with no intrinsic size yields 0
            // and takes no space.
            linearLayoutParams =
                    new LinearLayout.LayoutParams(
                            iconDrawable.getMinimumWidth(),
                            iconDrawable.getMinimumHeight(),
                            0);
            linearLayoutParams.setMargins(0, 0, notificationSpacing, 0);
            linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(linearLayoutParams);
            icon.setImageDrawable(iconDrawable);
            group.addView(icon);
        }

        TextView textView = new TextView(getContext());
        // Zero width with a weight fills the width left over by the icons. It is the only weighted
        // child, so any positive weight behaves the same.
        linearLayoutParams =
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        100);
        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(linearLayoutParams);
        // Text styling is copied from this view at creation and is not updated later.
        textView.setTextColor(getTextColors());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        textView.setTextScaleX(getTextScaleX());
        textView.setTypeface(getTypeface());
        textView.setText(text);
        group.addView(textView);

        if (closeIcon != null) {
            ImageView icon = new ImageView(getContext());

            linearLayoutParams =
                    new LinearLayout.LayoutParams(
                            closeIcon.getMinimumWidth(),
                            closeIcon.getMinimumHeight(),
                            0);
            linearLayoutParams.setMargins(notificationSpacing, 0, 0, 0);
            linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            icon.setLayoutParams(linearLayoutParams);
            icon.setImageDrawable(closeIcon);
            group.addView(icon);
            // Returning true keeps the whole gesture on this icon so the UP arrives here. A click
            // needs both the DOWN and the UP inside the icon's bounds.
            icon.setOnTouchListener(new View.OnTouchListener() {
                // only a press that both starts and ends on the close icon counts as a click
                boolean pressedOver;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pressedOver = isOver(v, (int) event.getX(), (int) event.getY());
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (pressedOver && isOver(v, (int) event.getX(), (int) event.getY())) {
                            onClick(v);
                        }
                        pressedOver = false;
                    }
                    return true;
                }

                private boolean isOver(View v, int x, int y) {
                    // Event coordinates are local to v, so the bounds run from 0 to its width and
                    // height.
                    return x >= 0 && x < v.getRight() - v.getLeft() &&
                            y >= 0 && y < v.getBottom() - v.getTop();
                }
            });
        }

        // Wrapper whose height is animated. LinearLayout clips its children by default, so content
        // pushed outside it during a slide stays hidden.
        LinearLayout frame = new LinearLayout(getContext());
        frame.addView(group);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return frame;
    }

    @Override
    public void draw(Canvas canvas) {
        // draw the text and background shifted by backgroundOffsetY, then the notifications on top
        canvas.translate(0, backgroundOffsetY);
        super.draw(canvas);
        // Undoes the offset so the notifications are drawn unshifted.
        canvas.translate(0, -backgroundOffsetY);
        group.draw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        group.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onClick(View v) {
        // the close icon sits in the notification content, which sits in the notification frame
        removeNotification((View) v.getParent().getParent());
    }

    /**
     * Removes the notification at the indicated index within those
     * only currently displayed.
     *
     * @param index Index of the notification to dismiss, from
     *              <code>0</code>, counting only those not already being
     *              dismissed.
     */
    public void dismissNotification(int index) {
        // Frames already fading out are skipped. An index out of range leaves frame null, and
        // removeNotification then does nothing.
        View frame = null;
        for (int i = 0; frame == null && i < group.getChildCount(); i++) {
            if (!dismissing.contains(group.getChildAt(i)) && index-- == 0) {
                frame = group.getChildAt(i);
            }
        }
        removeNotification(frame);
    }

    /**
     * The frame stays in group until the collapse ends, so getNotificationCount still counts it
     * while it fades. The listener runs only after the frame is removed.
     */
    private void removeNotification(final View frame) {
        // A frame already fading out is not dismissed again.
        if (frame != null && !dismissing.contains(frame)) {
            dismissing.add(frame);
            // Collapses from the current height; a frame not yet laid out has height 0.
            final ValueAnimator collapseAnimator = ValueAnimator.ofInt(frame.getHeight(), 0);
            collapseAnimator.setDuration(600);
            collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                    layoutParams.height = (Integer) animator.getAnimatedValue();
                    frame.setLayoutParams(layoutParams);
                    requestLayout();
                }
            });
            collapseAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    group.removeView(frame);
                    dismissing.remove(frame);
                    OnDismissListener listener = (OnDismissListener) frame.getTag();
                    if (listener != null) {
                        listener.onNotificationDismissed();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            // View.setAlpha exists only from HONEYCOMB. Older versions hide the frame at once and
            // only collapse it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1, 0);
                alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // Keeps the alpha from going below 0.
                        frame.setAlpha(Math.max((Float) animator.getAnimatedValue(), 0));
                        postInvalidate();
                    }
                });
                alphaAnimator.setDuration(400);
                AnimatorSet animatorSet = new AnimatorSet();
                // Fades first, then collapses, so the frame is invisible before its space closes.
                animatorSet.playSequentially(alphaAnimator, collapseAnimator);
                animatorSet.start();
            } else {
                frame.setVisibility(INVISIBLE);
                collapseAnimator.start();
            }
        }
    }

    /**
     * Includes notifications still animating out.
     */
    public int getNotificationCount() {
        return group.getChildCount();
    }
}
