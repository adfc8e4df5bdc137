/*
 * Plain holder for an interstitial action: one of the seven ACTION_ codes (0 to 6), its string,
 * click URLs and an optional media file.
 */
package com.dorvivik.common.apex;

import java.util.ArrayList;

public class ApexInterstitialAction
{
	static final int ACTION_WEBSITE  = 0;
	static final int ACTION_DOWNLOAD = 1;
	static final int ACTION_INSTALL  = 2;
	static final int ACTION_PLAY     = 3;
	static final int ACTION_CALL     = 4;
	static final int ACTION_SMS      = 5;
	static final int ACTION_MAP      = 6;
	
	public String actionString;
	public int actionType;
	public ArrayList<String> clickURLs = new ArrayList<String>();
	public ApexMediaFile mediaFile;
	

}
