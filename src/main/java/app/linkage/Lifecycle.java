/*
 * Offers lifecycle hooks from setup and start, through class loader attach and detach, to
 * teardown. Each has an empty body, so calling any of them does nothing, and a subclass can
 * override only the ones it needs.
 */
package app.linkage;

public class Lifecycle {
   public void setUp() throws Exception {
   }

   void reset() {
   }

   public void start() throws Exception {
   }

   public void stop() throws Exception {
   }

   public void attach(ClassLoader loader) throws Exception {
   }

   public void register(Class<? extends Strings> type) throws Exception {
   }

   public void tearDown() throws Exception {
   }

   public void init() throws Exception {
   }

   public void destroy() throws Exception {
   }

   public void detach(ClassLoader loader) throws Exception {
   }
}
