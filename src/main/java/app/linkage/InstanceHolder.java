/*
 * Lazily creates and caches a class registry chosen by version id. Version 35 gets a
 * VersionedClassRegistry for that version, and any other id yields null. A null result is not
 * cached, so the choice is made again on every call until a registry is created.
 */
package app.linkage;

public class InstanceHolder {
   private static ClassRegistry instance;

   public static ClassRegistry getInstance() {
      try {
         if (instance == null) {
            instance = createInstance();
         }

         return instance;
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   private static ClassRegistry createInstance() {
      VersionedClassRegistry registry = null;
      switch(VersionInfo.getVersionId()) {
      case 35:
         registry = new VersionedClassRegistry(35);
         break;
      default:
      }

      return registry;
   }
}
