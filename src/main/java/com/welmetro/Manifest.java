package com.welmetro;

/**
 * Holds the package-scoped permission name for remote notification messages.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote notifications from Google Play Services
     */
    public static final String C2D_MESSAGE = "com.welmetro.permission.C2D_MESSAGE";
  }
}
