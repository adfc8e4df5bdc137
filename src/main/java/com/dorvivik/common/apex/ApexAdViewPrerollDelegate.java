/*
 * Fetches a preroll ad for one zone and exposes its URL, title, actions and tracking URLs to the
 * player. A small state machine guards the fetch. refreshAd and makeAdRequest move the state from
 * IDLE to FETCHING_XML, and a background thread parses the XML. A successful result moves it to
 * FETCHED_XML, and any failure returns it to IDLE. State changes and result fields are updated
 * while holding the object's monitor. The thread re-checks the state before publishing, so a
 * timeout that resets it to IDLE makes a late result be discarded. trackEvent fires each event's
 * tracker URLs at most once per playback, and END starts a new round.
 */
package com.dorvivik.common.apex;

import android.app.Activity;

import com.dorvivik.common.activities.ad.AdActivityDef;
import com.dorvivik.common.network.RemoteRequestDelegate;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ApexAdViewPrerollDelegate extends ApexAdViewDelegate 
{
    //state of how far we are in terms of downloading an ad
    private ApexAdDownloadState currentState = ApexAdDownloadState.IDLE;
    
    //the current data contained in this ad
    private String adUrl;
    /**
     * Set together with adUrl, actions and trackerUrls while the lock is held, and returned only
     * once the state reaches FETCHED_XML.
     */
    private String adTitle;
    private ApexPrerollAction[] actions;
    /**
     * Stays null until the first successful parse.
     */
    private EnumMap<ApexParserPreroll.TrackerType, ArrayList<String>> trackerUrls;
    
    /**
     * Events already reported in the current playback, so repeated calls for the same event send
     * nothing.
     */
    private Vector<ApexParserPreroll.TrackerType> trackedEvents = new Vector<ApexParserPreroll.TrackerType>();
    
    public <T extends Activity&AdActivityDef> ApexAdViewPrerollDelegate( T adActivity, String zoneID )
    {
        super();
        this.zoneID = zoneID;
        this.parentActivity = adActivity;
    }
    
    public boolean hasDownloadedAd()
    {
        return currentState == ApexAdDownloadState.FETCHED_XML;
    }
    
    public synchronized String getAdUrl()
    {
        // Returns "" rather than a stale URL while no downloaded ad is available.
        return hasDownloadedAd() ? adUrl : "";
    }
    
    
    
    public synchronized String getAdTitle()
    {
        return hasDownloadedAd() ? adTitle : "";
    }
    
    public synchronized ApexPrerollAction[] getAdActions()
    {
        // Null here also covers an ad whose actions were all unsupported.
        return hasDownloadedAd() ? actions : null;
    }
    
    public void trackEvent( ApexParserPreroll.TrackerType event )
    {
        // The first call for an event sends each of its non-empty tracker URLs. Later calls only
        // log, until END or a new ad clears the list.
        if(!trackedEvents.contains(event))
        {
            trackedEvents.add(event);
            ArrayList<String> urls = trackerUrls.get(event);
            if(urls != null)
            {
                for (String url : urls)
                {
                    if (url != null && url.length() > 0)
                    {
                        // A failing URL is logged and skipped, so the event's remaining URLs are
                        // still sent.
                        try
                        {
                            RemoteRequestDelegate.makeRequestWithURLString(url);
    
                        }
                        catch (Exception e)
                        {
                            Log.e(TagCommon.APEX, "Unable to track event: " + event
                                    + ": " + url, e);
                        }
                    }
                }
            }
            
            Log.i(TagCommon.APEX, "Track preroll action: " + event);
        }
        else
        {
            Log.i(TagCommon.APEX, "Already tracked preroll action: " + event);
        }
        
        // END is checked after it is tracked, so the END URLs fire and then every event can be
        // tracked again on the next playback.
        if(event == ApexParserPreroll.TrackerType.END)
        {
            resetTrackedEventsList();
        }
    }
    
    
    public void resetTrackedEventsList()
    {
        trackedEvents.clear();
    }
    
    @Override
    public void refreshAd()
    {
        boolean requestAd = false;
        synchronized(this)
        {
            // A refresh is refused only while a fetch is in flight. From FETCHED_XML the state
            // drops back to IDLE so makeAdRequest will accept it.
            if(currentState != ApexAdDownloadState.IDLE && currentState != ApexAdDownloadState.FETCHED_XML)
            {
                Log.e( TagCommon.APEX, "Attempting to refresh pre-roll in state: " + currentState );
            }
            else
            {
                Log.i( TagCommon.APEX, "Fetch the ad xml" );
                currentState = ApexAdDownloadState.IDLE;
                requestAd = true;
            }
        }
        
        // makeAdRequest runs outside the synchronized block. It takes the lock itself and
        // re-checks IDLE, so a concurrent caller that got there first makes this one return false.
        if(requestAd)
        {
            makeAdRequest();
        }
    }
    
    @Override
    protected boolean makeAdRequest() 
    {
        synchronized (this)
        {
            // The check and the move to FETCHING_XML happen under one lock, so two callers cannot
            // both start a download.
            if(currentState != ApexAdDownloadState.IDLE)
            {
                Log.i(TagCommon.APEX, "can't make request for zone: " + zoneID + " because state is: " + currentState );
                return false;
            }
            currentState = ApexAdDownloadState.FETCHING_XML;
        }
        
        Log.i(TagCommon.APEX, "Fetch the ad xml for zone: " + zoneID );
        
        mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask); 
        mHandlerAdTimeout.postDelayed(mTimedOutAdTask, AD_TIMEOUT_LENGTH_MS);
        
        // request the ad xml in new thread
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Covers a timeout that reset the state before this thread started. Nothing is
                // requested and no callback is sent.
                if (currentState != ApexAdDownloadState.FETCHING_XML)
                {
                    Log.w(TagCommon.APEX, "Preroll state changed before requested url" );
                    return;
                }
                
                boolean success = false;
                String urlToRequest = formatRequest();
                
                Log.i(TagCommon.APEX, "Request from url: " + urlToRequest);
                int IO_BUFFER_SIZE = 4 * 1024;
                URL url;
                
                try
                {
                    url = new URL(urlToRequest);
                    
                    InputStream content = new BufferedInputStream( url.openStream(), IO_BUFFER_SIZE );
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    
                    spf.setValidating(false);
                    SAXParser sp = spf.newSAXParser();
                    InputSource input = new InputSource(content);
                    ApexParserPreroll handler = new ApexParserPreroll();
                    sp.parse(input, handler);
                    
                    synchronized (ApexAdViewPrerollDelegate.this)
                    {
                        // E.g. if requestTimedOut set IDLE while the XML was downloading, the
                        // parsed result is dropped here. The return also skips both activity
                        // callbacks.
                        if (currentState != ApexAdDownloadState.FETCHING_XML)
                        {
                            Log.w(TagCommon.APEX, "Preroll state changed before processed result" );
                            return;
                        }
                        
                        if (!handler.hadParseError)
                        {
                            resetTrackedEventsList();
                            adUrl = handler.prerollUrl;
                            adTitle = handler.prerollTitle;
                            actions = null;
                            // The whole array is kept, unsupported entries included, as long as at
                            // least one non-null entry reports isSupported for parentActivity.
                            // Otherwise actions stays null.
                            for (ApexPrerollAction action : handler.actions)
                            {
                                if (action != null && action.isSupported( parentActivity ))
                                {
                                    actions = handler.actions;
                                    break;
                                }
                            }
                            trackerUrls = handler.trackerUrls;
    
                            
                            Log.i(TagCommon.APEX, "The preroll url: " + adUrl);
    
                            // Only an ad with a preroll url was received
                            if (adUrl != null)
                            {
                                currentState = ApexAdDownloadState.FETCHED_XML;
                                success = true;
                            }
                            else
                            {
                                currentState = ApexAdDownloadState.IDLE;
                            }
                        }
                        else
                        {
                            currentState = ApexAdDownloadState.IDLE;
                        }
                    }
                    
                    content.close();
                }
                catch (Throwable tr)
                {
                    Log.e(TagCommon.APEX, "Apex request error", tr);
                    
                    synchronized (ApexAdViewPrerollDelegate.this)
                    {
                        if (currentState != ApexAdDownloadState.FETCHING_XML)
                        {
                            Log.w(TagCommon.APEX, "Preroll state changed before processed result" );
                            return;
                        }
                        currentState = ApexAdDownloadState.IDLE;
                    }
                }
                
                // The activity callbacks below run on this request thread, not on the UI thread.
                mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
                
                if(success)
                {
                    ((AdActivityDef)parentActivity).apexAdDidReceiveAd(null, zoneID);
                }
                else
                {
                    ((AdActivityDef)parentActivity).apexAdDidFailToReceiveAd(zoneID);
                }
            }
        }, "ApexRequestThread")).start();
        
        return true;
        
    }
    
    @Override
    protected void requestTimedOut()
    {
        // Resetting to IDLE before the base handling makes a still-running request thread see a
        // changed state and discard its result.
        currentState = ApexAdDownloadState.IDLE;
        super.requestTimedOut();
    }
    
    
    
}
