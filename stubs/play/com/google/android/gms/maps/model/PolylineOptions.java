// Stand-in for Google Maps' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
  final List<LatLng> points = new ArrayList<LatLng>();
  /**
   * Defaults to 0 here, whereas the real default is opaque black.
   */
  int color;

  public PolylineOptions color(final int color) {
    this.color = color;
    return this;
  }

  public PolylineOptions addAll(final Iterable<LatLng> morePoints) {
    for (final LatLng point : morePoints) {
      points.add(point);
    }
    return this;
  }
}
