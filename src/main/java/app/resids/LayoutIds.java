/*
 * Holds two fixed int ids for layouts, named only by their order.
 */
package app.resids;

public final class LayoutIds
{
  public static final int firstLayoutId = 2131427335;
  public static final int secondLayoutId = 2131427336;
}
