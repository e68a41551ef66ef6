/*
 * Holds the price and fuel name shown for a station as plain strings set by the caller; nothing is
 * checked or converted.
 */
package net.elnevan.lapompe.entities;

/**
 * Station de carburant affichée sur la carte.
 */
public class Station {
  /** Prix du carburant choisi. */
  private String price;

  /** Nom du carburant. */
  private String fuelName;

  public String getPrice() {
    return price;
  }

  public void setPrice(final String price) {
    this.price = price;
  }

  public String getFuelName() {
    return fuelName;
  }

  public void setFuelName(final String fuelName) {
    this.fuelName = fuelName;
  }
}
