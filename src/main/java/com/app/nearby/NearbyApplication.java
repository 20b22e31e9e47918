package com.app.nearby;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application. It keeps the application context for code that has no other, such
 * as AdsUtil's preferences.
 */
public class NearbyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
