/*
 * Output sink tied to a StreamHost that can only be created from within this class.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

// Discards everything written to it.
class OwnedOutputStream extends OutputStream {
  final StreamHost owner;

  /**
   * OutputStream's array writes default to this method, so their bytes are dropped too.
   */
  @Override
  public void write(int b) throws IOException {
  }

  private OwnedOutputStream(StreamHost owner) {
    this.owner = owner;
  }
}
