/*
 * Downloads a response body to a temporary file on a pool thread and reports progress and a final
 * WebFileResult to the listener. run executes the request and streams the body through readBody.
 * Each progress call returns here and is posted as a message. handleMessage, running on the thread
 * that built this object, routes each message by kind to one of the listener's two callbacks. The
 * thread's interrupt flag, set by cancellation, stops delivery.
 */
package com.dalriria.http;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class DownloadFileHandler extends AsyncHandler<OnDownloadFileListener> {

    private Handler handler;

	public DownloadFileHandler(AbstractHttpClient client,
			HttpContext httpContext, HttpEntityEnclosingRequestBase request,
			OnDownloadFileListener listener) {
		super(client, httpContext, request, listener);
		initHandler();
	}

	private void initHandler() {

	    // A Handler built without a Looper binds to the constructing thread's Looper, so this
	    // object must be created on such a thread; listener callbacks run there.
	    handler = new Handler () {
	        @Override
	        public void handleMessage(Message msg) {
	        	DownloadFileHandler.this.handleMessage(msg);
	        }
	    };
	}

	protected Message createMessage(int messageHeader, Object response) {
	
		return handler.obtainMessage(messageHeader, response);
	}
	
	protected void handleMessage(Message msg) {
		if (msg.what == MESSAGE_PROGRESS) {
			getListener().OnProgressUpdatedResult((WebFileProgressResult) msg.obj);
		} else {
			getListener().OnWebFileCompletedResult((WebFileResult) msg.obj);
		}
	}

	@Override
	protected void publishProgress(WebFileProgressResult progress) {
		if (!isCancelled()) {
			createMessage(MESSAGE_PROGRESS, progress).sendToTarget();
		}
	}

	/**
	 * Saves the body to a new file in the temporary directory, with the extension of the URL's
	 * file; a status outside 2xx or a failed connection gives an error result. A cancelled job
	 * delivers nothing and keeps no file.
	 */
	@Override
	public void run() {
		WebFileResult result;
		File file = null;
		try {
			HttpResponse response = execute();
			int status = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			if (status >= 200 && status < 300 && response.getEntity() != null) {
				String name = getRequest().getURI().getPath();
				name = name.substring(name.lastIndexOf('/') + 1);
				// The suffix is the name's extension: the path /docs/report.pdf gives .pdf. A name
				// such as .profile, or one with no dot, gives null, so createTempFile uses .tmp.
				file = File.createTempFile("download", name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : null);
				OutputStream out = new FileOutputStream(file);
				try {
					readBody(response.getEntity(), out);
				} finally {
					out.close();
				}
				result = new WebFileResult(file, status, reason, true);
			} else {
				if (response.getEntity() != null) {
					// Drains the error body so the connection can be released.
					response.getEntity().consumeContent();
				}
				result = new WebFileResult(null, status, reason, false);
			}
		} catch (IOException e) {
			// A partly written file from a failed read is removed.
			if (file != null) {
				file.delete();
			}
			result = new WebFileResult(null, 0, e.getMessage(), false);
		}
		if (isCancelled()) {
			if (result.getFile() != null) {
				result.getFile().delete();
			}
		} else {
			createMessage(MESSAGE_RESULT, result).sendToTarget();
		}
	}

}
