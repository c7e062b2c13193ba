/*
 * Collects bytes in a growable array, appending one, two or four at a time, and exposes the
 * written part by index or as a trimmed copy. Every write first calls expand, which raises size,
 * then fills the slots just reserved at the end, so bytes land in call order.
 */
package app.linkage;

/**
 * Dynamically expanding byte buffer.
 * Unlike a Java Vector<Byte>, it stores the data in a single byte array
 * rather than one element per Byte.
 */
class DynamicByteBuffer implements Cloneable {
  private byte[] data;
  private int size;

  @Override
  public Object clone()
    throws CloneNotSupportedException {
    DynamicByteBuffer copy = (DynamicByteBuffer)super.clone();
    // Copies the array so the clone and the original stop sharing storage; super.clone alone would
    // leave both pointing at the same bytes.
    copy.data = ((byte[])this.data.clone());
    return copy;
  }

  public DynamicByteBuffer()
  {
    this.data = new byte[64];
    this.size = 0;
  }

  public final byte[] toByteArray()
  {
    byte[] bytes = new byte[this.size];
    System.arraycopy(this.data, 0, bytes, 0, this.size);
    return bytes;
  }

  public void writeByte(int value)
  {
    int b0 = value & 0xFF;
    expand(1);
    this.data[(this.size - 1)] = (byte)b0;
  }

  public void writeInt(int first, int second, int third, int fourth)
  {
    int b0 = first & 0xFF;
    int b1 = second & 0xFF;
    int b2 = third & 0xFF;
    int b3 = fourth & 0xFF;
    // Only the low byte of each argument is kept, stored in argument order with no byte-order
    // handling; for example 1, 2, 3, 4 appends 01 02 03 04.
    expand(4);
    this.data[(this.size - 4)] = (byte)b0;
    this.data[(this.size - 3)] = (byte)b1;
    this.data[(this.size - 2)] = (byte)b2;
    this.data[(this.size - 1)] = (byte)b3;
  }

  public void writeShort(int first, int second)
  {
    int b0 = first & 0xFF;
    int b1 = second & 0xFF;
    expand(2);
    this.data[(this.size - 2)] = (byte)b0;
    this.data[(this.size - 1)] = (byte)b1;
  }

  public int byteAt(int index) {
    if ((index < 0) || (this.size <= index)) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    // The stored byte is sign-extended on return, so a value written as 0xFF reads back as -1.
    return this.data[index];
  }   public final int getSize() {
    return this.size;
  }

  public void setByteAt(int index, int value)
  {
    if ((index < 0) || (this.size <= index)) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    this.data[index] = (byte)(value & 0xFF);
  }

  // Grows the backing array (at least doubling) and reserves count more bytes.
  public void expand(int count)
  {
    // Example: with size 64 and length 64, expand(4) allocates 128 bytes; when size is 0 the
    // doubled value is 0, so capacity falls back to count.
    if (this.size + count > this.data.length) {
      int capacity = this.size << 1;
      if (capacity < this.size + count)
        capacity = this.size + count;
      byte[] bytes = new byte[capacity];
      System.arraycopy(this.data, 0, bytes, 0, this.size);
      this.data = bytes;
    }
    this.size += count;
  }
}
