package com.dorvivik.common.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorvivik.gamefront.walkthroughs.AppHost;
import com.dorvivik.gamefront.walkthroughs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ContentGalleryAdapterTest {

    static class Walkthrough implements GalleryContent {
        final String title;
        final int comments;

        Walkthrough(String title, int comments) {
            this.title = title;
            this.comments = comments;
        }

        public int getCommentCount() { return comments; }
        public String getTitle() { return title; }
        public String getDescription() { return "About " + title; }
        public String getThumbnailUrl(Context ctx, int requestMethod, int itemType) {
            return requestMethod == 0 ? "http://video1.videoportal.example/dnet/media/thumbs/5001.png" : null;
        }
    }

    @Test
    public void theGalleryBindsItsItemsInLargeThenDescriptionRows() throws Exception {
        AppHost.setUpDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        List<Walkthrough> clicked = new CopyOnWriteArrayList<Walkthrough>();
        ContentGalleryAdapter<Walkthrough> gallery = new ContentGalleryAdapter<Walkthrough>(activity, clicked::add,
                ContentGalleryAdapter.GalleryType.LARGE_LIST);
        gallery.updateWidth(activity.getResources().getDisplayMetrics().widthPixels);
        Walkthrough first = new Walkthrough("Part 1", 1500), second = new Walkthrough("Part 2", 0);
        gallery.setItems(Arrays.asList(first, second, new Walkthrough("Part 3", 7)));
        gallery.setDoneAddingItems();
        list.setAdapter(gallery);
        AppHost.runUntil("the rows show", () -> list.getChildCount() == 3);

        assertEquals(ContentGalleryAdapter.ITEM_TYPE_LARGE_THUMBNAIL, gallery.getItemViewType(0));
        assertEquals(Arrays.asList("Part 1", "1K"), AppHost.texts(list.getChildAt(0)));
        View secondRow = list.getChildAt(1);
        assertEquals("About Part 2", AppHost.texts(secondRow).get(1));
        assertEquals(View.GONE, secondRow.findViewById(R.id.comments).getVisibility());

        AppHost.runUntil("the thumbnail is in", () -> list.getChildAt(0).findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.button).getVisibility());

        ((ViewGroup) secondRow).getChildAt(0).performClick();
        assertSame(second, clicked.get(0));

        // One large cell, then rows of two small ones: once adding is done, the last row may be partial.
        assertEquals("[[Part 1], [Part 2, Part 3]]", largeThumbRows(list, 3).toString());
        assertEquals("[[Part 1], [Part 2, Part 3], [Part 4]]", largeThumbRows(list, 4).toString());
        assertEquals("[[Part 1], [Part 2, Part 3], [Part 4, Part 5]]", largeThumbRows(list, 5).toString());
    }

    /** The titles that each row of a LARGE_THUMBS gallery of the given number of items shows. */
    private static List<List<String>> largeThumbRows(ListView list, int items) {
        ContentGalleryAdapter<Walkthrough> gallery = new ContentGalleryAdapter<Walkthrough>(list.getContext(), null,
                ContentGalleryAdapter.GalleryType.LARGE_THUMBS);
        gallery.updateWidth(list.getResources().getDisplayMetrics().widthPixels);
        List<Walkthrough> walkthroughs = new ArrayList<Walkthrough>();
        for (int i = 1; i <= items; i++) {
            walkthroughs.add(new Walkthrough("Part " + i, 0));
        }
        gallery.setItems(walkthroughs);
        gallery.setDoneAddingItems();
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int row = 0; row < gallery.getCount(); row++) {
            rows.add(AppHost.texts(gallery.getView(row, null, list)).stream().filter(t -> !t.isEmpty())
                    .collect(Collectors.toList()));
        }
        return rows;
    }
}
