/*
 * Uploads a BufferedImage as an OpenGL texture and returns it as a Codec. The full loadTexture
 * creates a texture id, binds it, converts the image to a byte buffer through ImageBuffer, and
 * records sizes and alpha on a Texture. When the target is GL_TEXTURE_2D it also sets filter and
 * wrap parameters, then calls texImage2D. The two shorter overloads fill in defaults and delegate
 * to the full one.
 */
package app.linkage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static helper for loading textures.
 */
public class TextureLoader2 {

    public static Codec loadTexture(String target, BufferedImage dstTextureID, int srcTextureID,
                                    int srcPixelFormat, int dst1, int dst2) throws IOException {
        ImageBuffer imageData = new ImageBuffer();
        int levels = 0;

        // The new id is bound before any texParameter or texImage2D call, because those GL calls
        // act on whichever texture is currently bound.
        int textureID = Options.createTextureId();
        Texture texture = new Texture(target, srcTextureID, textureID);
        GlFactory.get().enable(3553); // GL_TEXTURE_2D
        GlFactory.get().bindTexture(srcTextureID, textureID);
        int srcHeight = dstTextureID.getWidth();
        int srcWidth = dstTextureID.getHeight();
        texture.setHeight(srcHeight);
        texture.setUsedSize(srcWidth);
        int dstPixelFormat;
        // An image whose color model has alpha, such as TYPE_INT_ARGB, is uploaded as GL_RGBA;
        // otherwise it is uploaded as GL_RGB.
        if (dstTextureID.getColorModel().hasAlpha()) {
            dstPixelFormat = 6408; // GL_RGBA
        } else {
            dstPixelFormat = 6407; // GL_RGB
        }
        ByteBuffer textureBuffer;
        textureBuffer = imageData.toByteBuffer(dstTextureID, false, false, null);
        int srcTeximageLevel;
        int preserveEnabled;
        int texGetParam;
        srcTeximageLevel = imageData.getTotalSize();
        texture.setTotalSize(srcTeximageLevel);
        texture.setWidth(imageData.getWidth());
        texGetParam = imageData.getDepth();
        preserveEnabled = 0;
        // Only a depth of exactly 32 marks the texture as having alpha; a depth of 24 leaves it
        // false.
        if (texGetParam == 32) {
            preserveEnabled = 1;
        }
        texture.setHasAlpha(preserveEnabled != 0);
        // Filter and wrap parameters are set only for the GL_TEXTURE_2D target; any other target
        // is uploaded without them.
        if (srcTextureID == 3553) {
            // min and mag filters
            GlFactory.get().texParameter(srcTextureID, 10241, dst1);
            GlFactory.get().texParameter(srcTextureID, 10240, dst2);
            // wrap S and T
            if (GlFactory.get().hasWrapExtension()) {
                GlFactory.get().texParameter(3553, 10242, 34627);
                GlFactory.get().texParameter(3553, 10243, 34627);
            } else {
                GlFactory.get().texParameter(3553, 10242, 10496);
                GlFactory.get().texParameter(3553, 10243, 10496);
            }
        }
        GlFactory.get().texImage2D(srcTextureID, levels, srcPixelFormat, texture.getWidth(), texture.getIndex(), 0, dstPixelFormat, 5121, textureBuffer);
        return texture;
    }

    public static Codec loadTexture(String target, BufferedImage dstTextureID) throws IOException {
        return loadTexture(target, dstTextureID, 3553, 6408, 9729, 9729);
    }

    /**
     * The third argument becomes both the min and the mag filter, while the target stays
     * GL_TEXTURE_2D and the internal format stays GL_RGBA.
     */
    public static Codec loadTexture(String target, BufferedImage dstTextureID, int srcTextureID) throws IOException {
        return loadTexture(target, dstTextureID, 3553, 6408, srcTextureID, srcTextureID);
    }

    private static void drawSubImage(BufferedImage image, int spriteX, int spriteY, int maxSpriteWidth, int maxSpriteHeight, int eyeX, int eyeY) {
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        BufferedImage subimage = image.getSubimage(spriteX, spriteY, maxSpriteWidth, maxSpriteHeight);
        graphics.drawImage(subimage, (spriteX + eyeX), (spriteY + eyeY), null);
    }
}
