/*
 * Robolectric test of InfinitePagerAdapter with InfiniteViewPager, which together wrap the pager
 * around past both ends. An anonymous adapter over 3 pages builds TextViews labelled with each
 * page's index. shown finds the page on screen by matching a child's left edge to the pager's
 * scroll offset.
 */
package com.dorvivik.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorvivik.gamefront.walkthroughs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InfinitePagerAdapterTest {

    @Test
    public void thePagerWrapsAroundBothEnds() throws Exception {
        AppHost.setUpDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfiniteViewPager pager = new InfiniteViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        pager.setAdapter(new InfinitePagerAdapter(pager, 3) {
            @Override
            public View instantiateItem(int position) {
                TextView page = new TextView(activity);
                page.setText("page " + position);
                return page;
            }
        });
        // Three pages report a count of 5, one extra position at each end, so positions 1 to 3
        // show pages 0 to 2.
        assertEquals(5, pager.getAdapter().getCount());
        // The pager starts on position 1, which shows page 0.
        AppHost.runUntil("the first page shows", () -> pager.getCurrentItem() == 1 && "page 0".equals(shown(pager)));

        // Before the first page comes the last
        pager.setCurrentItem(0, true);
        // Position 0 stands for page 2, so landing there moves the pager to position 3.
        AppHost.runUntil("the pager wraps to the last page", () -> pager.getCurrentItem() == 3 && "page 2".equals(shown(pager)));
        // and past the last, the first
        pager.setCurrentItem(4, false);
        // Position 4 stands for page 0 and moves the pager to position 1.
        AppHost.runUntil("the pager wraps to the first page", () -> pager.getCurrentItem() == 1);

        // A change of data that moves no page leaves the pager where it is.
        pager.setCurrentItem(2, false);
        pager.getAdapter().notifyDataSetChanged();
        // The 100 ms wait lets any repositioning run before the checks.
        AppHost.runFor(Duration.ofMillis(100));
        assertEquals(2, pager.getCurrentItem());
        // Position 2 shows page 1, its position minus one.
        assertEquals("page 1", shown(pager));
    }

    /** The text of the page that the pager shows. */
    private static String shown(InfiniteViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the scroll offset. If no
            // child lines up, as in the middle of a scroll, the method returns null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return ((TextView) pager.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }
}
