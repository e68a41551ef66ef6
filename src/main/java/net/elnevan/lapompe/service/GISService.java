/*
 * Builds the station or terminal search query for the three kinds of search and runs it as a GET
 * through RestService, whose listener gets the JSON answer.
 */
package net.elnevan.lapompe.service;

import com.google.android.gms.maps.model.LatLng;

import net.elnevan.lapompe.util.Constants;

/**
 * Stations (ou bornes) autour d'une adresse, d'une position, ou le long d'un itinéraire. Les
 * adresses arrivent déjà encodées pour l'URL par l'appelant.
 */
public class GISService extends RestService {

  /** Autour d'une adresse. */
  public GISService(final String address, final String gas, final Integer numMaxElements,
      final Integer radius) {
    // The address is appended without encode, as it comes already encoded.
    super(Constants.URL_PREFIX + "gis?address=" + address + filter(gas, numMaxElements, radius),
        null);
  }

  /** Autour d'une position. */
  public GISService(final LatLng latLng, final String gas, final Integer numMaxElements,
      final Integer radius) {
    super(Constants.URL_PREFIX + "gis?" + position(latLng) + filter(gas, numMaxElements, radius),
        null);
  }

  /** Le long de l'itinéraire de la position à la destination, avec le niveau du réservoir en %. */
  public GISService(final LatLng latLng, final String destination, final String gas,
      final int numMaxElements, final int radius, final int range, final int level,
      final int capacity) {
    // The int arguments are boxed to fit filter; range, level and capacity follow it as plain
    // numbers.
    super(Constants.URL_PREFIX + "gis?" + position(latLng) + "&destination=" + destination
        + filter(gas, numMaxElements, radius) + "&range=" + range + "&level=" + level
        + "&capacity=" + capacity, null);
  }

  /**
   * Coordinates print through Java's double-to-string, so 48.8566, 2.3522 gives
   * "lat=48.8566&lng=2.3522".
   */
  private static String position(final LatLng latLng) {
    return "lat=" + latLng.latitude + "&lng=" + latLng.longitude;
  }

  private static String filter(final String gas, final Integer numMaxElements,
      final Integer radius) {
    // Only the fuel name is encoded; "SP95", 10 and 5 give "&gas=SP95&max=10&radius=5", which
    // every constructor appends after its location part.
    return "&gas=" + encode(gas) + "&max=" + numMaxElements + "&radius=" + radius;
  }
}
