/*
 * Decodes an image stream with ImageIO and redraws it into a byte raster whose sides are powers of
 * two, in RGB or RGBA, returned as a direct native-order ByteBuffer. The loadImage overloads all
 * lead to the four-argument form, which reads the image and hands it to toByteBuffer. toByteBuffer
 * stores the original size, padded size and bit depth in fields that the getters report, so the
 * getters reflect only the latest conversion. Edge extension and colour-key transparency are
 * applied to the raster before the copy.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class ImageIOImageData implements ChunkSource 
{
	private int bitDepth;
	private boolean extendEdges = true;
	private static final ColorModel rgbColorModel;
	private static final ColorModel rgbaColorModel;
	private int imageHeight;
	private int paddedHeight;
	private int imageWidth;
	private int paddedWidth;
	
	static {
		rgbaColorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {8, 8, 8, 8}, true, false, ComponentColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		rgbColorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {8, 8, 8, 0}, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
	}

	private void copyRegion(BufferedImage image, int x, int y, int width, int height, int newX, int newY) {
		java.awt.Graphics2D g = (java.awt.Graphics2D) image.getGraphics();
		java.awt.Image subImage = image.getSubimage(x, y, width, height);
		g.drawImage(subImage, x + newX, y + newY, null);
	}

	@Override
	public int getHeight() {
		return imageHeight;
	}

	@Override
	public ByteBuffer loadImage(InputStream is) throws IOException {
		// Defaults to a vertically flipped image with no transparent colour key.
		return loadImage(is, true, null);
	}

	public ByteBuffer toByteBuffer(BufferedImage image, boolean flipped, boolean useAlpha, int[] transparent) {
		// Each side starts at 2 and doubles until it covers the image, so a width of 100 pads to
		// 128 and a width of 1 still gives 2.
		int texWidth = 2;
		int texHeight = 2;
		
		while (texWidth < image.getWidth()) {
			texWidth *= 2;
		}
		while (texHeight < image.getHeight()) {
			texHeight *= 2;
		}
			
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		paddedHeight = texHeight;
		paddedWidth = texWidth;
		// With alpha the raster holds 4 interleaved bytes per pixel (32 bits), otherwise 3 (24
		// bits).
		boolean hasAlpha = image.getColorModel().hasAlpha()||(useAlpha);
		BufferedImage target=null;
		if (hasAlpha)
		{
			bitDepth = 32;
			WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, texWidth, texHeight, 4, null);
			target = new BufferedImage(rgbaColorModel, raster, false, new Hashtable<java.lang.Object,java.lang.Object>());
		}
		else
		{
			bitDepth = 24;
			WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, texWidth, texHeight, 3, null);
			target = new BufferedImage(rgbColorModel, raster, false, new Hashtable<java.lang.Object,java.lang.Object>());
		}
		Graphics2D g = (Graphics2D) target.getGraphics();
		if(hasAlpha) {
			// Clears the whole texture to transparent black so the padding has alpha zero.
			g.setColor(new Color(0f,0f,0f,0f));
			g.fillRect(0,0,texWidth,texHeight);
		}
		if(flipped) {
			// Mirroring y and drawing at -imageHeight puts the flipped image back into rows 0 to
			// imageHeight-1.
			g.scale(1,-1);
			g.drawImage(image,0,-imageHeight,null);
		} else {
			g.drawImage(image, 0,0, null);
		}
		if(extendEdges) {
			// Copies the first image row into the last texture row and the last image row into the
			// row just below the image; this needs at least two padding rows.
			if(imageHeight < texHeight-1) {
				copyRegion(target,0,0,imageWidth,1,0,texHeight-1);
				copyRegion(target,0,imageHeight-1,imageWidth,1,0,1);
			}
			if(imageWidth < texWidth-1) {
				copyRegion(target, 0, 0, 1, imageHeight, texWidth-1, 0);
				copyRegion(target, imageWidth-1, 0, 1,imageHeight, 1, 0);
			}
		}
		byte[] data = ((DataBufferByte) target.getRaster().getDataBuffer()).getData();
		
		
		if(transparent != null) {
			// The stride of 4 relies on RGBA data; loadImage forces alpha whenever a transparent
			// colour is given.
			for(int i = 0;i < data.length;i+=4) {
				boolean mask = true;
				for(int ii=0;ii<3;ii++) {
					// Turns the signed byte into 0 to 255, so -1 becomes 255 before the comparison
					// with the key.
					int unsignColor=(data[i+ii] < 0)?(256+data[i+ii]):(data[i+ii]);
					if(unsignColor != transparent[ii]) {
						mask = false;
					}
				}
				if(mask) {
					data[i+3] = 0;
				}
			}
		}

		
		ByteBuffer scratch = ByteBuffer.allocateDirect(data.length);
		scratch.order(ByteOrder.nativeOrder());
		scratch.put(data, 0, data.length);
		// flip sets position 0 and limit to data.length, so the caller can read the buffer from
		// the start.
		scratch.flip();
        
		g.dispose();
	
		return scratch;
	}
	@Override
	public ByteBuffer loadImage(InputStream is, boolean flipped, int[] transparent) throws IOException
	{
		return loadImage(is, flipped, false, transparent);
	}
	@Override
	public int getTexWidth() {
		return paddedWidth;
	}
	@Override
	public void setExtendEdges(boolean flag) {
		extendEdges = flag;
	}
	@Override
	public int getDepth() {
		return bitDepth;
	}
	@Override
	public int getTexHeight() {
		return paddedHeight;
	}

	@Override
	public ByteBuffer loadImage(InputStream is, boolean flipped, boolean forceAlpha, int[] transparent) throws IOException {
		// A colour key needs an alpha channel to mark matching pixels, so alpha is forced on.
		if(transparent!=null) {forceAlpha = true;}
		BufferedImage img = ImageIO.read(is);
		return toByteBuffer(img, flipped, forceAlpha, transparent);
	}
	
	@Override
	public int getWidth() {
		return imageWidth;
	}
	
	@Override
	public ByteBuffer getImageBufferData() {
		throw new RuntimeException("ImageIOImageData doesn't store it's image.");
	}
}
