/*
 * Downloads a response body as text on a pool thread and posts a WebStringResult to the listener
 * through a Handler bound to the constructing thread. run executes the request once, with no
 * retry. An interrupted thread delivers nothing.
 */
package com.dalriria.http;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class DownloadStringHandler extends AsyncHandler<OnDownloadStringCompletedListener> {

    private Handler handler;

	public DownloadStringHandler(AbstractHttpClient client,
			HttpContext httpContext, HttpEntityEnclosingRequestBase request,
			OnDownloadStringCompletedListener listener) {
		super(client, httpContext, request, listener);
		initHandler();
	}

	private void initHandler() {

	    handler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	DownloadStringHandler.this.handleMessage(msg);
	        }
	    };
	}

	protected Message createMessage(int messageHeader, Object response) {
	
		Message msg = null;
		if (handler != null) {
			msg = handler.obtainMessage(messageHeader, response);
		}
		else {
			msg = new Message();
			msg.what = messageHeader;
			msg.obj = response;
		}
		
		return msg;
	}
	
	protected void handleMessage(Message msg) {
		// Only results are posted: this class keeps the base publishProgress, which does nothing,
		// and reads the body without readBody.
		if (msg.what == MESSAGE_RESULT) {
			getListener().OnWebStringCompletedResult((WebStringResult) msg.obj);
		}
	}

	/**
	 * Reads the body as text; a status outside 2xx or a failed connection gives an error result.
	 * A cancelled job delivers nothing.
	 */
	@Override
	public void run() {
		WebStringResult result;
		try {
			HttpResponse response = execute();
			int status = response.getStatusLine().getStatusCode();
			// A missing body becomes the empty string; EntityUtils uses the response's declared
			// charset and falls back to UTF-8 when none is given.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			boolean success = status >= 200 && status < 300;
			// A failed status keeps the reason phrase but drops the body.
			result = new WebStringResult(success ? body : null, status, response.getStatusLine().getReasonPhrase(), success);
		} catch (IOException e) {
			result = new WebStringResult(null, 0, e.getMessage(), false);
		}
		if (!isCancelled()) {
			createMessage(MESSAGE_RESULT, result).sendToTarget();
		}
	}

}
