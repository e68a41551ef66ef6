// Stand-in for Google Analytics' hit builders: a screen view hit as a map of parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
  public static class AppViewBuilder {
    public Map<String, String> build() {
      final Map<String, String> hit = new HashMap<String, String>();
      hit.put("&t", "screenview");
      return hit;
    }
  }
}
