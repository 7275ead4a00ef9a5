// Stand-in for Google Analytics (play-services-analytics): the members the app calls, no Play
// services behind them; trackers write their hits to Android's log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** Seconds between dispatches; hits are logged at once here, so there is nothing to batch. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    /** A tracker configured by the given XML resource (app_tracker). */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
