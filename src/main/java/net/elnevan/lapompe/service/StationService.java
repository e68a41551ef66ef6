/*
 * Asks by GET for one station's details, using its encoded id, and returns the answer with its
 * marker.
 */
package net.elnevan.lapompe.service;

import com.google.android.gms.maps.model.Marker;

import net.elnevan.lapompe.util.Constants;

/**
 * Adresse, services et autoroute d'une station.
 */
public class StationService extends MarkerService {
  public StationService(final String id, final Marker marker) {
    super(Constants.URL_PREFIX + "station?id=" + RestService.encode(id), marker);
  }
}
