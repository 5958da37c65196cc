/*
 * Keeps one Volley RequestQueue for the process, built on the application context so that it
 * outlives any single screen. `addToRequestQueue` sets each request's retry policy before queuing
 * it.
 */
package net.welvivan.topup.classes;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class volleyHelper {

    private static volleyHelper mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Holds the application context, not the caller's, so no activity is kept alive by this static
     * field.
     */
    private static Context ctx;

    private volleyHelper(Context context) {
        ctx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    static synchronized volleyHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new volleyHelper(context);
        }
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(ctx);
        }
        return mRequestQueue;
    }

    <T> void addToRequestQueue(Request<T> req) {
        // Replaces any retry policy already set on the request. The first attempt times out after
        // 240000 ms (four minutes), then Volley's default retry count and backoff multiplier
        // apply.
        req.setRetryPolicy(new DefaultRetryPolicy(240000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }
}
