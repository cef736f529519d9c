/*
 * Returns its argument unchanged, null included.
 */
package app.papyrus.util;

public abstract class IdentityUtils {

  public static final Object identity(Object value) {
    return value;
  }
}
