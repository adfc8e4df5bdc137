/*
 * Exercises the shared custom views one at a time under Robolectric. Before each test, a fresh
 * vertical LinearLayout becomes the content of a shown activity, and the test places its view into
 * it. Each test drives the view through its public methods, then advances the main looper with
 * AppHost.runUntil so that animations, layout passes and downloads finish before the assertions
 * run. NotificationView's inner container is read by reflection through group(), and
 * TouchEventViewPager receives synthetic touch events through touch().
 */
package com.dorvivik.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvivik.gamefront.walkthroughs.AppHost;
import com.dorvivik.gamefront.walkthroughs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;
    private LinearLayout screen;

    /**
     * Runs before every test, so each one starts with StubServer running, paused frames, the media
     * info set up and an empty screen; views added by one test never carry over to the next.
     */
    @Before
    public void showAnEmptyScreen() throws Exception {
        AppHost.setUpDevice();
        // show() resumes the activity and marks its window visible, so layout and drawing run; the
        // positions and sizes the tests assert on depend on that.
        activity = AppHost.show(Robolectric.buildActivity(Activity.class)).get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    @Test
    public void aNotificationSlidesInAndIsDismissed() throws Exception {
        // The attributes are built in code instead of coming from layout XML, so the constructor's
        // attribute handling is tested without a layout file.
        NotificationView notifications = new NotificationView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.notificationPadding, "6dp")
                .addAttribute(R.attr.notificationCloseIcon, "@drawable/ic_delete").build());
        screen.addView(notifications);
        AtomicBoolean dismissed = new AtomicBoolean();
        // The last argument is the dismissal callback; it sets the flag that the second wait
        // checks.
        notifications.postNotification(true, "Added to My Page", R.drawable.ic_action_download, () -> dismissed.set(true));
        // The count is polled while the looper advances, not checked at once, so the notification
        // has time to be added.
        AppHost.runUntil("the notification shows", () -> notifications.getNotificationCount() == 1);

        notifications.dismissNotification(0);
        // The count is checked only after the callback has fired, so the assertion sees the state
        // once dismissal has finished.
        AppHost.runUntil("the notification is dismissed", dismissed::get);
        assertEquals(0, notifications.getNotificationCount());
    }

    @Test
    public void notificationsStackInAViewOfFixedHeightAndEachDismissalTakesTheNextOneShown() throws Exception {
        NotificationView notifications = new NotificationView(activity);
        // A fixed height of 300 px gives the stacked notifications a bounded area.
        screen.addView(notifications, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        // Records the dismissal callbacks in the order they run, so the final assertion checks
        // their order as well as which ones ran.
        List<String> dismissed = new CopyOnWriteArrayList<String>();
        notifications.postNotification(false, "Older", () -> dismissed.add("Older"));
        AppHost.runUntil("the first notification shows", () -> notifications.getNotificationCount() == 1);
        notifications.postNotification(false, "Newer", () -> dismissed.add("Newer"));
        AppHost.runUntil("the second notification shows", () -> notifications.getNotificationCount() == 2);
        // The test expects the newest notification at child index 0, placed at y 0, and the older
        // one starting exactly where the newer one ends.
        View newer = group(notifications).getChildAt(0), older = group(notifications).getChildAt(1);
        assertEquals(0, newer.getTop());
        assertEquals(newer.getBottom(), older.getTop());

        // Index 0 is dismissed twice. The expected callback order is Newer then Older, so after
        // the first call Older must be the one at index 0.
        notifications.dismissNotification(0);
        notifications.dismissNotification(0);
        AppHost.runUntil("both notifications are dismissed", () -> notifications.getNotificationCount() == 0);
        assertEquals(Arrays.asList("Newer", "Older"), dismissed);
    }

    /**
     * Reads NotificationView's private field named group by reflection, so renaming that field
     * breaks these tests when they run, not when they compile.
     */
    private static ViewGroup group(NotificationView notifications) {
        return ReflectionHelpers.getField(notifications, "group");
    }

    @Test
    public void aShrinkingEditTextKeepsItsLayoutSizeAsTheMaximumAndShrinksLongTextToFit() throws Exception {
        ShrinkingEditText edit = new ShrinkingEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "24sp").addAttribute(android.R.attr.text, "Halo").build());
        // 24sp converted to pixels; sp scales by scaledDensity, so with a scaledDensity of 1.5
        // this would be 36 px.
        float layoutSize = 24 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(layoutSize, edit.getPaint().getTextSize(), 0.01f);

        // The host measures text one pixel a character, whatever its size: too long for 20 px, it shrinks to the minimum.
        edit.setPadding(0, 0, 0, 0);
        // 12 is the floor the text may shrink to; the wait below expects exactly this size.
        edit.setMinTextSize(12);
        screen.addView(edit, new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The text has 29 characters, so at one pixel a character it needs 29 px at any size, more
        // than the 20 px available; only the minimum can be expected.
        edit.setText("The Longest Walkthrough Title");
        // Both parts are needed because the width is set only by layout, and the shrink follows
        // that layout.
        AppHost.runUntil("the text shrinks", () -> edit.getWidth() == 20 && edit.getPaint().getTextSize() == 12);
        edit.setText("Halo");
        // Short text goes back to the size from the attributes, so the maximum is kept and not
        // replaced by the shrunk size.
        assertEquals(layoutSize, edit.getPaint().getTextSize(), 0.01f);

        // Drawing the shadow outline keeps the colors of each state.
        ColorStateList colors = new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {Color.GRAY, Color.BLACK});
        // The disabled state maps to gray and every other state to black; the empty state set
        // matches everything, so it has to come last.
        edit.setTextColor(colors);
        edit.setShadowLayer(1, 0, 0, Color.WHITE);
        // Drawing with a shadow layer runs the outline path. assertSame then requires the very
        // same ColorStateList instance afterwards, not an equal one.
        edit.draw(new Canvas(Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888)));
        assertSame(colors, edit.getTextColors());
    }

    @Test
    public void aTouchEventViewPagerDecidesEachGestureAfresh() throws Exception {
        List<Integer> pageEvents = new CopyOnWriteArrayList<Integer>();
        View page = new View(activity);
        // List.add always returns true here, so the listener marks every event it receives as
        // consumed.
        page.setOnTouchListener((v, event) -> pageEvents.add(event.getActionMasked()));
        TouchEventViewPager pager = new TouchEventViewPager(activity);
        pager.setMinDragRequired(true);
        // A one-page adapter that adds and returns the same view; getItemPosition returns 0 for
        // it, so the pager keeps that page when its data changes.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 1; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public int getItemPosition(Object object) { return object == page ? 0 : POSITION_NONE; }
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(page);
                return page;
            }
        });
        screen.addView(pager, new LinearLayout.LayoutParams(300, 300));
        AppHost.runUntil("the page shows", () -> pager.getCurrentPage() == page);

        // A sideways drag goes to the pager, until a parent cancels it.
        touch(pager, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pager, MotionEvent.ACTION_MOVE, 200, 100);
        // ACTION_CANCEL ends the gesture the way a parent taking it over would; the page must have
        // received none of these events.
        touch(pager, MotionEvent.ACTION_CANCEL, 200, 100);
        assertEquals(Arrays.asList(), pageEvents);
        // The next gesture, a drag downwards, goes to the page.
        touch(pager, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pager, MotionEvent.ACTION_MOVE, 100, 200);
        // Only DOWN and MOVE are expected: the new DOWN starts a fresh decision, and the vertical
        // move is left to the page.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), pageEvents);
    }

    private static void touch(View view, int action, float x, float y) {
        // Sent through dispatchTouchEvent, so the pager's intercept logic sees each event before
        // its child does; the down time is 0 and the event time is the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aDownloadedImageViewShowsTheImageAtItsUrl() throws Exception {
        DownloadedImageView image = new DownloadedImageView(activity);
        screen.addView(image);
        // The wait below needs both a BitmapDrawable and a bitmap height of 90 px, so a drawable
        // of another kind or size does not end it.
        image.download("http://video1.videoportal.example/dnet/media/boxart/101.png");
        AppHost.runUntil("the image shows", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 90);
    }

    @Test
    public void anAnimationImageViewAnimatesOnlyWhileShown() throws Exception {
        AnimationImageView loading = new AnimationImageView(activity);
        loading.setImageResource(R.drawable.video_loading);
        screen.addView(loading);
        AnimationDrawable animation = (AnimationDrawable) loading.getDrawable();
        // No call starts the animation; the test expects it to run once the view is attached and
        // shown.
        AppHost.runUntil("the animation runs", animation::isRunning);

        // With false the view must become GONE and the animation must stop; with true it must be
        // VISIBLE and the same drawable instance must run again.
        loading.showAnimation(false);
        AppHost.runUntil("the animation stops", () -> !animation.isRunning());
        assertEquals(View.GONE, loading.getVisibility());
        loading.showAnimation(true);
        AppHost.runUntil("the animation runs again", animation::isRunning);
        assertEquals(View.VISIBLE, loading.getVisibility());
    }
}
