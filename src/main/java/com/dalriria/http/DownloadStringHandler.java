package com.dalriria.http;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class DownloadStringHandler extends AsyncHandler<OnDownloadStringCompletedListener> {

    private Handler handler;

	public DownloadStringHandler(AbstractHttpClient client,
			HttpContext httpContext, HttpEntityEnclosingRequestBase request,
			OnDownloadStringCompletedListener listener) {
		super(client, httpContext, request, listener);
		initHandler();
	}

	/**
	 * Binds to the constructing thread's Looper, which must exist, and forwards messages to
	 * handleMessage.
	 */
	private void initHandler() {

	    handler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	DownloadStringHandler.this.handleMessage(msg);
	        }
	    };
	}

	/**
	 * Falls back to a Message with no target carrying the same what and obj.
	 */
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
		
	}

	@Override
	public void run() {

	}

}
