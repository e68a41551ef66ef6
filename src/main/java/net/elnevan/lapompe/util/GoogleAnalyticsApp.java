/*
 * Builds Google Analytics trackers lazily and caches one per TrackerName in mTrackers, so repeated
 * getTracker calls for a name return the same Tracker.
 */
package net.elnevan.lapompe.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.elnevan.lapompe.R;

public class GoogleAnalyticsApp extends Application {
  private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
  public static int GENERAL_TRACKER = 0;

  public enum TrackerName {
    APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
  }

  public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

  /**
   * Synchronized so that two threads asking at once cannot both create a tracker for the same
   * name. APP_TRACKER uses the property id, GLOBAL_TRACKER the global_tracker configuration, and
   * any other name the ecommerce one.
   */
  synchronized public Tracker getTracker(final TrackerName trackerId) {
    if (!mTrackers.containsKey(trackerId)) {
      final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      final Tracker t = ((trackerId == TrackerName.APP_TRACKER) ?
          analytics.newTracker(PROPERTY_ID) :
            (trackerId == TrackerName.GLOBAL_TRACKER) ?
                analytics.newTracker(R.xml.global_tracker) :
                  analytics.newTracker(R.xml.ecommerce_tracker)
          );
      mTrackers.put(trackerId, t);
    }
    return mTrackers.get(trackerId);
  }
}
