/*
 * Launches the app to a filled home screen, then prints each home row's texts and how many
 * thumbnail requests StubServer received; it asserts nothing.
 */
package com.dorvivik.gamefront.walkthroughs;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * Starts the app under Robolectric with the stand-ins of stubs/ running, and prints what the home
 * screen shows. Not a test: run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setUpDevice must run before launchHome, as in the tests.
        AppHost.setUpDevice();
        MainActivity home = AppHost.launchHome().get();
        ListView list = (ListView) home.findViewById(R.id.listView_main);
        System.out.println("Home screen of " + home.getString(R.string.app_name) + ":");
        // Only the rows the ListView has laid out are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + AppHost.texts(list.getChildAt(i)));
        }
        // Counts every recorded request for a thumbnail path, so repeated requests are counted
        // each time.
        System.out.println("Thumbnails downloaded: "
                + StubServer.REQUESTS.stream().filter(r -> r.contains("/dnet/media/thumbs/")).count());
    }
}
