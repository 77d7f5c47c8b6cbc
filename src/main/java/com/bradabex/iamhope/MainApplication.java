package com.bradabex.iamhope;

import android.app.Application;
import android.util.Log;

import com.orm.SugarContext;

/**
 * Sets up Sugar ORM's database, which holds the cached API replies, and records screen views.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
    }

    /**
     * No analytics service is named, so each screen view goes to the log.
     */
    public void trackScreen(String path) {
        Log.i("analytics", "screen " + path);
    }
}
