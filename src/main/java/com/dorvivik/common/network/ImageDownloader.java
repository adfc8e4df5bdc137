package com.dorvivik.common.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.dorvivik.common.util.Log;
import com.dorvivik.common.view.DownloadedImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <p/>
 * This is a simple downloader that can be used to download images from the network asynchronously
 * and bind them to an ImageView.
 * <p/>
 * Use one of the public ImageDownloader#download(...) methods to request an image.
 * <p/>
 * 
 */
public abstract class ImageDownloader {

    private static final Class<?> TAG = ImageDownloader.class;
    
    // ImageView classes that are safe to set Bitmaps directly on
    private static final Class<?>[] RECYCLE_SAFE_IMAGE_VIEWS = new Class[] { DownloadedImageView.class };

    private static Mode mode = Mode.ASYNC;
    static ConcurrentLinkedQueue<BitmapDownloaderTask> taskBacklog;
    private static final int MAX_SAMPLE_SCALE = 8;
    
    private static final int DEFAULT_CACHE_PURGE_DELAY_MILLIS = 30 * 1000;
    
    public interface ImageDownloadListener {
    	/**
    	 * Notification that specified image has been downloaded and can be used to perform additional operations on the image or UI components.
    	 * 
    	 * @param imageView the manipulated ImageView
    	 * @param isSuccess whether or not the download was successful
    	 */
    	void onImageDownloadComplete(ImageView imageView, boolean isSuccess);
    }
    
    public enum Mode {
        NO_ASYNC_TASK, 
        NO_DOWNLOADED_DRAWABLE, 
        ASYNC
    }



    public static void setMode(Mode mode) {
        ImageDownloader.mode = mode;
        // Both caches are cleared whenever the mode changes.
        BitmapCache.clearCache();
    }
    
    public static void download(String url, ImageView imageView) {
    	download(url, imageView, null, Color.BLACK, 1);
    }
    
    /**
     * Download the specified image from the Internet and binds it to the provided ImageView with a
     * black fill color. The binding is immediate if the image is found in the cache and will be
     * done asynchronously otherwise. A null bitmap will be associated to the ImageView if an error
     * occurs.
     * 
     * @param url The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public static void download(String url, ImageView imageView, ImageDownloadListener imageDownloadListener) {
        download(url, imageView, imageDownloadListener, Color.BLACK, 1);
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The
     * binding is immediate if the image is found in the cache and will be done asynchronously
     * otherwise. A null bitmap will be associated to the ImageView if an error occurs.
     *
     * @param url The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public static void download(String url, ImageView imageView, int fillColor) {
    	download(url, imageView, null, fillColor, 1);
    }


    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The
     * binding is immediate if the image is found in the cache and will be done asynchronously
     * otherwise. A null bitmap will be associated to the ImageView if an error occurs.
     * 
     * @param url The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public static void download(String url, ImageView imageView, ImageDownloadListener listener, int fillColor) {
        download(url, imageView, listener, fillColor, 1);
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The
     * binding is immediate if the image is found in the cache and will be done asynchronously
     * otherwise. A null bitmap will be associated to the ImageView if an error occurs.
     * 
     * @param url The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     * @param imageDownloadListener ImageDownloadListener to notify upon image download completion
     * @param sampleScale The amount of downsampling to do on the bitmap as it is decoded.
     */
	public static void download(String url, ImageView imageView, ImageDownloadListener imageDownloadListener, int fillColor, int sampleScale) {

		// Each call pushes a scheduled purge back by 30 seconds; after cancelScheduledPurge it
		// does nothing.
		BitmapCache.delayScheduledPurge(DEFAULT_CACHE_PURGE_DELAY_MILLIS);//delay cache purge
		
		Bitmap bitmap = BitmapCache.get(url);
        if (bitmap == null) {
            forceDownload(url, imageView, imageDownloadListener, fillColor, sampleScale);
        } else {
            // Cancels a pending task for another URL so its late result does not replace the
            // cached bitmap set here.
            cancelPotentialDownload(imageView, url);
            imageView.setImageBitmap(bitmap);
            if (imageDownloadListener != null) {
            	imageDownloadListener.onImageDownloadComplete(imageView, true);
            }
        }
    }
    
