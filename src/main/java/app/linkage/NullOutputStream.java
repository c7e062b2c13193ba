package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that discards every byte written to it; its private constructor stores a
 * Command reference.
 */
class NullOutputStream extends OutputStream {
   final Command command;

   private NullOutputStream(Command command) {
      this.command = command;
   }

   @Override
   public void write(int value) throws IOException {
   }
}
