/*
 * Fetches an image on a pool thread, retrying failed sends as the client's retry handler allows,
 * and posts progress and a WebImageResult to the listener. run gets a response from
 * submitRequestWithRetries, streams the body through readBody, and decodes it. readBody's progress
 * calls return here as messages. handleMessage, on the thread that created this object, dispatches
 * each message by its kind. Nothing is delivered once cancellation has interrupted the thread.
 */
package com.dalriria.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class DownloadImageHandler extends AsyncHandler<OnDownloadImageListener> {

    private Handler handler;
    
    /**
     * Attempts counted across retries and passed to the retry handler; it starts at zero for each
     * handler and is never reset.
     */
    private int executionCount;

	public DownloadImageHandler(AbstractHttpClient client,
			HttpContext httpContext, HttpUriRequest request,
			OnDownloadImageListener listener) {
		super(client, httpContext, request, listener);
		initHandler();
	}

	private void initHandler() {

	    handler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	DownloadImageHandler.this.handleMessage(msg);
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
		if (msg.what == MESSAGE_PROGRESS) {
			getListener().OnProgressUpdatedResult((WebFileProgressResult) msg.obj);
		} else {
			getListener().OnWebImageCompletedResult((WebImageResult) msg.obj);
		}
	}

	@Override
	protected void publishProgress(WebFileProgressResult progress) {
		if (!isCancelled()) {
			createMessage(MESSAGE_PROGRESS, progress).sendToTarget();
		}
	}
	
	private HttpResponse submitRequest() 
		throws IOException {

        return execute();
	}

	/**
	 * Decodes the body into a Bitmap; a status outside 2xx, a body that is no image or a failed
	 * connection gives an error result. A cancelled job delivers nothing.
	 */
	@Override
	public void run() {
		WebImageResult result;
        try {
    		HttpResponse response = submitRequestWithRetries();
    		int status = response.getStatusLine().getStatusCode();
    		String reason = response.getStatusLine().getReasonPhrase();
    		Bitmap image = null;
    		if (response.getEntity() != null) {
    			ByteArrayOutputStream body = new ByteArrayOutputStream();
    			// The body is read, with progress reported, whatever the status; only a 2xx body
    			// is decoded.
    			readBody(response.getEntity(), body);
    			if (status >= 200 && status < 300) {
    				image = BitmapFactory.decodeByteArray(body.toByteArray(), 0, body.size());
    			}
    		}
    		// Success means a bitmap was decoded, so a 2xx body that BitmapFactory cannot decode
    		// gives success false with the real status kept.
    		result = new WebImageResult(image, status, reason, image != null);
        }
        catch (ConnectException e) {

        	// Reached once retries are refused; the message joins the last failure's message with
        	// this exception's own.
        	result = getErrorResult(String.format("%s \n %s", 
        			e.getCause().getMessage(), 
        			e.getMessage()));
        }
        catch (IOException e) {
        	result = getErrorResult(e.getMessage());
        }
        if (!isCancelled()) {
        	createMessage(MESSAGE_RESULT, result).sendToTarget();
        }
	}
	
	private WebImageResult getErrorResult(String errorMsg) {
		
		return new WebImageResult(null, 0, errorMsg, false);
	}
	
	
    /**
     * Repeats the request while the client's HttpRequestRetryHandler allows it, passing each
     * failure and the running attempt count. When the handler refuses, the last failure is wrapped
     * as the cause of a ConnectException.
     */
    private HttpResponse submitRequestWithRetries() 
		throws ConnectException {

		IOException cause = null;
		boolean retry = true;
		HttpRequestRetryHandler retryHandler = getClient().getHttpRequestRetryHandler();
		while (retry) {
		    try {
		        return submitRequest();
		    } 
		    catch (IOException ex) {
		        cause = ex;
		        // Pre-increment makes the first failure attempt 1.
		        retry = retryHandler.retryRequest(cause, ++executionCount, getHttpContext());
		    } 
		    catch (NullPointerException ex) {
		        // treat an NPE from the HTTP client as a retryable I/O failure
		        cause = new IOException("NPE in HttpClient" + ex.getMessage());
		        retry = retryHandler.retryRequest(cause, ++executionCount, getHttpContext());
		    }
		}
		
	    ConnectException ex = new ConnectException();
	    ex.initCause(cause);
	    throw ex;
   }

}
