/*
 * Declares a drawing interface covering matrix stack, vertex batches, display lists, textures,
 * pixel transfer and render state, plus int constants to pass as its mode, target, name and
 * capability arguments. The interface holds no state; implementations supply the behaviour.
 * ScrollingPanel gets one from GfxProvider.get() and brackets each content render with pushMatrix
 * and popMatrix. Interface fields are implicitly public static final, so every constant is
 * compile-time fixed.
 */
package app.linkage;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public interface Gfx
{
    /**
     * Each constant's name is the decimal form of its hex value, for example 0x0302 is 770 and
     * 0x8458 is 33880. CONST_1 and CONST_1_2 are both 0x0001, so a comparison against either
     * matches both.
     */
    int CONST_0 =             0x0000;
    int CONST_1 =             0x0001;
    int CONST_1_2 =           0x0001;
    int CONST_3 =             0x0003;
    int CONST_4 =             0x0004;
    int CONST_6 =             0x0006;
    int CONST_7 =             0x0007;

    int CONST_256 =           0x0100;

    /**
     * A consecutive run from 0x0300 to 0x0305, which is decimal 768 through 773.
     */
    int CONST_768 =           0x0300;
    int CONST_769 =           0x0301;
    int CONST_770 =           0x0302;
    int CONST_771 =           0x0303;
    int CONST_772 =           0x0304;
    int CONST_773 =           0x0305;

    int CONST_514 =           0x0202;
    int CONST_519 =           0x0207;
    int CONST_517 =           0x0205;

    int CONST_2848 =          0x0b20;
    int CONST_3089 =          0x0c11;
    int CONST_12288 =         0x3000;
    int CONST_2832 =          0x0b10;
    int CONST_2982 =          0x0ba6;
    int CONST_2881 =          0x0b41;
    int CONST_4864 =          0x1300;

    int CONST_3042 =          0x0be2;
    int CONST_2849 =          0x0b21;
    int CONST_12290 =         0x3002;
    int CONST_2929 =          0x0b71;
    int CONST_4865 =          0x1301;

    int CONST_8448 =          0x2100;
    int CONST_33880 =         0x8458;
    int CONST_32859 =         0x805b;
    int CONST_34627 =         0x8743;
    int CONST_8960 =          0x2300;
    int CONST_3379 =          0x0d33;

    int CONST_8704 =          0x2200;
    int CONST_3106 =          0x0c22;
    int CONST_16384 =         0x4000;
    int CONST_12291 =         0x3003;
    int CONST_5121 =          0x1401;
    
    /**
     * CONST_6408 and CONST_6408_2 both hold 0x1908, so they are interchangeable wherever an int is
     * expected.
     */
    int CONST_10242 =         0x2802;
    int CONST_6408 =          0x1908;
    int CONST_6408_2 =        0x1908;
    int CONST_12289 =         0x3001;
    int CONST_3553 =          0x0de1;
    int CONST_6407 =          0x1907;
    int CONST_32993 =         0x80e1;
    int CONST_9728 =          0x2600;
    int CONST_9729 =          0x2601;
    int CONST_10241 =         0x2801;
    int CONST_10240 =         0x2800;
    int CONST_10496 =         0x2900;
    int CONST_10243 =         0x2803;
    
    void lineWidth(final float width);
    
    /**
     * genLists returns an int, and deleteLists takes a list and range pair in the same shape.
     */
    int genLists(final int range);
    
    void translate(final float x, final float y, final float z);
    
    /**
     * Texture ids travel through an IntBuffer here and in genTextures rather than as return
     * values, so callers must supply a buffer.
     */
    void deleteTextures(final IntBuffer textures);
    
    void callList(final int list);
    
    /**
     * Returns void, so any value read for name can only come back through params; getFloat follows
     * the same pattern with a FloatBuffer.
     */
    void getInteger(final int name, final IntBuffer params);
    
    void bindTexture(final int target, final int texture);
    
    void pushMatrix();
    
    void color4(final float red, final float green, final float blue, final float alpha);
    
    void clearColor(final float red, final float green, final float blue, final float alpha);
    
    void loadMatrix(final FloatBuffer matrix);
    
    /**
     * Pixel data moves through the ByteBuffer argument. Here, in texSubImage2D, texImage2D and
     * getTexImage, format and type accept any int, including the constants above.
     */
    void readPixels(final int x, final int y, final int width, final int height, final int format, final int type, final ByteBuffer pixels);
    
    void texEnv(final int target, final int name, final int param);
    
    void blendFunc(final int source, final int destination);
    
    void hint(final int target, final int mode);
    
    void texSubImage2D(final int target, final int level, final int xOffset, final int yOffset, final int width, final int height, final int format, final int type, final ByteBuffer pixels);
    
    void loadIdentity();
    
    void popMatrix();
    
    void depthMask(final boolean mask);
    
    void enable(final int capability);
    
    boolean isActive();
    
    void vertex3(final float x, final float y, final float z);
    
    void disable(final int capability);
    
    void texImage2D(final int target, final int level, final int internalFormat, final int width, final int height, final int border, final int format, final int type, final ByteBuffer pixels);
    
    void texCoord(final float u, final float v);
    
    void newList(final int list, final int mode);
    
    void genTextures(final IntBuffer textures);
    
    void pointSize(final float size);
    
    void texParameter(final int target, final int name, final int param);
    
    void end();
    
    void begin(final int mode);
    
    /**
     * The signature does not fix the array length, so callers should check it before indexing
     * components.
     */
    float[] getCurrentColor();
    
    void clear(final int mask);
    
    void flush();
    
    void getTexImage(final int target, final int level, final int format, final int type, final ByteBuffer pixels);
    
    void color3(final float red, final float green, final float blue);
    
    void endList();
    
    void getFloat(final int name, final FloatBuffer params);
    
    void clearDepth(final float depth);
    
    void finish();
    
    void rotate(final float angle, final float x, final float y, final float z);
    
    boolean isValid();
    
    void vertex2(final float x, final float y);
    
    void matrixMode(final int mode);
    
    void colorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha);
    
    void deleteLists(final int list, final int range);
    
    void copyTexImage2D(final int target, final int level, final int internalFormat, final int x, final int y, final int width, final int height, final int border);
    
    /**
     * Java bytes are signed, so each component ranges from -128 to 127 instead of 0 to 255.
     */
    void color3b(final byte red, final byte green, final byte blue);
    
    void polygonMode(final int face, final int mode);
    
    /**
     * The plane equation is passed as a DoubleBuffer, unlike the float and int buffers used
     * elsewhere.
     */
    void clipPlane(final int plane, final DoubleBuffer equation);
    
    void setAlpha(final float alpha);
    
    void scissor(final int x, final int y, final int width, final int height);
}
