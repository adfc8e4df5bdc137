package com.dalriria.http;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class InternetClient {
	
	/**
	 * Cached pool: it starts a thread when none is idle and reuses idle threads.
	 */
	private static ThreadPoolExecutor threadPool = 
		(ThreadPoolExecutor) Executors.newCachedThreadPool();
		
	/**
	 * Values are weak references, so a tracked Future may be collected and then get() returns
	 * null.
	 */
	private static Map<String, WeakReference<Future>> 
		requestMap = new WeakHashMap<String, WeakReference<Future>>();  
	
    public static HttpGetRequest createGet(String url, Context ctx) {
    	
		return new HttpGetRequest(url, ctx);
	}
    
    public static HttpPostRequest createPost(String url, Context ctx) {
    	
		return new HttpPostRequest(url, ctx);
	}

    /**
     * Runs the job on the pool. Its Future is recorded unless the name's recorded job is still
     * running.
     */
    protected static void submitJob(String threadName, AsyncHandler job) {

    	// Submit job, get canceller object back
    	Future executingJob = threadPool.submit(job);
    	WeakReference<Future> runningJob = new WeakReference<Future>(executingJob);
    	
    	// Only one running job per thread name is tracked
		WeakReference<Future> request = requestMap.get(threadName);
		if (request == null || request.get() == null || request.get().isDone()) {
			addRequest(threadName, runningJob);
		}
    }
    
    protected static void addRequest(String name, WeakReference<Future> runningRequest) {
    	requestMap.put(name, runningRequest);
    }
    
    /**
     * Cancels with interrupt, then drops the entry even if its Future was already collected.
     */
    public static void cancelRequest(String threadName) {

    	if (requestMap != null) {
    		
    		if (requestMap.containsKey(threadName)) {
    		
	    		Future req = requestMap.get(threadName).get();
	    		if (req != null) {
	    			req.cancel(true);
	    		}
	    		
	    		requestMap.remove(threadName);
	    	}
    	}
    }
    
    // Basically for shutdown
    public static void cancelAllRequests() {

    	// Cancel all requests; iterate a copy since cancelRequest removes entries
    	for (String threadName : new ArrayList<String>(requestMap.keySet())) {
    		cancelRequest(threadName);
    	}
    	
    	// Shutdown the thread pool executor
    	if (threadPool != null) {
    		
    		// shutdownNow interrupts running jobs, and later submits to this pool are rejected.
    		if (!threadPool.isShutdown()) {
    			
    			threadPool.shutdownNow();
    		}
    	}
    }
}
