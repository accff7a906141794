/*
 * Keeps a static handle to the running application and lazily builds one Volley RequestQueue on
 * it. Screens reach it through getInstance, submit requests under a tag, and later cancel by that
 * tag. getInstance returns null until the platform has run onCreate, and the queue exists only
 * after the first getRequestQueue or addToRequestQueue call.
 */
package com.evroro.dmsapollodh;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import timber.log.Timber;

/**
 * The application: holds the one Volley queue of the app (requests carry a tag so a screen can
 * cancel its own) and plants Timber's logging tree.
 */
public class MyApplication extends Application {

    /** Name of the SharedPreferences file of SettingsMy. */
    public static final String PACKAGE_NAME = "com.evroro.dmsapollodh";

    /** Requests time out after 30 s and are not retried, so an upload is never sent twice. */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Set in onCreate and read through getInstance, so it is null before the application object is
     * created.
     */
    private static MyApplication mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Planting only when Timber has no tree keeps a second DebugTree from being added, which
        // would print every log line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public static RetryPolicy getDefaultRetryPolicy() {
        // The timeout is 30000 ms with zero retries; the backoff multiplier only scales retries,
        // so with none it has no effect.
        return new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public RequestQueue getRequestQueue() {
        // Built from the application context on first use, so the queue holds no activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag becomes "MyApplication", so untagged requests can still be cancelled
        // together with cancelPendingRequests("MyApplication").
        req.setTag(TextUtils.isEmpty(tag) ? "MyApplication" : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued there is nothing to cancel, and the check avoids creating a
        // queue just to cancel it.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
