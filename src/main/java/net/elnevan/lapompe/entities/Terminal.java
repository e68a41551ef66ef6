/*
 * Holds the name and address of a charging terminal as strings, filled only through its two
 * setters.
 */
package net.elnevan.lapompe.entities;

/**
 * Borne de recharge affichée sur la carte.
 */
public class Terminal {
  /** Nom de la borne. */
  private String name;

  /** Adresse de la borne. */
  private String address;

  public void setName(final String name) {
    this.name = name;
  }

  public void setAddress(final String address) {
    this.address = address;
  }
}
