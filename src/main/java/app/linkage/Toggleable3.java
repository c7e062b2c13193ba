package app.linkage;

/**
 * Contract for objects whose enabled flag can be set and queried.
 */
public interface Toggleable3 {
   void setEnabled(boolean enabled);

   boolean isEnabled();
}
