/*
 * Holds four fixed int ids for views, consecutive values named only by their order.
 */
package app.resids;

public final class ViewIds
{
  public static final int firstViewId = 2131361812;
  public static final int secondViewId = 2131361813;
  public static final int thirdViewId = 2131361814;
  public static final int fourthViewId = 2131361815;
}
