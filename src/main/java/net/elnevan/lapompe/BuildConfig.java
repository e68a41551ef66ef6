package net.elnevan.lapompe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
