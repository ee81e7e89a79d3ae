package app.network;

import af.edu.milera.application.Milera;

import android.graphics.Bitmap;
import android.util.LruCache;

import l.b.b.j_2;
import l.b.b.o.k_2;
import l.b.b.o.p_2;

public class ImageCache {
    
    public static ImageCache instance;
    
    public j_2 requestQueue;
    
    public ImageCache() {
        
        requestQueue = p_2.a(Milera.getInstance());
        
        new k_2(requestQueue, new k_2.e() {
            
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
    
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }
    
    public j_2 getRequestQueue() {
        return requestQueue;
    }
}
