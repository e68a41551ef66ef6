// Stand-in for Google Analytics' tracker: it sends nothing and keeps its hits in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
  private final Map<String, String> params = new HashMap<String, String>();
  private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

  Tracker(final String trackingId) {
    params.put("&tid", trackingId);
  }

  public String get(final String key) {
    return params.get(key);
  }

  public void setScreenName(final String screenName) {
    params.put("&cd", screenName);
  }

  public void send(final Map<String, String> hit) {
    final Map<String, String> sent = new HashMap<String, String>(params);
    sent.putAll(hit);
    hits.add(sent);
  }

  /** The hits sent so far, each with the tracker's parameters. */
  public List<Map<String, String>> getHits() {
    return hits;
  }
}
