/*
 * Robolectric tests of SettingsDB, which stores the home rows as parallel lists of names and
 * types. Each test builds a database over the test application, and all calls are made between
 * open and close.
 */
package com.dorvivik.gamefront.walkthroughs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsDBTest {

    @Test
    public void newDatabaseHoldsTheTwoDefaultRowsAndAppendsInsertedRows() {
        SettingsDB db = new SettingsDB(RuntimeEnvironment.getApplication());
        db.open();
        // A new database holds the two default rows. The type list below shows that their type
        // equals their name.
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games"), db.getSetNameList());

        db.insert("101;Starfall Legion", "gameId");
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games", "101;Starfall Legion"), db.getSetNameList());
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games", "gameId"), db.getSetTypeList());
        assertTrue(db.hasNameInfo("101;Starfall Legion"));

        // del with a name removes only that row.
        db.del("101;Starfall Legion");
        assertFalse(db.hasNameInfo("101;Starfall Legion"));
        db.close();
    }

    @Test
    public void emptiedDatabaseIsSeededAgainOnOpen() {
        SettingsDB db = new SettingsDB(RuntimeEnvironment.getApplication());
        db.open();
        // del with no argument empties the table. Reopening the database seeds the two defaults
        // again.
        db.del();
        db.close();
        db.open();
        assertEquals(Arrays.asList("Latest Walkthroughs", "Popular Games"), db.getSetNameList());
        db.close();
    }
}
