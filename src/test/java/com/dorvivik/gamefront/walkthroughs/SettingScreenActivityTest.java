/*
 * Robolectric test of Organize My Page, SettingScreenActivity, whose DragSortListView lists the
 * home rows for reordering and deletion. Setup stores a game row in SettingsDB before launching
 * home, so three rows exist. organize scrolls home to its footer, taps Organize, pauses home and
 * shows the settings screen from the captured intent. backHome destroys that screen, restarts home
 * and waits until the names in MainActivity.channels match the expected order.
 */
package com.dorvivik.gamefront.walkthroughs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenActivityTest {

    private ActivityController<MainActivity> homeController;
    private MainActivity home;

    @Before
    public void startAppWithAGameRow() throws Exception {
        AppHost.setUpDevice();
        SettingsDB db = new SettingsDB(RuntimeEnvironment.getApplication());
        db.open();
        // The row is inserted before launch so home reads three rows on its first start.
        db.insert("101;Starfall Legion", "gameId");
        db.close();
        homeController = AppHost.launchHome();
        home = homeController.get();
    }

    private ActivityController<SettingScreenActivity> organize() throws Exception {
        ListView rows = (ListView) home.findViewById(R.id.listView_main);
        // The footer is the last list position. Selecting it gets it laid out, and the wait makes
        // sure a child view exists for it.
        rows.setSelection(rows.getCount() - 1);
        AppHost.runUntil("the Organize footer shows", () -> rows.getLastVisiblePosition() == rows.getCount() - 1);
        // The last laid-out child is the footer that holds the Organize button.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.organize_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingScreenActivity.class.getName(), intent.getComponent().getClassName());
        // Home is paused and stopped the way it would be when another activity opens on top of it.
        homeController.pause().stop();
        ActivityController<SettingScreenActivity> settings = AppHost.show(Robolectric.buildActivity(SettingScreenActivity.class, intent));
        AppHost.runUntil("the rows are listed", () -> list(settings.get()).getChildCount() > 0);
        return settings;
    }

    private static DragSortListView list(SettingScreenActivity settings) {
        return (DragSortListView) settings.findViewById(R.id.list);
    }

    private void backHome(ActivityController<SettingScreenActivity> settings, List<String> rows) throws Exception {
        settings.pause().stop().destroy();
        homeController.restart().resume();
        // Rows are compared by channelName, which for a game row is the stored key with its id
        // prefix, as the first backHome call expects.
        AppHost.runUntil("the home screen shows " + rows, () -> homeRows().equals(rows));
    }

    private static List<String> homeRows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < MainActivity.channels.size(); i++) {
            names.add(MainActivity.channels.get(i).channelName);
        }
        return names;
    }

    @Test
    public void rowsAreReorderedAndDeletedAndTheHomeScreenFollows() throws Exception {
        ActivityController<SettingScreenActivity> settings = organize();
        DragSortListView list = list(settings.get());
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games", "Starfall Legion"), AppHost.texts(list));
        // The two default rows hide their delete buttons, so they cannot be removed.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.delete).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.delete).getVisibility());

        // A drag that drops the third row on the first
        list.moveItem(2, 0);
        AppHost.runUntil("the list follows", () -> AppHost.texts(list).get(0).equals("Starfall Legion"));
        backHome(settings, Arrays.asList("101;Starfall Legion", "Latest Walkthroughs", "Popular Games"));

        settings = organize();
        list(settings.get()).getChildAt(0).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message uses the game's name without its id prefix.
        assertEquals("Remove Starfall Legion from your page?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settings is reassigned, so the lambda needs this effectively final copy.
        ActivityController<SettingScreenActivity> shown = settings;
        AppHost.runUntil("the row is gone", () -> list(shown.get()).getCount() == 2);
        backHome(settings, Arrays.asList("Latest Walkthroughs", "Popular Games"));
    }
}
