/*
 * Holds an attribute id array and the positions of its entries, so indexFirst through indexFourth
 * pick attributes[0] to attributes[3].
 */
package app.resids;

public final class StyleableAttrs
{
  public static final int[] attributes = { 16843071, 16843072, 2130968987, 2130969261 };
  public static final int indexFirst = 0;
  public static final int indexSecond = 1;
  public static final int indexThird = 2;
  public static final int indexFourth = 3;
}
