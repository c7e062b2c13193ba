/*
 * Holds a buffer and its integer attributes and exposes them through the ByteBufferSource
 * accessors; the stride is not stored but read from the owning ChunkSource on every call.
 */
package app.linkage;

import java.nio.ByteBuffer;

class CodeChunk implements ByteBufferSource {
   final ChunkSource owner;
   final int flags;
   final int length;
   final int offset;
   final ByteBuffer buffer;
   final ChunkOwner source;
   final int limit;

   @Override
   public int getStride() {
      return this.owner.stride();
   }

   @Override
   public int getLength() {
      return this.flags;
   }

   @Override
   public int getPosition() {
      return this.limit;
   }

   @Override
   public ByteBuffer getBuffer() {
      return this.buffer;
   }

   @Override
   public int getCapacity() {
      return this.offset;
   }

   @Override
   public int getOffset() {
      return this.length;
   }

   /**
    * The constructor's parameters come in a different order from the fields, and each accessor
    * returns a differently named field: getLength gives flags, getPosition gives limit,
    * getCapacity gives offset and getOffset gives length.
    */
   CodeChunk(ChunkOwner source, ChunkSource owner, int offset, int length, ByteBuffer buffer, int limit, int flags) {
      this.source = source;
      this.owner = owner;
      this.offset = offset;
      this.length = length;
      this.buffer = buffer;
      this.limit = limit;
      this.flags = flags;
   }
}
