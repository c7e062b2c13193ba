/*
 * Publishes the integers zero through eight as public static fields; they are not final, so any
 * code can reassign them.
 */
package app.linkage;

public class IntConstants {
   public static int ZERO = 0;
   public static int ONE = 1;
   public static int TWO = 2;
   public static int THREE = 3;
   public static int FOUR = 4;
   public static int FIVE = 5;
   public static int SIX = 6;
   public static int SEVEN = 7;
   public static int EIGHT = 8;
}
