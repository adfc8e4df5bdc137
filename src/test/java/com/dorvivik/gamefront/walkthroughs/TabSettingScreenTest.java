/*
 * Robolectric tests of the category screens opened from Organize My Page. Each screen is a
 * TabSettingScreen that lists names from the feed in tab_list. openOrganize launches home, calls
 * showSettings and shows the settings screen from the intent that home started. category taps a
 * button, loads the screen class named by the intent the tap starts, and waits until its names are
 * listed. The tests check each list, caching of downloads, filtering, and how a tap adds or
 * removes a home row in SettingsDB.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TabSettingScreenTest {

    private ActivityController<MainActivity> homeController;
    private SettingScreenActivity settings;

    @Before
    public void openOrganize() throws Exception {
        AppHost.setUpDevice();
        homeController = AppHost.launchHome();
        MainActivity home = homeController.get();
        home.showSettings();
        // Home is paused before settings is shown, like a real switch of activities.
        // homeController stays in a field so the later test can restart home.
        homeController.pause().stop();
        settings = AppHost.show(Robolectric.buildActivity(SettingScreenActivity.class,
                shadowOf(home).getNextStartedActivity())).get();
    }

    /** Taps a category button of Organize My Page and shows that category's screen. */
    private ActivityController<? extends TabSettingScreen> category(int button) throws Exception {
        settings.findViewById(button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The class name comes from the started intent and is loaded reflectively, so one helper
        // serves all four buttons. The cast is unchecked because Class.forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends TabSettingScreen> screen = (Class<? extends TabSettingScreen>) Class.forName(
                intent.getComponent().getClassName());
        ActivityController<? extends TabSettingScreen> controller = AppHost.show(Robolectric.buildActivity(screen, intent));
        AppHost.runUntil("the names are listed", () -> names(controller.get()).getChildCount() > 0);
        return controller;
    }

    private static ListView names(TabSettingScreen screen) {
        return (ListView) screen.findViewById(R.id.tab_list);
    }

    private static List<String> firstNames(TabSettingScreen screen, int count) {
        return AppHost.texts(names(screen)).subList(0, count);
    }

    @Test
    public void eachCategoryListsItsNamesFromTheFeed() throws Exception {
        // Only the first names of each list are compared. button2 lists platforms, as the type
        // "platform" stored in the next test shows.
        assertEquals(Arrays.asList("Starfall Legion", "Pixel Pilots"), firstNames(category(R.id.button1).get(), 2));
        assertEquals(Arrays.asList("PC", "PlayStation 3", "Wii", "Xbox 360"), firstNames(category(R.id.button2).get(), 4));
        assertEquals(Arrays.asList("Grimlight", "Lantern Media"), firstNames(category(R.id.button3).get(), 2));
        assertEquals(Arrays.asList("Action", "Puzzle", "RPG"), firstNames(category(R.id.button4).get(), 3));
    }

    private static long platformDownloads() {
        return StubServer.REQUESTS.stream().filter(r -> r.contains("GetGameAttributeTypesByName/GamePlatform")).count();
    }

    @Test
    public void namesAreCachedFilteredAndAddOrRemoveAHomeRow() throws Exception {
        // This snapshot lets the test count the downloads caused by opening the platforms screen
        // twice.
        long downloads = platformDownloads();
        ActivityController<? extends TabSettingScreen> platforms = category(R.id.button2);
        platforms.pause().stop().destroy();
        platforms = category(R.id.button2);
        // Two openings cost one download, so the second opening reuses the names cached by the
        // first.
        assertEquals(downloads + 1, platformDownloads());
        TabSettingScreen screen = platforms.get();
        assertEquals(4, names(screen).getCount());

        EditText filter = (EditText) screen.findViewById(R.id.edit_filter);
        // Of PC, PlayStation 3, Wii and Xbox 360, only "PlayStation 3" holds "st", and only when
        // case is ignored, so the filter matches regardless of case.
        filter.setText("st");
        AppHost.runUntil("the list is filtered", () -> names(screen).getCount() == 1);
        assertEquals(Arrays.asList("PlayStation 3"), AppHost.texts(names(screen)));
        // The clear button empties the filter and restores all four names.
        screen.findViewById(R.id.clearButton).performClick();
        AppHost.runUntil("the list is whole again", () -> names(screen).getCount() == 4);

        // Tapping PC adds it as a home row. Its mark switches to icon_delete, so a second tap will
        // remove it.
        names(screen).getChildAt(0).performClick();
        AppHost.runUntil("PC is marked", () -> shadowOf(((ImageView) names(screen).getChildAt(0)
                .findViewById(R.id.selected)).getDrawable()).getCreatedFromResId() == R.drawable.icon_delete);
        SettingsDB db = new SettingsDB(screen);
        db.open();
        // The platform row is stored under its plain name "PC" with type "platform", without the
        // id prefix a game row has.
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games", "PC"), db.getSetNameList());
        assertEquals("platform", db.getSetTypeList().get(2));
        db.close();

        platforms.pause().stop().destroy();
        homeController.restart().resume();
        // Home picks up the new row on resume and fetches walkthroughs filtered with platform=PC.
        AppHost.runUntil("the PC row fills", () -> MainActivity.channels.size() == 3 && MainActivity.channels.get(2).loaded);
        assertTrue(StubServer.REQUESTS.stream().anyMatch(r -> r.contains("GetVideos") && r.contains("platform=PC")));
        assertEquals("PC Walkthroughs", AppHost.texts(((ListView) homeController.get().findViewById(R.id.listView_main))
                .getChildAt(2)).get(0));

        platforms = category(R.id.button2);
        // A second tap on PC removes its row from the database.
        names(platforms.get()).getChildAt(0).performClick();
        // The same SettingsDB object is reopened because it was closed after the earlier checks.
        db.open();
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games"), db.getSetNameList());
        db.close();
    }
}
