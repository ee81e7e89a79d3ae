/*
 * Builds one Volley request queue on the application object and hands it out through a lazily
 * created shared instance. The constructor also creates an ImageLoader over that queue, backed by
 * an in-memory LRU map of bitmaps keyed by URL.
 */
package app.network;

import af.edu.milera.application.Milera;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ImageCache {
    
    public static ImageCache instance;
    
    public RequestQueue requestQueue;
    
    public ImageCache() {
        
        requestQueue = Volley.newRequestQueue(Milera.getInstance());
        
        new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            
            // Capacity is an eighth of the maximum heap in kilobytes, so a 256 MB heap gives
            // 262144 / 8 = 32768.
            public LruCache<String, Bitmap> memoryCache =
                    new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024L) / 8);
            
            @Override
            public Bitmap getBitmap(String url) {
                return memoryCache.get(url);
            }
            
            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                memoryCache.put(url, bitmap);
            }
        });
    }
    
    /**
     * Creates the instance on the first call, and every later call returns that same object and
     * its queue.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }
    
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
