/*
 * Gives the whole process one shared instance holding a Volley RequestQueue. The queue is built
 * from the application context, so it does not hold a reference to the caller's Activity.
 */
package com.velrobex.android.truehb;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private VolleySingleton(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        this.requestQueue = getRequestQueue();
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        // The constructor already fills requestQueue, so this branch runs only if the queue were
        // unset.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return requestQueue;
    }
}
