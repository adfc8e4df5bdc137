/*
 * Sends URL requests one at a time, each on a new background thread, and keeps later ones in a
 * first-in, first-out queue. makeRequestWithURLString either queues a URL or, when idle, makes it
 * the outstanding request. Every finished request ends in makeQueuedRequest, which clears the
 * outstanding state and starts the queue head. The queue can be saved to and reloaded from shared
 * preferences.
 */
package com.dorvivik.common.network;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.PersistentData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Makes queued remote requests one at a time on a background thread, retrying failed ones,
 * and saves/restores the pending queue in shared preferences.
 */
public class RemoteRequestDelegate {
    
	private static final Class<?> TAG = RemoteRequestDelegate.class;
	
	/**
	 * URLs waiting their turn: appended by makeRequestWithURLString and loadSession, taken from
	 * the front by makeQueuedRequest.
	 */
	private static Vector<String> queuedRequests = new Vector<String>();
	
	/**
	 * Attempts left for the outstanding request, reset to 5 each time a new one starts.
	 */
	private static int retries = 5;
	/**
	 * The worker thread reads this when it runs, so it must be set before makeRequest is called.
	 */
	private static String outstandingRequest = "";
	private static boolean hasOutstandingRequest = false;
	private static boolean enabled = true;

	public static synchronized void makeRequestWithURLString(String urlString) {
		
		// Only one request is in flight at a time, so a new URL waits in the queue.
		if (hasOutstandingRequest || !enabled) {
			queuedRequests.add(urlString);
		} else {
			retries = 5;
			hasOutstandingRequest = true;
			outstandingRequest = urlString;
			makeRequest();
		}
	}

	private static SharedPreferences getSharedPreferences(Activity activity) {
		return PersistentData.getSharedPreferences(activity);
	}
	
	public static void saveSession(Activity activity){
		SharedPreferences prefs = getSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		
		// The count lets loadSession know how many indexed keys to read. Only queued URLs are
		// saved, not the outstanding one.
		editor.putInt("KeyTotalSavedRequests", queuedRequests.size());
		
		for (int i = 0; i < queuedRequests.size(); i++) {
			String key = String.format("KeySavedRequest%d", i);
			editor.putString(key, queuedRequests.elementAt(i));
		}
		
		editor.commit(); 
		                   
	}
	
	public static synchronized void loadSession(Activity activity) {
		SharedPreferences prefs = getSharedPreferences(activity);
		int totalRequests = prefs.getInt("KeyTotalSavedRequests", 0);
		
		// A missing key gives an empty string, which later fails as a malformed URL and is
		// skipped.
		for (int i = 0; i < totalRequests; i++) {
			String key = String.format("KeySavedRequest%d", i);
			String request = prefs.getString(key, "");
			queuedRequests.add(request);
		}
		
		// A request in progress goes on to the loaded ones when it ends.
		if (!hasOutstandingRequest) {
			makeQueuedRequest();
		}
	}
	
	private static void makeRequest() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(outstandingRequest);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    if (null == connection) {
                        Log.i(TAG, "makeRequest() - Failed to make an http connection");
                        retryRequest();
                        return;
                    }
                    // Sends the request and blocks until the status arrives; any status but 200
                    // counts as a failure.
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    if (status != 200) {
                        Log.i(TAG, "trackBreakEvent - Status not == 200");
                        retryRequest();
                        return;
                    }
                    Log.i(TAG, "Request was successful: " + outstandingRequest);
                    makeQueuedRequest();
                } catch (MalformedURLException e) { //url didnt work, go on to the next
                    Log.e(RemoteRequestDelegate.class, "request error", e);
                    makeQueuedRequest();
                } catch (IOException e) { // error with our connection
                    Log.e(RemoteRequestDelegate.class, "request error", e);
                    retryRequest();
                }
            }
        }, "RemoteRequestThread");

        thread.start();
    }
	
	private static void retryRequest() {
		// Starting at 5, failures leave 4, 3, 2, 1 and then 0, so a request gets five attempts
		// before it is given up.
		retries--;
		
		if (retries > 0) {
			Log.i(TAG, "retryRequest - retry");
			makeRequest();
		} else {
			Log.i(TAG, "retryRequest - gave up");
			makeQueuedRequest();
		}
	}
	
	private static synchronized void makeQueuedRequest() {
		//some other request might have made it to the queue whilst we were working on this one
		retries = 5;
		hasOutstandingRequest = false;
		outstandingRequest = "";

		
		// With an empty queue the delegate stays idle, so the next URL passed in starts at once.
		if (queuedRequests.size() > 0) {
			hasOutstandingRequest = true;
			outstandingRequest = queuedRequests.elementAt(0);
			queuedRequests.remove(0);
			
			makeRequest();
		}
	}
	
}
