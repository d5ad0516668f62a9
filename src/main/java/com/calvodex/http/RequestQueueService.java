/*
 * Keeps one Volley RequestQueue for the whole process behind a lazily built singleton; the first
 * getInstance call creates it and later calls return it, whatever Context they pass.
 */
package com.calvodex.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueService {
    private static RequestQueueService mInstance;
    private RequestQueue mRequestQueue;

    private RequestQueueService(Context context) {
        // The application context keeps the long-lived queue from holding an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueService(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
