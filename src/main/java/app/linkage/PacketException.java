package app.linkage;

/**
 * A checked exception that carries only a message string.
 */
public class PacketException extends Exception {
   public PacketException(String message) {
      super(message);
   }
}
