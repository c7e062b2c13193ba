/*
 * Keeps one process-wide key string in a static field and implements Handler2 with callbacks that
 * do nothing, while isValid always returns true. The static initializer sets a default key when
 * the field is null, so getSharedKey returns a non-null value unless null is set later.
 */
package app.linkage;

public class SharedKeyHolder implements Handler2 {
   private static String sharedKey = null;

   @Override
   public void swap(Event first, Event second) {
   }

   @Override
   public boolean isValid() {
      return true;
   }

   @Override
   public void update(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {
   }

   @Override
   public void processIndexed(Context6 context, Bounds2 bounds, int index) throws LoadException {
   }

   @Override
   public void process(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {
   }

   public static void setSharedKey(String key) {
      sharedKey = key;
   }

   public static String getSharedKey() {
      return sharedKey;
   }

   static {
      // The field initializer runs before this block, so at class loading this check always sees
      // null.
      if (getSharedKey() == null) {
         setSharedKey("f8MUE");
      }

   }
}
