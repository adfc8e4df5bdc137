/*
 * Fetches an interstitial ad description for one zone, turns it into a main image and up to
 * several action images shown in the host activity's WebViews, and carries out the tracking and
 * click actions it names. makeAdRequest parses the XML on a background thread into imageUrl,
 * impressionUrls and actions, then posts constructAndServeAd to the UI handler. That method wires
 * the WebViews and tells the activity an ad is ready. loadImages must come after it, since it uses
 * the image views it creates. trackImpression and performAction later fire the parsed URLs.
 */
package com.dorvivik.common.apex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvivik.common.activities.ad.AdActivityDef;
import com.dorvivik.common.network.RemoteRequestDelegate;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;
import com.dorvivik.common.view.AsyncImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * This class will manage the requesting and receiving of Apex ads for an
 * interstitial ad request but will defer the actual visual representation of the
 * ad to the associated WebView passed to it
 */
public class ApexAdViewInterstitialDelegate extends ApexAdViewDelegate
{
    /**
     * The WebView for the main image is looked up again by imageWebViewResId in
     * constructAndServeAd rather than read from this field.
     */
    protected WebView			    image;
    protected String			    imageUrl;
    /**
     * Replaced wholesale by the parser's lists on each successful parse; the initial empty lists
     * make trackImpression and performAction see no entries before any ad arrives.
     */
    protected ArrayList<String>	    impressionUrls	    = new ArrayList<String>();
    protected ArrayList<ApexInterstitialAction> actions	= new ArrayList<ApexInterstitialAction>();
    
    protected AsyncImageView        adImageView;
    /**
     * Stays null until constructAndServeAd builds it; holds one entry per action that had an
     * action WebView to show it in.
     */
    protected ArrayList<AsyncImageView> actionWebImageViews = null;
    
    private int imageWebViewResId;
    private int interstitialContainerResId;
    /**
     * Resource ids of the action WebViews, in the same order as the parsed actions they display.
     */
    private int[] actionWebViewResIds;
    
    public <T extends Activity&AdActivityDef> ApexAdViewInterstitialDelegate( T adActivity, 
            String zoneID, int interstitialContainerResId, int imageWebViewResId, int [] actionWebViewResIds )
    {
        super();
        
	    this.parentActivity = adActivity;
	    this.zoneID = zoneID;
	    this.interstitialContainerResId = interstitialContainerResId;
	    this.imageWebViewResId = imageWebViewResId;
	    this.actionWebViewResIds = actionWebViewResIds;
    }

    @Override
    protected boolean makeAdRequest()
    {
	// Returns false without starting anything while a request is already outstanding.
	boolean result = true;
	if (outstandingRequest)
	{
	    result = false;
	}
	else
	{
	    outstandingRequest = true;
	    // Removing before posting leaves exactly one pending timeout for this request.
	    mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
	    mHandlerAdTimeout.postDelayed(mTimedOutAdTask, AD_TIMEOUT_LENGTH_MS);

	    // request the ad xml
	    (new Thread(new Runnable()
	    {
		@Override
		public void run()
		{
		    String urlToRequest = formatRequest();
		    Log.i(TagCommon.APEX, "Request from url: " + urlToRequest);
		    try
		    {
			int IO_BUFFER_SIZE = 4 * 1024;
			URL url = new URL(urlToRequest);
			InputStream content = new BufferedInputStream(url
				.openStream(), IO_BUFFER_SIZE);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource(content);

			ApexParserInterstitial handler = new ApexParserInterstitial();
			sp.parse(input, handler);
			// These fields are written on the request thread and read on the UI thread once
			// constructAndServeAd runs from the posted task.
			imageUrl = handler.imageUrl;
			impressionUrls = handler.impressionUrls;
			actions = handler.actions;
			// The views are built and the activity told on the UI thread
			if (imageUrl != null)
			{
			    mHandlerRequestResult.post(new Runnable()
			    {
				@Override
				public void run()
				{
				    constructAndServeAd();
				}
			    });
			}
			else
			{
			    mHandlerRequestResult.post(mRequestFailed);
			}

			content.close();
		    }
		    catch (Throwable tr)
		    {
			Log.e(ApexAdViewInterstitialDelegate.class, "Apex request error", tr);
			mHandlerRequestResult.post(mRequestFailed);
		    }
		    // Reached on both the success and failure paths, so the timeout task no longer fires
		    // once a result has been posted.
		    mHandlerAdTimeout.removeCallbacks(mTimedOutAdTask);
		}
	    }, "ApexRequestThread")).start();
	}
	return result;
	
    }

