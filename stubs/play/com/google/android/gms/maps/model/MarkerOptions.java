// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  LatLng position;
  String title;
  BitmapDescriptor icon;

  /**
   * A null position is stored here; the library throws instead.
   */
  public MarkerOptions position(final LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions title(final String title) {
    this.title = title;
    return this;
  }

  public MarkerOptions icon(final BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }
}
