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
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        AppHost.runUntil("the last page shows", () -> pager.getCurrentItem() == 3);

        // Past the last page comes the first
        pager.setCurrentItem(4, false);
        AppHost.runUntil("the pager wraps to the first page", () -> pager.getCurrentItem() == 1);
        // and before the first, the last
        pager.setCurrentItem(0, false);
        AppHost.runUntil("the pager wraps to the last page", () -> pager.getCurrentItem() == 3);
    }
}
