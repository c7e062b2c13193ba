/*
 * Declares read access to a byte buffer and its layout values.
 */
package app.linkage;

import java.nio.ByteBuffer;

public interface ByteBufferSource {
  ByteBuffer getBuffer();

  int getCapacity();

  int getOffset();

  int getStride();

  int getLength();

  int getPosition();
}
