/*
 * A cancellable event holding a target object and a state value. It also has a class-wide token
 * string shared by all instances.
 */
package app.linkage;

public class TokenTrigger extends CancellableEvent {
   /**
    * Shared by every instance. It is read and replaced only through getToken and setToken.
    */
   private static String token;

   protected Object target;

   public TokenTrigger(Object target, int state) {
      // state is an inherited field that subclasses such as DelegatingTrigger pass on.
      this.state = state;
      this.target = target;
   }

   static {
      if (getToken() != null) {
         setToken("e1aYB");
      }
   }

   /**
    * @return the message
    */
   public static String getToken() {
      return token;
   }

   /**
    * @param message
    *           the message to set
    */
   public static void setToken(String message) {
      TokenTrigger.token = message;
   }
}
