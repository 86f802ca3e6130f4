package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics service SDK, whose served build needs a play-services base
 * that clashes with the ads SDK. It hands out trackers that keep what they are sent and report
 * it nowhere: there is no analytics service here.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker's settings (xml resource)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
