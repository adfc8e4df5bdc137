package com.dalriria.http;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class DownloadImageHandler extends AsyncHandler<OnDownloadImageListener> {

    private Handler handler;
    
    private int executionCount;

	public DownloadImageHandler(AbstractHttpClient client,
			HttpContext httpContext, HttpUriRequest request,
			OnDownloadImageListener listener) {
		super(client, httpContext, request, listener);
		initHandler();
	}

	/**
	 * Binds to the constructing thread's Looper and forwards every message to this instance's
	 * handleMessage.
	 */
	private void initHandler() {

	    handler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	DownloadImageHandler.this.handleMessage(msg);
	        }
	    };
	}

	/**
	 * Without a handler this builds a plain Message with the same what and obj but no target.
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
	
	private void submitRequest() 
		throws IOException {

        getClient().execute(getRequest());
	}

	@Override
	public void run() {
		
        try {
    		submitRequestWithRetries();
        }
        catch (ConnectException e) {

        	// The cause is never null here, because the retry loop only exits after a failed
        	// attempt has set it.
        	String.format("%s \n %s", 
        			e.getCause().getMessage(), 
        			e.getMessage());
        }
	}
	
	private WebImageResult getErrorResult(String errorMsg) {
		
		return new WebImageResult(null, 0, errorMsg, false);
	}
	
	
    /**
     * Retries until the client's HttpRequestRetryHandler declines. executionCount is a field, so
     * the count keeps growing across calls on this instance. A success returns at once.
     */
    private void submitRequestWithRetries() 
		throws ConnectException {

		IOException cause = null;
		boolean retry = true;
		HttpRequestRetryHandler retryHandler = getClient().getHttpRequestRetryHandler();
		while (retry) {
		    try {
		        submitRequest();
		        return;
		    } 
		    catch (IOException ex) {
		        cause = ex;
		        // Pre-increment passes 1 after the first failure, 2 after the second, and so on.
		        retry = retryHandler.retryRequest(cause, ++executionCount, getHttpContext());
		    } 
		    catch (NullPointerException ex) {
		        // treat an NPE from the HTTP client as a retryable I/O failure
		        cause = new IOException("NPE in HttpClient" + ex.getMessage());
		        retry = retryHandler.retryRequest(cause, ++executionCount, getHttpContext());
		    }
		}
		
	    // The last failure becomes the cause, so callers can still read the original IOException.
	    ConnectException ex = new ConnectException();
	    ex.initCause(cause);
	    throw ex;
   }

}
