// Stand-in for Google Maps' Marker. Its info window is drawn from the map's adapter, as the real
// map does: showInfoWindow() asks the adapter for the window's contents.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
  private final GoogleMap map;
  private final MarkerOptions options;
  private boolean infoWindowShown;
  private View infoWindow;

  public Marker(final GoogleMap map, final MarkerOptions options) {
    this.map = map;
    this.options = options;
  }

  public String getTitle() {
    return options.title;
  }

  public LatLng getPosition() {
    return options.position;
  }

  public BitmapDescriptor getIcon() {
    return options.icon;
  }

  public void showInfoWindow() {
    final GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
    View view = adapter == null ? null : adapter.getInfoWindow(this);
    if (view == null && adapter != null) {
      view = adapter.getInfoContents(this);
    }
    infoWindow = view;
    infoWindowShown = true;
  }

  public void hideInfoWindow() {
    infoWindowShown = false;
  }

  public boolean isInfoWindowShown() {
    return infoWindowShown;
  }

  /** The view that the last showInfoWindow() drew, or null for the map's default window. */
  public View getInfoWindow() {
    return infoWindow;
  }
}
