// Stand-in for Google Analytics: makes trackers from a property id or a tracker XML resource.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class GoogleAnalytics {
  private final Context context;

  private GoogleAnalytics(final Context context) {
    this.context = context;
  }

  /**
   * Each call makes a new instance here, whereas the real getInstance returns one shared
   * singleton.
   */
  public static GoogleAnalytics getInstance(final Context context) {
    return new GoogleAnalytics(context);
  }

  public Tracker newTracker(final String trackingId) {
    return new Tracker(trackingId);
  }

  /** Reads the tracking id from the string named ga_trackingId in the XML resource. */
  public Tracker newTracker(final int configResId) {
    final XmlResourceParser parser = context.getResources().getXml(configResId);
    try {
      for (int e = parser.next(); e != XmlResourceParser.END_DOCUMENT; e = parser.next()) {
        if (e == XmlResourceParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
          return new Tracker(parser.nextText());
        }
      }
    } catch (final Exception e) {
      throw new IllegalArgumentException("Unreadable tracker configuration", e);
    } finally {
      parser.close();
    }
    throw new IllegalArgumentException("No ga_trackingId in the tracker configuration");
  }
}
