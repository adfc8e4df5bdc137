package com.dalriria.http;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class DownloadFileHandler extends AsyncHandler<OnDownloadFileListener> {

    private Handler handler;
    private OnDownloadFileListener listener;

	public DownloadFileHandler(AbstractHttpClient client,
			HttpContext httpContext, HttpEntityEnclosingRequestBase request,
			OnDownloadFileListener listener) {
		super(client, httpContext, request, listener);
		this.listener = listener;
		initHandler();
	}

	/**
	 * new Handler() binds to the Looper of the constructing thread and throws if that thread has
	 * none, so construct this where a Looper exists.
	 */
	private void initHandler() {

	    handler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	DownloadFileHandler.this.handleMessage(msg);
	        }
	    };
	}

	/**
	 * Relies on the handler created in the constructor.
	 */
	protected Message createMessage(int messageHeader, Object response) {
	
		return handler.obtainMessage(messageHeader, response);
	}
	
	protected void handleMessage(Message msg) {
		
	}

	@Override
	public void run() {
		
	}

}
