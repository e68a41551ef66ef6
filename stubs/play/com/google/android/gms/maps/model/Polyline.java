// Stand-in for Google Maps' Polyline: the drawn points and colour.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
  private final PolylineOptions options;

  public Polyline(final PolylineOptions options) {
    this.options = options;
  }

  public List<LatLng> getPoints() {
    return options.points;
  }

  public int getColor() {
    return options.color;
  }
}
