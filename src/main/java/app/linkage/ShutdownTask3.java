/*
 * Shuts the application down: it raises the shuttingDown flag, closes any open screen, disables
 * every enabled module except one whose class is exactly Preferences, waits 500 ms, then marks the
 * context inactive.
 */
package app.linkage;

import java.util.Iterator;

public class ShutdownTask3 extends Module2 {
   public ShutdownTask3() {
      super(StringDecrypt.decrypt(1224), 1, Category.GENERAL, StringDecrypt.decrypt(1225));
   }

   @Override
   public void onStart(TickEvent2 tickEvent) {
   }

   @Override
   public void shutdown() {
      AppContext2.INSTANCE.shuttingDown = true;
      if (!WrapperFactory.getScreen().isNull()) {
         WrapperFactory.setScreen((Object) null);
         WrapperFactory.refreshScreen();
      }

      Iterator iterator = AppContext2.INSTANCE.getModuleManager().getModules().iterator();

      while (iterator.hasNext()) {
         Module2 module = (Module2) iterator.next();

         if (module.isEnabled() && !module.getClass().equals(Preferences.class)) {
            module.setEnabled(false);
         }
      }

      try {
         // An interrupt only ends the wait early; shutdown still goes on to deactivate the
         // context.
         Thread.sleep(500L);
      } catch (InterruptedException e) {
      }

      AppContext2.INSTANCE.setActive(false);
   }
}
