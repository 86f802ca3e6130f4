package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in (see GoogleAnalytics): takes the screen name and hits and sends nothing.
 */
public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
