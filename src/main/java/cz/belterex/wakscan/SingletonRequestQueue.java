/*
 * Keeps one Volley RequestQueue per process; getInstance is synchronized so concurrent first calls
 * build only one, and the queue holds the application context rather than an activity.
 */
package cz.belterex.wakscan;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, created on first use with the application context.
 */
public class SingletonRequestQueue {

    private static SingletonRequestQueue mInstance;
    private final RequestQueue mRequestQueue;

    private SingletonRequestQueue(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized SingletonRequestQueue getInstance(Context context) {
        // Once the instance exists, the context passed by later calls is not used.
        if (mInstance == null) {
            mInstance = new SingletonRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
