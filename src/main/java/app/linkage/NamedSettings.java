package app.linkage;

/**
 * Pairs a fixed Settings2 reference with a name that stays null until assigned.
 */
class NamedSettings {
   final Settings2 settings;
   String name;

   NamedSettings(Settings2 settings) {
      this.settings = settings;
   }
}