    /**
     * Same as download but does not check for an existing cached bitmap and fires off a new downloader task
     * 
     * @param url - the url to download the image from
     * @param imageView - the imageview to download the image associated to
     * @param imageDownloadListener - download complete listener
     * @param fillColor - fill color while downloading
     */
	private static void forceDownload(String url, ImageView imageView, ImageDownloadListener imageDownloadListener, int fillColor, int sampleScale) {

		if (url == null) {
            // A null URL clears the view and returns without notifying the listener.
            imageView.setImageDrawable(null);
            return;
        }

        // False means this view already has a task for the same URL, so nothing new is started.
        // Only ASYNC mode installs the DownloadedDrawable that makes a task findable from its
        // view.
        if (cancelPotentialDownload(imageView, url)) {
            switch (mode) {
                case NO_ASYNC_TASK:
                    // Runs on the calling thread with no downsampling; sampleScale is not used in
                    // this mode.
                    Bitmap bitmap = downloadBitmap(url, 1, null);
                    BitmapCache.add(url, bitmap);
                    imageView.setImageBitmap(bitmap);
                    if (imageDownloadListener != null) {
                    	imageDownloadListener.onImageDownloadComplete(imageView, bitmap != null);
                    }
                    break;

                case NO_DOWNLOADED_DRAWABLE:
                    imageView.setMinimumHeight(156);
                    // No DownloadedDrawable is installed, so this task cannot later be found or
                    // cancelled through the view, and onPostExecute sets its result on the view
                    // whatever the view shows by then.
                    BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, imageDownloadListener, sampleScale);
                    task.safeExecute(url);
                    break;

                case ASYNC:
                    task = new BitmapDownloaderTask(imageView, imageDownloadListener, sampleScale);
                    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task, fillColor);
                    imageView.setImageDrawable(downloadedDrawable);
                    imageView.setMinimumHeight(156);
                    task.safeExecute(url);
                    break;
            }
        }
	}
	
    public static boolean isDownloading(ImageView imageView) {
    	BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
    	// Only finds tasks started in ASYNC mode, since only those are reachable from the view's
    	// drawable.
    	return bitmapDownloaderTask != null && !bitmapDownloaderTask.isCancelled();
    }
    
    /**
     * Passing "" cancels any task whose URL differs from it, which covers every real URL and a
     * task whose URL is still null.
     */
    public static boolean cancelDownload(ImageView imageView) {
    	//we're going to cancel without checking the new url and just simulate matching url's
    	return cancelPotentialDownload(imageView, "");
    }
    
    
	/**
	 * Cancelling a download by url is not supported.
	 * 
	 * @param url
	 * @return always false
	 */
    public static boolean cancelDownload(String url) {
    	return false;
    }

    
    
    private static boolean cancelPotentialDownload(ImageView imageView, String url) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
            	//cancel the old one as we're done with that
                bitmapDownloaderTask.safeCancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                // Null when the task has been garbage collected, as the drawable holds it weakly.
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
	static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    	
        private String url;
        /**
         * The view and listener are held weakly so a pending download does not keep them alive. A
         * listener with no other strong reference may be collected and is then never notified.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final int sampleSize;
        private final WeakReference<ImageDownloadListener> listenerReference;

        public BitmapDownloaderTask(ImageView imageView, ImageDownloadListener listener, int sampleSize) {
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            
            if (listener != null) {
            	listenerReference = new WeakReference<ImageDownloadListener>(listener);
            } else { 
            	listenerReference = null;
            }
            this.sampleSize = sampleSize;
        }
        
        /**
         * Executes the task, keeping a backlog of rejected tasks on older SDK versions
         * @param loadedUrl - the requested image url to download from
         */
        public void safeExecute(String loadedUrl) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		execute(loadedUrl);
        	} else {
	        	// Below SDK 11 the URL is stored before execute so a backlogged task can later be
	        	// started with its own URL. The class lock serialises every backlog change.
	        	synchronized (BitmapDownloaderTask.class) {
	        		
		        	this.url = loadedUrl;
		        	BitmapDownloaderTask safelyExecutedTask = this;
		        	
		        	//check if we have backlogged downloads. in which case, add ourself and execute the next one
		        	if (taskBacklog != null && !taskBacklog.isEmpty()) {
		        		taskBacklog.add(this);
		        		// Backlogged tasks keep FIFO order: this task goes to the tail and the
		        		// head is the one started.
		        		safelyExecutedTask = taskBacklog.peek();
					}
		        	 	            
		            try {
		            	safelyExecutedTask.execute(safelyExecutedTask.url);
						
						if (safelyExecutedTask != this) {
							//no exception, so actually remove it from the queue
							taskBacklog.poll();
						}
		            	
		            } catch (IllegalStateException e) {	
		            	//already running, check to see if we need to remove it from the backlog
		            	if (safelyExecutedTask == taskBacklog.peek()) {
		            		// An IllegalStateException means the task was already started, so it
		            		// leaves the backlog instead of being tried again.
		            		taskBacklog.poll();
		            	}
		            } catch (RejectedExecutionException e) {
		            	//received an error on the current task, so let's add it to our own queue
		            	if (taskBacklog == null) {
		            		//if it's null add a new queue
            				taskBacklog = new ConcurrentLinkedQueue<BitmapDownloaderTask>();
            			}
		            	
		            	//however, queue this to the back of the line. we can't add the safelyExecutedTask which could be the head of the backlog
		        		if (safelyExecutedTask == this) {
		        			// When the head was the one rejected it stays at the head, and this
		        			// task was already appended above, so only a directly rejected task is
		        			// added here.
		        			taskBacklog.add(this);
		        		}
		            }		            
	        	}
        	}
        }
        
        /**
         * Cancels the task and removes it from the backlog.
         */
    	public void safeCancel(boolean mayInterruptIfRunning) {
    		//local cancel
    		cancel(mayInterruptIfRunning);
    		
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {		
	    		synchronized (BitmapDownloaderTask.class) {
	    			// Removing it from the backlog keeps a cancelled task from ever being started
	    			// by onThreadFreed.
	    			if (taskBacklog != null) {
	    				//let's just remove this task from the queue so we don't have to process it
	    				taskBacklog.remove(this);
	    			}
	    		}
    		}
    	}

    	private void onThreadFreed() {

    		//once we're done downloading, we can continue to download more from the queue
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    			
	    		synchronized (BitmapDownloaderTask.class) {
	
		        	if (taskBacklog != null) {
		        		
			        	while (!taskBacklog.isEmpty()) {
			        		
			        		//keep looping in case there's still more in the backlog that can be executed
			        		BitmapDownloaderTask safelyExecutedTask = taskBacklog.peek();
			        		try {
			        			// Starts backlogged tasks in order until the executor rejects one;
			        			// the rejected head stays queued for the next finished task.
			        			safelyExecutedTask.execute(safelyExecutedTask.url);
								
								//no exception, so actually remove it from the queue
								taskBacklog.poll();
				            	
				            } catch (IllegalStateException e) {	
				            	//already running, check to see if we need to remove it from the backlog
				            	if (safelyExecutedTask == taskBacklog.peek()) {
				            		taskBacklog.poll();
				            	}
				            } catch (RejectedExecutionException e) {
				            	//the thread queue is full; leave the rest for the next call
				            	break;
				            }	
			        	}				
		        	}
				}
    		}
    	}
    	
        @Override
        protected Bitmap doInBackground(String... params) {
            // On SDK 11 and above url is first set here, on the background thread. Until then it
            // is null, so cancelPotentialDownload treats a task not yet started as downloading a
            // different URL and cancels it.
            url = params[0];
            return downloadBitmap(url, sampleSize, this);
        }
        


        /**
         * The backlog is advanced first so queued downloads start even when the view is gone or no
         * longer tied to this task.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	//	get the next image ready on our queue
        	onThreadFreed();
        	
        	//only add on when it's actually SUCCESS!
        	if (bitmap != null) {
        		BitmapCache.add(url, bitmap);
        	}
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                // Or if we don't use any bitmap to task association
                // (NO_DOWNLOADED_DRAWABLE mode)
                if (imageView != null && ((this == bitmapDownloaderTask) || (mode != Mode.ASYNC))) {
                    imageView.setImageBitmap(bitmap);
                    if (listenerReference != null) {
                    	ImageDownloadListener listener = listenerReference.get();
                    	if (listener != null) {
                    		listener.onImageDownloadComplete(imageView, bitmap != null);
                    	}
                    }
                }
            }
        }
    }

    /** A fake Drawable that will be attached to the imageView while the download is in progress. */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
        	this(bitmapDownloaderTask, Color.BLACK);
        }
        
        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask, int argb) {
        	super(argb);
        	bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    static Bitmap downloadBitmap(String urlString, int sampleSize, BitmapDownloaderTask task) {
    	HttpClient httpClient;
		try {
			httpClient = new DefaultHttpClient();
		} catch (IllegalArgumentException e1) {
			Log.e(TAG, "Error creating Http Client", e1);
			return null;
		}
		
        HttpGet request;
        
        try {
        	request  = new HttpGet(urlString);
        } catch (IllegalArgumentException e1) {
        	Log.w(TAG, "Error with url: " + urlString);
        	//escape the invalid characters ourselves instead of making the request fail
        	try {//pull it apart
	        	URL url = new URL(urlString);
        		// The multi-argument URI constructor quotes characters illegal in each part, e.g.
        		// a space in the path becomes %20, so a URL HttpGet rejected can still be
        		// requested.
        		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());//put it back together
        		request = new HttpGet(uri.toURL().toExternalForm());
        	} catch (Exception e) {
				Log.e(TAG, "Error with url, unable to correct: " + urlString, e1);
				return null;
			}
        }

        boolean initializedStream = false;
        
        // Checked once, before the request; a cancel after this point does not stop the download.
        if (task != null && task.isCancelled()) {
        	return null;
        }

        try {
            HttpResponse response = httpClient.execute(request);
            final int statusCode = response.getStatusLine().getStatusCode();
            
            // Any status other than 200, including other 2xx codes, yields null.
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w(ImageDownloader.TAG, "Error " + statusCode + " while retrieving bitmap from " + urlString);
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    initializedStream = true;
                    
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    
                    // The flushed input stream fixes anomalies in the
                    // network bitmap stream downloads
                    final Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream), null, options);
                    return bitmap;
                    
                } finally {
                    // Closing the stream and consuming the entity run on every exit from the
                    // decode, including an out-of-memory error.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            request.abort();
            Log.w(ImageDownloader.TAG, "I/O error while retrieving bitmap from " + urlString, e);
        } catch (IllegalStateException e) {
            request.abort();
            Log.w(ImageDownloader.TAG, "Incorrect URL: " + urlString);
        } catch (Exception e) {
            request.abort();
            Log.w(ImageDownloader.TAG, "Error while retrieving bitmap from " + urlString, e);
        } catch (OutOfMemoryError e) {
        	request.abort();
        	String message = "Ran out of memory trying to download image: " + urlString;
        	// Retries only when decoding ran out of memory, each time doubling the sample size and
        	// reopening the connection. Starting at 1 this tries 1, 2, 4 and 8; starting at 3 it
        	// tries 3, 6 and 12, since any size below 8 gets one more try. Running out before the
        	// stream opened is logged as an error and gives null.
        	if (initializedStream && sampleSize < MAX_SAMPLE_SCALE) {
        		if (task == null || !task.isCancelled()) {
        			Log.w(TAG, message, e);
            		return downloadBitmap(urlString, sampleSize*2, task);//continue with a smaller sample size
        		}
        	} else {
        		Log.e(TAG, message, e);
        	}
        } finally {
        	// Each download has its own client: shutting it down closes its connection, also
        	// when an error status left the body unread.
        	httpClient.getConnectionManager().shutdown();
        }
        
        return null;
    }

    /**
     * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
     * <p/>
     * 
     */
    static class FlushedInputStream extends FilterInputStream {

    	public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                // skip may return 0 before EOF; reading one byte tells EOF apart from a stalled
                // skip. The result is less than n only at EOF, e.g. skip(10) with 4 bytes left
                // returns 4.
                long bytesSkipped = this.in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1;// we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
