package com.norsalin.edmotrack;

import android.app.Application;
import android.content.Context;

/**
 * The application, which hands its context to the classes that have none of their own
 * (RimaSingleton, the preference managers and RimaTripManager).
 */
public class RimaApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
