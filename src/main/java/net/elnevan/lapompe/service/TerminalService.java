/*
 * Asks by GET for one charging terminal's details, using its encoded id, and returns the answer
 * with the given marker.
 */
package net.elnevan.lapompe.service;

import com.google.android.gms.maps.model.Marker;

import net.elnevan.lapompe.util.Constants;

/**
 * Nom, adresse, connecteur, type de charge et opérateur d'une borne.
 */
public class TerminalService extends MarkerService {
  public TerminalService(final String id, final Marker marker) {
    super(Constants.URL_PREFIX + "terminal?id=" + RestService.encode(id), marker);
  }
}
