/*
 * Holds fourteen public, non-final static int values used as string resource ids.
 */
package app.papyrus.util;

public abstract class StringIds {

  public static int res7f0d001b = 2131558427;

  public static int res7f0d0033 = 2131558451;

  public static int res7f0d0034 = 2131558452;

  public static int res7f0d003f = 2131558463;

  public static int res7f0d0043 = 2131558467;

  public static int res7f0d0047 = 2131558471;

  public static int res7f0d0048 = 2131558472;

  /**
   * Passed to Toast.makeText, whose int overload reads it as a string resource id.
   */
  public static int openFailedMessage = 2131558484;

  /**
   * Resolved with Context.getString into the URI tried first; webUrl is used only when no activity
   * handles it.
   */
  public static int marketUrl = 2131558485;

  public static int webUrl = 2131558486;

  public static int res7f0d0058 = 2131558488;

  public static int res7f0d005a = 2131558490;

  public static int res7f0d005c = 2131558492;

  public static int res7f0d005d = 2131558493;
}
