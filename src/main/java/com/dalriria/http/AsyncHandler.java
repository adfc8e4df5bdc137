package com.dalriria.http;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Base job for the background pool. It holds the client, context, request and listener a subclass
 * needs to run one HTTP call, and T limits listeners to IAsyncListener types.
 */
public class AsyncHandler<T extends IAsyncListener> implements Runnable {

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
     * Does nothing here, so a handler that does not override run submits no request.
     */
    @Override
    public void run() {

        // let subclasses provide a specific implementation
    }
}
