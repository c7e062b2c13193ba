/*
 * Wraps another module under its own name and adds an enabled flag and a checker setting built
 * around this wrapper. isValid requires both the inherited check and the checker.
 */
package app.linkage;

public class Wrapper4<T extends Module2> extends Module2 {
   private final Module2 wrapped;
   private final ListSettingValue checker;
   private boolean enabled;

   public Wrapper4(Module2 wrapped, String name) {
      this(wrapped, name, false);
   }

   public Wrapper4(Module2 wrapped, String name, boolean enabled) {
      super(name);
      this.wrapped = wrapped;
      this.enabled = enabled;
      // The checker is given the wrapper itself, not the wrapped module.
      this.checker = new ListSettingValue(this);
   }

   public T getWrapped() {
      // Unchecked cast: a wrapped module that is not a T fails only where the caller uses it as
      // one.
      return (T) this.wrapped;
   }

   public ListSettingValue getChecker() {
      return this.checker;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public boolean isBaseValid() {
      // Gives the inherited check alone, without the checker condition that isValid adds.
      return super.isValid();
   }

   @Override
   public boolean isValid() {
      try {
         if (!super.isValid()) {
            return false;
         } else {
            return this.isChecked();
         }
      } catch (GameException b) {
         throw passThrough(b);
      }
   }

   public boolean isChecked() {
      return this.checker.k();
   }

   private static GameException passThrough(GameException exception) {
      return exception;
   }
}
