/*
 * Builds the directions request as a GET run by the shared RestService task.
 */
package net.elnevan.lapompe.service;

/**
 * Itinéraire de l'origine à la destination (déjà encodée pour l'URL) par les étapes "lat,lng|".
 */
public class DirectionService extends RestService {
  /** The directions endpoint; the system property lapompe.directions.url replaces it. */
  private static final String DIRECTIONS_URL = System.getProperty("lapompe.directions.url",
      "https://maps.googleapis.com/maps/api/directions/json");

  /**
   * Origin and waypoints go through encode, so "48.85,2.35|" becomes "48.85%2C2.35%7C"; the
   * destination is appended as given, since encoding it again would turn each % into %25.
   */
  public DirectionService(final String origin, final String destination, final String waypoints) {
    super(DIRECTIONS_URL + "?origin=" + encode(origin) + "&destination=" + destination
        + "&waypoints=" + encode(waypoints), null);
  }
}
