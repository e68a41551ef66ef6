/*
 * Sends a station's corrected prices as a form POST; the non-null form is what makes RestService
 * POST.
 */
package net.elnevan.lapompe.service;

import java.util.Map;

import net.elnevan.lapompe.util.Constants;

/**
 * Envoie les prix corrigés d'une station ("1.459" par carburant) avec les identifiants de
 * l'utilisateur.
 */
public class UpdateService extends RestService {
  public UpdateService(final String stationId, final String username, final String password,
      final Map<String, String> prices) {
    super(Constants.URL_PREFIX + "update", form(stationId, username, password, prices));
  }

  private static String form(final String stationId, final String username,
      final String password, final Map<String, String> prices) {
    final StringBuilder form = new StringBuilder("id=" + encode(stationId) + "&username="
        + encode(username) + "&password=" + encode(password));
    for (final Map.Entry<String, String> price : prices.entrySet()) {
      // Every key and value is encoded, so a "&" or "=" in a password stays inside its field; a
      // GAZOLE entry of "1.399" adds "&GAZOLE=1.399". The pairs follow the map's iteration order.
      form.append('&').append(encode(price.getKey())).append('=').append(encode(price.getValue()));
    }
    return form.toString();
  }
}
