package com.dalriria.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Base job for the background pool. It holds the client, context, request and listener a subclass
 * needs to run one HTTP call, and T limits listeners to IAsyncListener types.
 */
public class AsyncHandler<T extends IAsyncListener> implements Runnable {

    /** Message kinds the subclasses post to the thread that started the request. */
    protected static final int MESSAGE_RESULT = 0;
    protected static final int MESSAGE_PROGRESS = 1;

    private HttpUriRequest request;
    private HttpContext httpContext;
    private AbstractHttpClient client;
    private T listener;

    public AsyncHandler(AbstractHttpClient client,
                        HttpContext httpContext,
                        HttpUriRequest request,
                        T listener) {

        this.client = client;
        this.httpContext = httpContext;
        this.request = request;
        this.listener = listener;
    }

    protected AbstractHttpClient getClient() {
        return this.client;
    }

    protected HttpContext getHttpContext() {
        return httpContext;
    }

    protected HttpUriRequest getRequest() {
        return this.request;
    }

    protected T getListener() {
        return this.listener;
    }

    /**
     * Sends the request and returns the response, whatever its status.
     */
    protected HttpResponse execute() throws IOException {
        return client.execute(request, httpContext);
    }

    /**
     * True once InternetClient has cancelled this job: its result is then not delivered.
     */
    protected boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Copies the body to out, reporting the amount read after each block through publishProgress.
     */
    protected void readBody(HttpEntity entity, OutputStream out) throws IOException {
        long length = entity.getContentLength();
        InputStream in = entity.getContent();
        try {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                publishProgress(new WebFileProgressResult(total, length > 0 ? (int) (total * 100L / length) : 0));
            }
        } finally {
            in.close();
        }
    }

    /**
     * Called on the pool's thread as the body arrives; does nothing here.
     */
    protected void publishProgress(WebFileProgressResult progress) {
    }

    /**
     * Does nothing here, so a handler that does not override run submits no request.
     */
    @Override
    public void run() {

        // let subclasses provide a specific implementation
    }
}
