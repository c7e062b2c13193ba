/*
 * Keeps one static name shared by all instances and builds its superclass with LinkConfig.DEFAULT.
 */
package app.linkage;

public class UserSession extends DynamicLinker5 {
   private static String name;

   static {
      if (getName9() != null) {
         setName("");
      }

   }

   public UserSession() {
      super(LinkConfig.DEFAULT);
   }

   public static String getName9() {
      return name;
   }

   public static void setName(String name) {
      UserSession.name = name;
   }
}
