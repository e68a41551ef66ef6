/*
 * Holds the app's custom map permission name as a string constant.
 */
package net.elnevan.lapompe;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="net.elnevan.lapompe.permission.MAPS_RECEIVE";
  }
}
