/*
 * Holds eight public, non-final static int values under a layout name.
 */
package app.papyrus.util;

public abstract class LayoutIds {

  public static int res7f0b001c = 2131427356;

  public static int res7f0b001d = 2131427357;

  public static int res7f0b001e = 2131427358;

  public static int res7f0b001f = 2131427359;

  public static int res7f0b0020 = 2131427360;

  public static int res7f0b0021 = 2131427361;

  public static int res7f0b0022 = 2131427362;

  public static int res7f0b0023 = 2131427363;
}
