/*
 * Holds eleven public, non-final static int values under a drawable name, each fixed at class
 * load.
 */
package app.papyrus.util;

public abstract class DrawableIds {

  public static int res7f08005a = 2131230810;

  public static int res7f08005d = 2131230813;

  public static int res7f08005e = 2131230814;

  public static int res7f08006a = 2131230826;

  public static int res7f08006b = 2131230827;

  public static int res7f08006c = 2131230828;

  public static int res7f080098 = 2131230872;

  public static int res7f0800a2 = 2131230882;

  public static int res7f0800bb = 2131230907;

  public static int res7f0800be = 2131230910;

  public static int res7f0800c0 = 2131230912;
}