    /**
     * Record the impression with Ad Service
     */
    public void trackImpression()
    {
	// Each impression URL is requested once per call, so calling this twice reports the impression
	// twice.
	for (int i = 0; i < impressionUrls.size(); i++)
	{
	    String url = impressionUrls.get(i);
	    RemoteRequestDelegate.makeRequestWithURLString(url);
	}
    }

    /**
     * Perform the action associated with this interstitial
     * @param actionIndex - which action is being performed
     */
    public void performAction(int actionIndex)
    {
	// actionIndex indexes the parsed action list, so an index with no action throws from
	// ArrayList.get.
	ApexInterstitialAction action = actions.get(actionIndex);

	// Click-tracking URLs go out before the action itself is launched.
	for (int i = 0; i < action.clickURLs.size(); i++)
	{
	    String url = action.clickURLs.get(i);
	    RemoteRequestDelegate.makeRequestWithURLString(url);
	}

	Log.i(TagCommon.APEX, "The action string: " + action.actionString);

	if (action.actionString.startsWith("sms://"))
	{
	    String number = action.actionString.substring(6);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setType("vnd.android-dir/mms-sms");
	    intent.putExtra("address", number);
	    parentActivity.startActivity(intent);
	}
	else if (action.actionString.startsWith("phone://"))
	{
	    String number = action.actionString.substring(8);
	    parentActivity.startActivityForResult(new Intent(Intent.ACTION_DIAL,
		    Uri.parse("tel:" + number)), 1);
	}
	else
	{
	    // Any other action string is handed to ACTION_VIEW as a URI, typically a browser link.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.actionString));
	    parentActivity.startActivity(browserIntent);
	}
    }

    @Override
    protected String formatRequest()
    {
	// The zone id is the only value filled into the request.
	return String.format(
		"http://apex-ad.com/www/delivery/fc.php?script=bannerTypeHtml:amastAd:amastAd&zoneid=%s",
		zoneID);
    }
    
    protected void constructAndServeAd()
    {
        // Runs on the UI thread through mHandlerRequestResult. It only sets image URLs; the images
        // load later in loadImages.
        WebView interstitialImage = (WebView)parentActivity.findViewById(imageWebViewResId);
        interstitialImage.setWebViewClient(new ResizingWebViewClient());
        adImageView = new AsyncImageView(interstitialImage, "#000000", false);
        adImageView.setImageUrl(imageUrl);
        
        ArrayList<WebView> actionImageViews = new ArrayList<WebView>(actionWebViewResIds.length);
        for( int resId : actionWebViewResIds )
        {
            WebView view = (WebView) parentActivity.findViewById(resId);
            actionImageViews.add( view );
        }
        
        actionWebImageViews = new ArrayList<AsyncImageView>();
        // Actions beyond the action views given are not shown.
        for( int i = 0; i < actions.size() && i < actionImageViews.size(); i++ )
        {
            ApexInterstitialAction currentAction = actions.get(i);
            WebView currentActionImage = actionImageViews.get(i);
            
            currentActionImage.setWebViewClient(new ResizingWebViewClient());  // TODO do we need to do this for the action buttons too?
            AsyncImageView newImageView = new AsyncImageView(currentActionImage, "#000000", false);
            newImageView.setImageUrl(currentAction.mediaFile.mediaURL);
            
            actionWebImageViews.add(newImageView);
        }
        
        ((AdActivityDef)parentActivity).apexAdDidReceiveAd( parentActivity.findViewById(interstitialContainerResId), zoneID );
    }
    
    /**
     * Shows or hides the action WebViews and starts every image load. It must follow
     * constructAndServeAd, which creates adImageView and actionWebImageViews.
     */
    public void loadImages()
    {
        adImageView.loadImage();
        
        ArrayList<WebView> actionImageViews = new ArrayList<WebView>(actionWebViewResIds.length);
        for( int resId : actionWebViewResIds )
        {
            WebView view = (WebView) parentActivity.findViewById(resId);
            actionImageViews.add( view );
        }
        
        // Exactly four action slots are walked. With two prepared images, slots 0 and 1 become
        // visible and load, and slots 2 and 3 are made invisible.
        for( int i = 0; i < 4; i++ )
        {
            WebView currentActionImage = actionImageViews.get(i);
            
            if( i < actionWebImageViews.size() )
            {
                currentActionImage.setVisibility(View.VISIBLE);
                
                AsyncImageView currentImageView = actionWebImageViews.get(i);
                currentImageView.loadImage();
            }
            else
            {
                currentActionImage.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * After each page load it calls the page's own resize() JavaScript function.
     */
    private static class ResizingWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) 
        {
            view.loadUrl("javascript:resize()");
        }

    };
    
}
