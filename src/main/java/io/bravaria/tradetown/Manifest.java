package io.bravaria.tradetown;

/**
 * Holds the permission names this application package declares, as constant strings.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to create push notification receiver for package
     */
    public static final String C2D_MESSAGE="io.bravaria.tradetown.permission.C2D_MESSAGE";
  }
}
