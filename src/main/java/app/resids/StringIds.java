/*
 * Holds four fixed int ids for strings, named by order; thirdStringId holds the higher of the last
 * two values.
 */
package app.resids;

public final class StringIds
{
  public static final int firstStringId = 2131821047;
  public static final int secondStringId = 2131821048;
  public static final int thirdStringId = 2131821050;
  public static final int fourthStringId = 2131821049;
}
