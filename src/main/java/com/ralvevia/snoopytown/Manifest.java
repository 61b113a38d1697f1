/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.ralvevia.snoopytown;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ralvevia.snoopytown.permission.C2D_MESSAGE";
  }
}
