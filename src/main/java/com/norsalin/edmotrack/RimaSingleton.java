/*
 * Holds one process-wide instance that lazily creates a Volley request queue, the database helper
 * and the HTTP send helper, all from the application context supplied by RimaApplication.
 * getInstance is synchronized so that concurrent first calls build only one instance; the getters
 * themselves are not synchronized.
 */
package com.norsalin.edmotrack;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norsalin.edmotrack.RimaDataBase.RimaDBHelper;
import com.norsalin.edmotrack.RimaNetwork.RimHttpSendHelper;

public class RimaSingleton {

    private static RimaSingleton mInstance;
    private static Context mCtx;
    private RequestQueue mRequestQueue;
    private RimaDBHelper mDbHelper;
    RimHttpSendHelper mSenderHelper;


    private RimaSingleton(Context context) {
        // mCtx must be set before the getters run, because getDbHelper uses it to build the
        // helper.
        mCtx = context;
        mDbHelper = getDbHelper();
        mSenderHelper = getSenderHelper();
    }

    public static synchronized RimaSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RimaSingleton(RimaApplication.getAppContext());
        }

        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }

        return mRequestQueue;
    }

    public RimaDBHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new RimaDBHelper(mCtx.getApplicationContext());
        }
        return mDbHelper;
    }

    public RimHttpSendHelper getSenderHelper() {
        if (mSenderHelper == null) {
            mSenderHelper = new RimHttpSendHelper();
        }
        return mSenderHelper;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request goes to the one shared queue, which is created on first use.
        getRequestQueue().add(req);
    }
}
