/*
 * Holds two fixed int ids for drawables, named only by their order.
 */
package app.resids;

public final class DrawableIds
{
  public static final int firstDrawableId = 2131231201;
  public static final int secondDrawableId = 2131231202;
}
