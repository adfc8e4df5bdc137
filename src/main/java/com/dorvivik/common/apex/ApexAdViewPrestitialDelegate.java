/*
 * Fetches, caches and shows one full-screen prestitial image ad through a download state machine
 * held in currentState. makeAdRequest fetches and parses the ad XML on a worker thread, then
 * adDownload saves the image to a fixed file on a second thread, and adDownloaded marks it CACHED
 * and stores the end trackers in shared preferences. prestitialImage decodes that file into a
 * Bitmap, and adEnded fires the stored trackers, deletes the file and starts the next request. A
 * shared timeout task is re-armed before each network phase and cancelled when that phase ends,
 * and results reach the activity through its AdActivityDef callbacks.
 */
package com.dorvivik.common.apex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvivik.common.activities.ad.AdActivityDef;
import com.dorvivik.common.network.RemoteRequestDelegate;
import com.dorvivik.common.network.WebRequest;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.PersistentData;
import com.dorvivik.common.util.TagCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ApexAdViewPrestitialDelegate extends ApexAdViewDelegate {
	
	/**
	 * Image URL from the most recently parsed XML; adDownload copies it before starting its
	 * thread.
	 */
	private String adUrl;
	
	/**
	 * Written by the calling thread and by both worker threads; makeAdRequest, refreshAd and
	 * adDownload each check it before acting.
	 */
	private ApexAdDownloadState currentState;
	/**
	 * End trackers from the latest XML; adDownloaded saves them so that adEnded reads them back
	 * from preferences rather than from this field.
	 */
	private ArrayList<String> trackersEnd;

	/**
	 * The type bound gives access to both Activity (files dir, preferences) and the AdActivityDef
	 * callbacks through parentActivity; the delegate starts in IDLE.
	 */
	public <T extends Activity & AdActivityDef> ApexAdViewPrestitialDelegate(T adActivity, String zoneID) {
		currentState = ApexAdDownloadState.IDLE;
		trackersEnd = new ArrayList<String>();
		this.zoneID = zoneID;
		parentActivity = adActivity;
	}
	
	/**
	 * Leaves IDLE alone; any other state becomes CACHED if the image file exists, else IDLE, so a
	 * fetch or download in flight is abandoned (IN_PROGRESS with no file gives IDLE).
	 */
	public void reset() {
		if(currentState != ApexAdDownloadState.IDLE) {
			if(getCachedFile().exists()){
				Log.i(TagCommon.APEX, "Cached file does exist");
				currentState = ApexAdDownloadState.CACHED;
			}
			else {
				Log.i(TagCommon.APEX, "Cached file does not exist");
				currentState = ApexAdDownloadState.IDLE;	
			}
		}
	}
	
	/**
	 * True for any state other than IDLE and CACHED, such as FETCHING_XML or IN_PROGRESS.
	 */
	public boolean isDownloadingAd() {
		return (currentState != ApexAdDownloadState.IDLE) && (currentState != ApexAdDownloadState.CACHED);
	};
	
	public boolean hasDownloadedAd() {
		return (currentState == ApexAdDownloadState.CACHED);
	};
	
	/**
	 * One fixed file name, so every instance and zone in the app shares a single cached image.
	 */
	private File getCachedFile(){
		return new File(parentActivity.getFilesDir(),"prestitialImage.png");		
	}
	
	/**
	 * Reads the count, then keys 0 to count-1 as written by adDownloaded; a missing count gives an
	 * empty list and a missing key gives an empty string.
	 */
	private ArrayList<String> cachedTrackersEnd(){
		ArrayList<String> cachedTrackers = new ArrayList<String>();
		SharedPreferences preferences = PersistentData.getSharedPreferences(parentActivity);
		int total = preferences.getInt("KeyTotalSavedPrestitialTrackersEnd", 0);
		
		for(int i = 0; i < total; i++){
			String key = String.format(Locale.US, "KeySavedPrestitialTrackersEnd%d", i);
			String tracker = preferences.getString(key, "");
			cachedTrackers.add(tracker);
		}
		return cachedTrackers;
	}	
	
	/**
	 * The state is set to IDLE first so that refreshAd at the end passes its IDLE check and starts
	 * a new request.
	 */
	public void adEnded() {
		currentState = ApexAdDownloadState.IDLE;
	    
		ArrayList<String> cachedTrackers = cachedTrackersEnd();
		for(int i=0; i < cachedTrackers.size(); i++){
			RemoteRequestDelegate.makeRequestWithURLString(cachedTrackers.get(i));
		}		
		
		// Deleting the file makes prestitialImage return null until the next download completes.
		getCachedFile().delete();
		
		refreshAd();
	}
	
	@Override
	protected boolean makeAdRequest() {
		// Only IDLE may start a request; false tells the caller that nothing was started.
		if(currentState != ApexAdDownloadState.IDLE) {
			Log.i(TagCommon.APEX, "can't make request for zone: " + zoneID + " because state is: " + currentState);
			return false;
		} else {
			Log.i(TagCommon.APEX, "Fetch the ad xml for zone: " + zoneID);
			currentState = ApexAdDownloadState.FETCHING_XML;
		}

		mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
		// Removing first keeps a single pending timeout of AD_TIMEOUT_LENGTH_MS.
		mHandlerAdTimeout.postDelayed(mTimedOutAdTask, AD_TIMEOUT_LENGTH_MS);
		// Parsing runs here, and adDownload is then called on this same thread and starts its own
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlToRequest = formatRequest();
				Log.i(TagCommon.APEX, "Request from url: " + urlToRequest);
				boolean success = false;
				int IO_BUFFER_SIZE = 4096;
				
				try {							
					URL url = new URL(urlToRequest);
					InputStream content = new BufferedInputStream(url.openStream(), IO_BUFFER_SIZE);
				
					// Setup the parser
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setValidating(false);
					SAXParser sp = spf.newSAXParser();

					InputSource input = new InputSource(content);
					ApexParserPrestitial handler = new ApexParserPrestitial();
					
					// Do the parse
					sp.parse(input, handler);
					
					// The handler's fields are read only after parse returns without throwing.
					adUrl = handler.imageUrl;

					Log.i(TagCommon.APEX, "The prestitial url: " + adUrl);
					
					trackersEnd  = handler.impressionUrls;
					
					// Must precede adDownload, which rejects any state other than FETCHED_XML.
					currentState = ApexAdDownloadState.FETCHED_XML;
					adDownload();
					
					// Set only after adDownload, which reports its own result, so this thread
					// reports only URL, network or parse failures.
					success = true;
					
			    	content.close();
				} catch(Throwable t) {
					Log.w(ApexAdViewPrestitialDelegate.class, "Apex request error", t);
					currentState = ApexAdDownloadState.IDLE;
				}

				// The timeout is cancelled so it does not fire again after the failure has been
				// reported.
				if(success == false) {
					mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
					
					// Ad failed to be downloaded
					((AdActivityDef)parentActivity).apexAdDidFailToReceiveAd(zoneID);
				}
			}			
		}, "ApexRequestThread").start();

		return true;
	}
	
	/**
	 * Returns null unless the file exists and the state is CACHED, or if reading or decoding
	 * fails; the whole file is read into memory before decoding.
	 */
	public Bitmap prestitialImage(){
			Bitmap bitmap = null;
			if(getCachedFile().exists() && hasDownloadedAd()) {			
				int IO_BUFFER_SIZE = 4096;
				InputStream in = null;
				BufferedOutputStream out = null;
				
				String urlString = "file://" + getCachedFile().getAbsolutePath();
				
				try {							
					URL url = new URL(urlString);
					in = new BufferedInputStream(url.openStream(), IO_BUFFER_SIZE);				

					final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
							       	
					byte[] b = new byte[IO_BUFFER_SIZE];
				    int read;
				    while ((read = in.read(b)) != -1) {
				        out.write(b, 0, read);
				    }					

				    // The flush is needed because BufferedOutputStream can hold up to 4096
				    // unwritten bytes that toByteArray would otherwise miss.
				    out.flush();
				    
				    final byte[] data = dataStream.toByteArray();
				    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				    
				} catch (MalformedURLException e) {
					Log.e(TagCommon.APEX, "Bad url exception: " + e);
			    } catch (IOException e) {
			    	Log.e(TagCommon.APEX, "Could not load Bitmap from: " + urlString);
		    	} finally {
		    		try {
		    			// Either stream is null when opening the file failed.
		    			if (in != null) {
		    				in.close();
		    			}
		    			if (out != null) {
		    				out.close();
		    			}
		    		} catch (final IOException e) {
		    			android.util.Log.e("ERROR", "Could not close stream", e); 
		    		}
		    	}			
			}
			
			return bitmap;
	}
	
	@Override
	protected void refreshAd() {
		// Double check that the current state is IDLE, and then request
		// the ad xml
		if(currentState == ApexAdDownloadState.IDLE) {
			Log.i(TagCommon.APEX, "Fetch the ad xml");
			makeAdRequest();
		} else {
			Log.e(TagCommon.APEX, "Attempting to refresh pre-roll in state: " + currentState);
		}
	}
	
	/**
	 * Runs on the XML request thread; any state other than FETCHED_XML drops back to IDLE without
	 * reporting to the activity.
	 */
	private void adDownload() {
		if(currentState != ApexAdDownloadState.FETCHED_XML) {
			Log.e(TagCommon.APEX, "Attempting to download asset in state: " + currentState + " for zone: " + zoneID);
			currentState = ApexAdDownloadState.IDLE;
			return;
		}
		
		// Set state for ads as in progress
		currentState = ApexAdDownloadState.IN_PROGRESS;
		// Capture the asset url for the download thread
		final String url = adUrl;
		
		// The download phase gets a fresh full AD_TIMEOUT_LENGTH_MS.
		mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
		mHandlerAdTimeout.postDelayed(mTimedOutAdTask, AD_TIMEOUT_LENGTH_MS);
		
		// Start a new thread to handle downloading of the asset. This should be done
		// on a background thread.
		new Thread(new Runnable() {

			@Override
			public void run() {				
				Log.i(TagCommon.APEX, "Begin to download the asset for zone: " + zoneID + " - " + url);
				
				// Removing the old file first means exists() afterwards reflects only this
				// download.
				getCachedFile().delete();
				
				// A null or empty URL skips the download, so the missing file leads to the failure
				// branch.
				if (url != null) {
					if (url.length() > 0) {
						WebRequest.getWebResourceToLocalFile(parentActivity, url, getCachedFile());
					}
				}
				
				mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);

				// If the download was successful call adDownloaded, otherwise go back to IDLE and
				// report the failure
				if (getCachedFile().exists()) {
					// Called before the callback so the state is already CACHED when the activity
					// is notified.
					adDownloaded();
					((AdActivityDef)parentActivity).apexAdDidReceiveAd(null, zoneID);
				} else {
					// Download failed, simply set the state back to IDLE
					currentState = ApexAdDownloadState.IDLE;
					((AdActivityDef)parentActivity).apexAdDidFailToReceiveAd(zoneID);
				}
			}			
		}, "ApexRequestThread").start();
	}
	
	/**
	 * Overwrites the count and keys 0 to n-1; leftover higher keys from an older, longer list stay
	 * stored but unread (old 3, new 2: key 2 is ignored).
	 */
	private void adDownloaded() {
		currentState = ApexAdDownloadState.CACHED;

		Log.i(TagCommon.APEX, "The asset was downloaded successfully for zone: " + zoneID);

		SharedPreferences.Editor editor = PersistentData.getSharedPreferences(parentActivity).edit();
		editor.putInt("KeyTotalSavedPrestitialTrackersEnd", trackersEnd.size());

		for(int i = 0; i < trackersEnd.size(); i++){
			String key = String.format(Locale.US, "KeySavedPrestitialTrackersEnd%d", i);
			editor.putString(key, trackersEnd.get(i));
		}
		// commit writes synchronously on this download thread.
		editor.commit();
	}
	
	@Override
	protected void requestTimedOut() {
		// Reset the current state for the delegate, as regardless of the timeout,
		// we're in an idle state
		currentState = ApexAdDownloadState.IDLE;
		
		super.requestTimedOut();
	}	
}
