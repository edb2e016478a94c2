/*
 * Sets up shared state when the process starts: the "init" preferences in a static field that code
 * can read without a Context, and FileDownloader. getDefaultTracker builds one analytics tracker
 * lazily; synchronized keeps concurrent first calls from creating two.
 */
package com.multiplatform.stage;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.liulishuo.filedownloader.FileDownloader;

public class AppDef extends Application {
    public static SharedPreferences preferences;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("init", MODE_PRIVATE);
        FileDownloader.setup(this);
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
