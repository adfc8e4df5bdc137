package com.dorvivik.common.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvivik.gamefront.walkthroughs.AppHost;
import com.dorvivik.gamefront.walkthroughs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;
    private LinearLayout screen;

    @Before
    public void showAnEmptyScreen() throws Exception {
        AppHost.setUpDevice();
        activity = AppHost.show(Robolectric.buildActivity(Activity.class)).get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    @Test
    public void aNotificationSlidesInAndIsDismissed() throws Exception {
        NotificationView notifications = new NotificationView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.notificationPadding, "6dp")
                .addAttribute(R.attr.closeIcon, "@drawable/ic_delete").build());
        screen.addView(notifications);
        AtomicBoolean dismissed = new AtomicBoolean();
        notifications.postNotification(true, "Added to My Page", R.drawable.ic_action_download, () -> dismissed.set(true));
        AppHost.runUntil("the notification shows", () -> notifications.getNotificationCount() == 1);

        notifications.dismissNotification(0);
        AppHost.runUntil("the notification is dismissed", dismissed::get);
        assertEquals(0, notifications.getNotificationCount());
    }

    @Test
    public void aShrinkingEditTextKeepsItsLayoutSizeAsTheMaximumAndShrinksLongTextToFit() throws Exception {
        ShrinkingEditText edit = new ShrinkingEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "24sp").addAttribute(android.R.attr.text, "Halo").build());
        float layoutSize = 24 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(layoutSize, edit.getPaint().getTextSize(), 0.01f);

        // The host measures text one pixel a character, whatever its size: too long for 20 px, it shrinks to the minimum.
        edit.setPadding(0, 0, 0, 0);
        edit.setMinTextSize(12);
        screen.addView(edit, new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT));
        edit.setText("The Longest Walkthrough Title");
        AppHost.runUntil("the text shrinks", () -> edit.getWidth() == 20 && edit.getPaint().getTextSize() == 12);
        edit.setText("Halo");
        assertEquals(layoutSize, edit.getPaint().getTextSize(), 0.01f);
    }

    @Test
    public void aDownloadedImageViewShowsTheImageAtItsUrl() throws Exception {
        DownloadedImageView image = new DownloadedImageView(activity);
        screen.addView(image);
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
        AppHost.runUntil("the animation runs", animation::isRunning);

        loading.showAnimation(false);
        AppHost.runUntil("the animation stops", () -> !animation.isRunning());
        assertEquals(View.GONE, loading.getVisibility());
        loading.showAnimation(true);
        AppHost.runUntil("the animation runs again", animation::isRunning);
        assertEquals(View.VISIBLE, loading.getVisibility());
    }
}
