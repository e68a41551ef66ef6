package net.elnevan.lapompe.util;

/**
 * Class de constantes.
 */
public class Constants {
  /**
   * Ends with a slash, so relative REST paths can be appended directly.
   */
  public static final String URL_PREFIX = "https://www.fuelprices.example/rest/";

}
