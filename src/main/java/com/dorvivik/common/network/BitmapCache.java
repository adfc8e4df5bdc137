package com.dorvivik.common.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.dorvivik.common.util.Utils;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responsible for storing and retrieving downloaded images. </n>
 * A lruCache is used for in memory caching once it has been initialized.</n>
 * A {@link SoftReference} based cache is used otherwise.</n>
 * 
 * A secondary soft cache is used as a backup for the lruCache in case it overflows</n>
 * The cache can be scheduled to be purged, and the scheduled purge can be delayed or cancelled.
 * 
 */
public class BitmapCache {

	private static final int BYTES_PER_MB = 1048576;
	private static LruCache<String, Bitmap> hardCache;
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Starts true so delayScheduledPurge can schedule a purge before schedulePurge was ever
	 * called.
	 */
	private static boolean purgeScheduled = true;
	
	/**
	 * Posting to the main looper means clearCache always runs on the main thread, whichever thread
	 * scheduled it.
	 */
	private static final Handler purgeHandler = new Handler(Looper.getMainLooper());
    private static final Runnable purger = new Runnable() {
        public void run() { clearCache(); }
    };

    /**
     * Whether or not to recycle bitmaps once they are released from the hard cache without being moved to the soft cache.
     */
    static boolean recycleReleasedImages;
    
    /**
	 * Allocates a portion of the allocated memory to the hard cache. If the user
	 * supports a minimum SDK of 12, this method should be called thus allocating
	 * memory to the more efficient in memory {@link LruCache}.
	 * <p>
	 * If this method is never called, only the soft cache is used
	 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static void initializeHardCache(Context ctx, final int memoryReserveMB, final float maxMemUsage, boolean recycleReleasedImages) {
		BitmapCache.recycleReleasedImages = recycleReleasedImages;
        synchronized (ImageDownloader.class) {
            if (hardCache == null) {
            	final int memClass = Utils.getMemoryMb(ctx);
            	// The limit is a byte count, the same unit sizeOf returns. Example: a 64 MB memory
            	// class, a 16 MB reserve and 0.5 usage give (64 - 16) * 1048576 * 0.5 = 25165824
            	// bytes. A reserve at or above the memory class gives a limit of zero or less,
            	// which LruCache rejects.
            	final int maxCacheSizeInBytes = (int) ( (memClass-memoryReserveMB) * BYTES_PER_MB * maxMemUsage);//max mem usage here

                hardCache = new LruCache<String, Bitmap>(maxCacheSizeInBytes) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        int size = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            size = value.getByteCount();
                        } else {
                            // Assumes 4 bytes per pixel whatever the bitmap config, e.g. a 100 x
                            // 50 bitmap counts as 20000 bytes.
                            size = value.getWidth() * value.getHeight() * 4; //32 bits per pixel
                        }
                        return size;
                    }

                    @Override
                    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        super.entryRemoved(evicted, key, oldValue, newValue);
                        // An evicted entry goes to the secondary soft cache that can be garbage collected
                        if (evicted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            softCache.put(key, new SoftReference<Bitmap>(oldValue));
                        } else if (BitmapCache.recycleReleasedImages && oldValue != newValue) {
                        	// A bitmap put again under its own URL is still in use
                        	oldValue.recycle();
                        }
                    }
                };
            }
        }
	}
    
    /**
     * Add the returned bitmap to the hard cache if it has been initialized, otherwise to the soft cache
     * 
     * @param url - image URL, used as key
     * @param bitmap - the downloaded bitmap; null is ignored
     */
    public static void add(String url, Bitmap bitmap) {
        if (bitmap != null) {
            if (hardCache != null) {
                hardCache.put(url, bitmap);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	softCache.put(url, new SoftReference<Bitmap>(bitmap));
            }
        }
    }
    
    /**
     * Attempts to get the bitmap from the cache given a unique url (or other identifier)
     * 
     * @param url - the unique identifier of the object
     * @return null or the bitmap
     */
    public static Bitmap get(String url) {
    	Bitmap bitmap = null;
        if (hardCache != null) {
            // First try the hard reference cache
        	boolean removeFromSoftCache = false;
            synchronized (hardCache) {
                bitmap = hardCache.get(url);
                if (bitmap == null) {
                    // Retrieve the bitmap from the soft reference cache
                    SoftReference<Bitmap> bitmapReference = softCache.get(url);
                    if (bitmapReference != null) {
                        bitmap = bitmapReference.get();
                        if (bitmap != null) {
                            // Bitmap found in soft cache, add it back to the hard cache
                            hardCache.put(url, bitmap);
                        }
                        // Set even when the soft referent was already collected, so cleared
                        // references are dropped as well.
                        removeFromSoftCache = true;
                    }
                }
            }
            if (removeFromSoftCache) {
            	//to save ram let's remove it from the soft cache as it resides on the hard cache now
                softCache.remove(url);
            }
        } else {
            // Without a hard cache, a hit stays in the soft cache.
            SoftReference<Bitmap> bitmapReference = softCache.get(url);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
            }
        }
        return bitmap;
    }
    
    /**
     * Attempt to clear the cache within the requested interval
     * 
     * @param delayMillis - the requested delay before the cache is cleared
     */
    public static void schedulePurge(int delayMillis) {

        synchronized (purgeHandler) {
            // Remove any pending purge calls
            purgeHandler.removeCallbacks(purger);
            // Purge the cache after the requested delay
            purgeHandler.postDelayed(purger, delayMillis);
            purgeScheduled = true;
        }
    }
    
    /**
     * Attempt to clear the cache within the requested interval <b>only if purging has not been cancelled</b>.
     * <br><b>Note:</b> After {@link BitmapCache#cancelScheduledPurge()}, only {@link BitmapCache#schedulePurge(int)} enables purging again.
     * 
     * @param delayMillis - the requested delay before the cache is cleared
     */
    public static void delayScheduledPurge(int delayMillis) {
    	if (purgeScheduled) {
    		schedulePurge(delayMillis);
    	}
    }

    /**
     * Cancel any pending purge calls
     */
    public static void cancelScheduledPurge() {
    	synchronized (purgeHandler) {
            purgeScheduled = false;
            purgeHandler.removeCallbacks(purger);
        }
    }

    /**
     * Performs the actual cache clean up
     */
    public static void clearCache() {
    	if (hardCache != null) {
    		// evictAll reports every entry as evicted, so entryRemoved first moves them all into
    		// the soft cache. Clearing the soft cache afterwards is what actually drops them, so
    		// this order must stay.
    		hardCache.evictAll();
    	}
        softCache.clear();
    }
	
	
	
}
