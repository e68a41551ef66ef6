/*
 * Asks by GET for the fuel prices of one station, identified by its encoded id.
 */
package net.elnevan.lapompe.service;

import net.elnevan.lapompe.util.Constants;

/**
 * Prix de chaque carburant d'une station, en millièmes d'euro.
 */
public class PricesService extends RestService {
  public PricesService(final String stationId) {
    super(Constants.URL_PREFIX + "prices?id=" + encode(stationId), null);
  }
}
