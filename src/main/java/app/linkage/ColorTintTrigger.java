/*
 * Recolours one packed colour entry in a buffer when BlockOutlineModule is enabled. It scales
 * three of the entry's bytes by per-channel factors and writes the entry back with the alpha as
 * its top byte.
 */
package app.linkage;

import java.nio.ByteOrder;

public class ColorTintTrigger extends CancellableEvent {
   private final BufferObject buffer;

   private final float green;
   private final int offset;

   /**
    * Starts at 255 and can be changed through setOpacity, which the module may call from
    * onOpacity.
    */
   private int alpha;
   private final float red;
   private final float blue;

   /**
    * @param buffer
    * @param red
    * @param green
    * @param blue
    * @param offset
    */
   public ColorTintTrigger(Object buffer, float red, float green, float blue, int offset) {
      this.buffer = new BufferObject(buffer);
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.offset = offset;
      alpha = 255;
   }

   @Override
   public boolean fire() {
      if (Client.game.getPointer().getModule(BlockOutlineModule.class).isEnabled()) {
         // This runs before the packing below, so an opacity the module sets here is the one
         // written.
         Client.game.getPointer().getModule(BlockOutlineModule.class).onOpacity(this);

         // The offset is first mapped through the buffer to get the int index, and that index is
         // read and then overwritten.
         int index = buffer.getParameter(offset);
         int rgba = buffer.getIntBuffer().get(index);

         int b = 0;
         int g;
         int r;

         // The byte read for each factor depends on native byte order. The repacked value always
         // puts the red-scaled byte at bits 16-23, green at 8-15 and blue at 0-7.
         if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            g = (int) ((rgba & 0xFF) * red);
            b = (int) ((rgba >> 8 & 0xFF) * green);
            r = (int) ((rgba >> 16 & 0xFF) * blue);
         } else {
            g = (int) ((rgba >> 24 & 0xFF) * red);
            b = (int) ((rgba >> 16 & 0xFF) * green);
            r = (int) ((rgba >> 8 & 0xFF) * blue);
         }

         // Example, little-endian: entry 0x00804020 with red 0.5 and green and blue 1, and alpha
         // 255. 0x20 becomes 16, 0x40 stays 64 and 0x80 stays 128, giving 0xFF104080.
         int argb = 0;
         argb = argb | alpha << 24;
         argb = argb | g << 16;
         argb = argb | b << 8;
         argb = argb | r;
         buffer.getIntBuffer().put(index, argb);
      }
      return super.fire();
   }

   /**
    * @param a
    *           the opacity to set
    */
   public void setOpacity(int a) {
      alpha = a;
   }
}
