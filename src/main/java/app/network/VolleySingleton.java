package app.network;

import com.android.volley.RequestQueue;

/**
 * The app's one Volley queue under the name some screens use: it hands out the queue that
 * ImageCache holds, so requests added through either class share it.
 */
public class VolleySingleton {

    public static VolleySingleton instance;

    public static VolleySingleton getInstance() {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return ImageCache.getInstance().getRequestQueue();
    }
}
