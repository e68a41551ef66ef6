// Stand-in for Google Maps' map, which is a renderer: it draws nothing and keeps what the app
// gives it (markers, polylines, camera bounds, info window adapter and click listener) so that a
// run can read it.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
  private final List<Marker> markers = new ArrayList<Marker>();
  private final List<Polyline> polylines = new ArrayList<Polyline>();
  private LatLngBounds cameraBounds;
  private InfoWindowAdapter infoWindowAdapter;
  private OnInfoWindowClickListener onInfoWindowClickListener;

  public interface InfoWindowAdapter {
    View getInfoWindow(Marker marker);

    View getInfoContents(Marker marker);
  }

  public interface OnInfoWindowClickListener {
    void onInfoWindowClick(Marker marker);
  }

  /** Removes the markers and polylines. */
  public void clear() {
    markers.clear();
    polylines.clear();
  }

  public Marker addMarker(final MarkerOptions options) {
    final Marker marker = new Marker(this, options);
    markers.add(marker);
    return marker;
  }

  public Polyline addPolyline(final PolylineOptions options) {
    final Polyline polyline = new Polyline(options);
    polylines.add(polyline);
    return polyline;
  }

  /**
   * Keeps the bounds exactly as given. The real map fits the camera to them, so the visible area
   * usually reaches past them.
   */
  public void moveCamera(final CameraUpdate update) {
    cameraBounds = update.bounds;
  }

  public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
    onInfoWindowClickListener = listener;
  }

  public InfoWindowAdapter getInfoWindowAdapter() {
    return infoWindowAdapter;
  }

  public OnInfoWindowClickListener getOnInfoWindowClickListener() {
    return onInfoWindowClickListener;
  }

  public List<Marker> getMarkers() {
    return markers;
  }

  public List<Polyline> getPolylines() {
    return polylines;
  }

  public LatLngBounds getCameraBounds() {
    return cameraBounds;
  }
}
