package net.pridetia.lib;

/**
 * Null-safe conversions of objects.
 */
public final class NullSafe {
  private NullSafe() {
  }

  /**
   * Null stays null, anything else gives its toString().
   */
  public static String toString(Object o) {
    return o == null ? null : o.toString();
  }
}
