/*
 * Checks how ContentGalleryAdapter lays out GalleryContent items into ListView rows for its
 * gallery types. A gallery is sized with updateWidth, given items, and closed with
 * setDoneAddingItems, after which getCount gives rows rather than items and getView builds or
 * reuses a row of cells. The helpers build galleries of numbered Walkthroughs and read back each
 * row's titles, including partial rows and rows reused by convertView. A second test pins the
 * thumbnail height on a small screen.
 */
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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ContentGalleryAdapterTest {

    private static final ContentGalleryAdapter.GalleryType LARGE_THUMBS = ContentGalleryAdapter.GalleryType.LARGE_THUMBS;

    /**
     * A minimal content item. Only image index 0 has a thumbnail URL and every other index returns
     * null.
     */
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
        public String getThumbnailUrl(Context ctx, int imageIndex, int itemType) {
            return imageIndex == 0 ? "http://video1.videoportal.example/dnet/media/thumbs/5001.png" : null;
        }
    }

    @Test
    public void theGalleryBindsItsItemsInLargeThenDescriptionRows() throws Exception {
        AppHost.setUpDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        List<Walkthrough> clicked = new CopyOnWriteArrayList<Walkthrough>();
        // clicked::add is the click callback, so each tapped cell appends its item to clicked.
        ContentGalleryAdapter<Walkthrough> gallery = new ContentGalleryAdapter<Walkthrough>(activity, clicked::add,
                ContentGalleryAdapter.GalleryType.LARGE_LIST);
        // The width is set before the items so the cell sizes are known when rows are first built.
        gallery.updateWidth(activity.getResources().getDisplayMetrics().widthPixels);
        // The counts exercise the comment label: 1500 shows as "1K", and 0 hides the comments view
        // on the second row.
        Walkthrough first = new Walkthrough("Part 1", 1500), second = new Walkthrough("Part 2", 0);
        gallery.setItems(Arrays.asList(first, second, new Walkthrough("Part 3", 7)));
        gallery.setDoneAddingItems();
        list.setAdapter(gallery);
        // LARGE_LIST puts one item per row, so three items make three rows.
        AppHost.runUntil("the rows show", () -> list.getChildCount() == 3);

        assertEquals(ContentGalleryAdapter.ITEM_TYPE_LARGE_THUMBNAIL, gallery.getItemViewType(0));
        assertEquals(Arrays.asList("Part 1", "1K"), AppHost.texts(list.getChildAt(0)));
        View secondRow = list.getChildAt(1);
        // Text index 1 of a description row is the item's description, built here as "About " plus
        // the title.
        assertEquals("About Part 2", AppHost.texts(secondRow).get(1));
        assertEquals(View.GONE, secondRow.findViewById(R.id.comments).getVisibility());

        // The loading indicator turns GONE once the thumbnail has loaded, and the button is
        // visible at that point.
        AppHost.runUntil("the thumbnail is in", () -> list.getChildAt(0).findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.button).getVisibility());

        ((ViewGroup) secondRow).getChildAt(0).performClick();
        assertSame(second, clicked.get(0));

        // One large cell, then rows of two small ones: once adding is done, the last row may be partial.
        assertEquals("[[Part 1], [Part 2, Part 3]]", rows(list, LARGE_THUMBS, 3).toString());
        assertEquals("[[Part 1], [Part 2, Part 3], [Part 4]]", rows(list, LARGE_THUMBS, 4).toString());
        assertEquals("[[Part 1], [Part 2, Part 3], [Part 4, Part 5]]", rows(list, LARGE_THUMBS, 5).toString());
        // and so may a leading row, when there are too few items to reach the repeating ones
        assertEquals("[[Part 1], [Part 2]]", rows(list, ContentGalleryAdapter.GalleryType.LARGE_THUMBS_LIST, 2).toString());

        // A row whose last cell was hidden shows every cell again when it is reused for a full row.
        ContentGalleryAdapter<Walkthrough> thumbs = gallery(list, LARGE_THUMBS, 4);
        // With four items, row 2 holds only Part 4. The row tag is a View[][] of per-cell views,
        // so [1][0] is the hidden second cell.
        View partialRow = thumbs.getView(2, null, list);
        assertEquals(View.INVISIBLE, ((View[][]) partialRow.getTag())[1][0].getVisibility());
        thumbs = gallery(list, LARGE_THUMBS, 5);
        // Passing partialRow as convertView reuses it for the full row Part 4, Part 5.
        assertEquals(Arrays.asList("Part 4", "Part 5"), titles(thumbs.getView(2, partialRow, list)));
        assertEquals(View.VISIBLE, ((View[][]) partialRow.getTag())[1][0].getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void aFixedThumbnailHeightHoldsOnASmallPhone() throws Exception {
        AppHost.setUpDevice();
        ListView list = new ListView(Robolectric.buildActivity(Activity.class).setup().get());
        ContentGalleryAdapter<Walkthrough> gallery = gallery(list, LARGE_THUMBS, 2);
        // The height applies from the next updateWidth.
        gallery.setThumbnailHeight(50);
        gallery.updateWidth(list.getResources().getDisplayMetrics().widthPixels);
        // With a fixed height of 50, the large first cell is 100 tall, twice the height of a small
        // row at 50.
        assertEquals(100, gallery.getView(0, null, list).getLayoutParams().height);
        assertEquals(50, gallery.getView(1, null, list).getLayoutParams().height);
    }

    /** A gallery of the given type holding the given number of items, all added. */
    private static ContentGalleryAdapter<Walkthrough> gallery(ListView list, ContentGalleryAdapter.GalleryType type, int items) {
        // No click callback is given; these galleries are only built and read.
        ContentGalleryAdapter<Walkthrough> gallery = new ContentGalleryAdapter<Walkthrough>(list.getContext(), null, type);
        gallery.updateWidth(list.getResources().getDisplayMetrics().widthPixels);
        List<Walkthrough> walkthroughs = new ArrayList<Walkthrough>();
        for (int i = 1; i <= items; i++) {
            walkthroughs.add(new Walkthrough("Part " + i, 0));
        }
        gallery.setItems(walkthroughs);
        gallery.setDoneAddingItems();
        return gallery;
    }

    /** The titles that each row of such a gallery shows. */
    private static List<List<String>> rows(ListView list, ContentGalleryAdapter.GalleryType type, int items) {
        ContentGalleryAdapter<Walkthrough> gallery = gallery(list, type, items);
        List<List<String>> rows = new ArrayList<List<String>>();
        // getCount counts rows here, so five LARGE_THUMBS items give three rows.
        for (int row = 0; row < gallery.getCount(); row++) {
            rows.add(titles(gallery.getView(row, null, list)));
        }
        return rows;
    }

    private static List<String> titles(View row) {
        // Empty texts are dropped, so a partial row lists only its real titles.
        return AppHost.texts(row).stream().filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }
}
