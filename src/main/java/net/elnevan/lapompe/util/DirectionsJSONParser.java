/*
 * Decodes a Google encoded polyline string into a list of LatLng points. Each point is a latitude
 * delta and a longitude delta added onto running totals, and an empty string gives an empty list.
 */
package net.elnevan.lapompe.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de parsing du JSON pour l'encodage google des itinéraires.
 */
public class DirectionsJSONParser {

  /** Decode un 'overview_polyline' et retourne une liste de LatLng. */
  public static List<LatLng> decodePoly(final String encoded) {

    final List<LatLng> poly = new ArrayList<LatLng>();
    int index = 0, len = encoded.length();
    int lat = 0, lng = 0;

    while (index < len) {
      int b, shift = 0, result = 0;
      do {
        b = encoded.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);
      // Each value is read in 5-bit chunks, and a chunk of 0x20 or more means another chunk
      // follows. The lowest bit then marks a negative value, e.g. result 4 gives 2 and result 3
      // gives ~1, which is -2.
      final int dlat = (((result & 1) != 0) ? ~(result >> 1) : result >> 1);
      lat += dlat;

      shift = 0;
      result = 0;
      do {
        b = encoded.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);
      final int dlng = (((result & 1) != 0) ? ~(result >> 1) : result >> 1);
      lng += dlng;

      // Totals are in units of 1E-5 degree, so 3850000 becomes 38.5.
      final LatLng p = new LatLng(lat / 1E5, lng / 1E5);
      poly.add(p);
    }

    return poly;
  }
}
