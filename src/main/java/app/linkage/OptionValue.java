/*
 * Reads the runtime options entry named by the inherited key through CallSiteBridge2, either as an
 * int state or as a float.
 */
package app.linkage;

public class OptionValue extends ReflectionLinker {
   public OptionValue(Object value) {
      super(value);
   }

   private static GameException passThrough(GameException exception) {
      return exception;
   }

   public int getState() {
      // From version 35 the entry is an object: 0 when it equals BufferHandle2.fromPrimary(), 1
      // otherwise. Older versions read an int directly.
      if(VersionInfo.getVersion() >= 35) {
         Object current = CallSiteBridge2.bridgeObject(Runtime.getInstance().options, this.key);

         try {
            return BufferHandle2.fromPrimary().equals(current) ? 0 : 1;
         } catch (GameException e) {
            throw passThrough(e);
         }
      } else {
         return CallSiteBridge2.bridgeInt(Runtime.getInstance().options, this.key);
      }
   }

   public float getValue() {
      return CallSiteBridge2.bridgeFloat(Runtime.getInstance().options, this.key);
   }
}
