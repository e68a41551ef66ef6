package net.elnevan.lapompe.util;

/**
 * Class de constantes.
 */
public class Constants {
  /**
   * Ends with a slash, so relative REST paths can be appended directly. The system property
   * lapompe.url replaces it.
   */
  public static final String URL_PREFIX = System.getProperty("lapompe.url",
      "https://www.fuelprices.example/rest/");

}
