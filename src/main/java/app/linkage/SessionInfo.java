/*
 * Holds a rank and an optional label per instance, plus one static string shared by all instances.
 * A static initializer sets a default value only while that string is still null.
 */
package app.linkage;

import java.io.Serializable;

public class SessionInfo implements Serializable {
   /**
    * Static fields are not part of Java serialization, so this value is not carried with
    * serialized instances.
    */
   private static String secret;
   public int rank;
   public String label;
   private static final long serialVersionUID = 1L;

   static {
      if(getSecret() == null) {
         setSecret("GVaMrb");
      }

   }

   public SessionInfo(int rank) {
      this.rank = rank;
      this.label = null;
   }

   public SessionInfo(int rank, String label) {
      this.rank = rank;
      this.label = label;
   }

   public static void setSecret(String secret) {
      SessionInfo.secret = secret;
   }

   public static String getSecret() {
      return secret;
   }
}
