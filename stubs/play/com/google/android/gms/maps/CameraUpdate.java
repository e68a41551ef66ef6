// Stand-in for Google Maps' CameraUpdate: the bounds that the camera is to show.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
  final LatLngBounds bounds;

  CameraUpdate(final LatLngBounds bounds) {
    this.bounds = bounds;
  }
}
