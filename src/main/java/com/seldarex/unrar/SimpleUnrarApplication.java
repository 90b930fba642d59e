package com.seldarex.unrar;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.seldarex.kkdrj.R;

import java.util.HashMap;

/**
 * Application object that creates analytics trackers lazily and keeps one per TrackerId.
 */
public class SimpleUnrarApplication extends Application
{
    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerId
    {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    /**
     * Trackers created so far, keyed by their id
     */
    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    public static int instanceCount;

    /**
     * Gets the tracker for the given id, creating and storing it on first use
     * @param trackerId the {@link TrackerId} to be used on this application
     * @return the {@link Tracker} for the given id
     */
    synchronized Tracker getTracker(TrackerId trackerId)
    {
        // Synchronized so concurrent callers never create two trackers for one id. APP_TRACKER is
        // configured from XML; any other id uses a property id string.
        if (!trackers.containsKey(trackerId))
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerId.APP_TRACKER)
                tracker = analytics.newTracker(R.xml.app_tracker);
            else
                tracker = analytics.newTracker("UA-00000000-0");

            trackers.put(trackerId, tracker);
        }

        return trackers.get(trackerId);
    }
}
