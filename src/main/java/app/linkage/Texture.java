/*
 * Wraps an OpenGL texture id with its size, usage figures and name, and tracks in a static field
 * which texture is currently bound. reset binds lazily, skipping the GL call when this texture is
 * already current, and getData, setLevel and flush all go through that shared state. upload only
 * records a pending TextureUpload; refreshTextureId later copies the id it produced.
 */
package app.linkage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;

public class Texture implements Codec {
	protected static Gfx gl = GlFactory.create();
	/**
	 * Holds the texture last bound through reset or most recently constructed; it is null after
	 * unbind or clearBoundTexture.
	 */
	static Codec boundTexture;
	private String fileName;
	private int textureId;
	private int width;
	private int height;
	private float aspectRatio;
	private int target;
	private int totalSize;
	private int usedSize;
	private String name;
	private float usageRatio;
	private TextureUpload upload;
	private boolean hasAlpha;

	protected Texture() {
	}

	public Texture(String name, int target, int textureId) {
        this.target = target;
        this.name = name;
        this.textureId = textureId;
        // Only the static marker is set here and no GL bind happens, so a following reset on this
        // texture skips binding.
        boundTexture = this;
    }

	@Override
    public void flush() {
        // GL deletion takes a direct, native-order buffer, hence allocateIntBuffer rather than a
        // heap array.
        IntBuffer buffer = allocateIntBuffer(1);
        buffer.put(this.textureId);
        buffer.flip();
        gl.deleteTextures(buffer);
        // Clearing the marker keeps reset from treating a deleted texture as still bound.
        if (boundTexture == this) {
            unbind();
        }
        // The registration is removed under the file name when one was set, and under the texture
        // name otherwise.
        if (this.fileName != null) {
            Options.getInstance().unregister(this.fileName);
        } else {
            Options.getInstance().unregister(this.name);
        }
    }

	@Override
	public void setLevel(int value) {
        // The texture must be bound before its parameters are set; value is applied to two
        // parameters on this texture's target.
        reset();
        gl.texParameteri(this.target, 10241, value);
        gl.texParameteri(this.target, 10240, value);
    }

	@Override
    public float getScale() {
        return this.aspectRatio;
    }

	public void setWidth(int value) {
        this.width = value;
        updateAspectRatio();
    }

	public void setHeight(int value) {
        this.height = value;
        updateAspectRatio();
    }

	/**
	 * A zero width leaves the previous ratio in place instead of dividing by zero. Width 256 and
	 * height 128 give 0.5.
	 */
	private void updateAspectRatio() {
        if (this.width != 0) {
            this.aspectRatio = (float) this.height / this.width;
        }
    }

	@Override
    public byte[] getData() {
        // Four bytes per texel when isReady reports alpha, three otherwise.
        int components = isReady() ? 4 : 3;
        ByteBuffer buffer = BufferUtils
                .createByteBuffer(components * this.width * this.totalSize);
        reset();
        gl.getTexImage(3553, 0, isReady() ? 6408 : 6407, 5121, buffer);
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        buffer.clear();
        return data;
    }

	public static void clearBoundTexture() {
        boundTexture = null;
    }

	public static Codec getBoundTexture() {
        return boundTexture;
    }

	public void setUsedSize(int size) {
        this.usedSize = size;
        updateUsageRatio();
    }

	protected IntBuffer allocateIntBuffer(int entries) {
        // Four bytes per int entry.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * entries);
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asIntBuffer();
    }

	public void setTotalSize(int size) {
        this.totalSize = size;
        updateUsageRatio();
    }

	private void updateUsageRatio() {
        if (this.totalSize != 0) {
            this.usageRatio = (float) this.usedSize / this.totalSize;
        }
    }

	public void setFileName(String fileName) {
        this.fileName = fileName;
    }

	public void setHasAlpha(boolean value) {
        this.hasAlpha = value;
    }

	@Override
    public boolean isReady() {
        return this.hasAlpha;
    }

	public void upload(int x, int y, int w, int h, ByteBuffer buffer) {
        this.upload = new TextureUpload(this, null);
        TextureUpload.setX(this.upload, x);
        TextureUpload.setY(this.upload, y);
        TextureUpload.setWidth(this.upload, w);
        TextureUpload.setHeight(this.upload, h);
        TextureUpload.setData(this.upload, buffer);
    }

	@Override
    public void reset() {
        if (boundTexture != this) {
            boundTexture = this;
            gl.enable(3553);
            gl.bindTexture(this.target, this.textureId);
        }
    }

	public static void unbind() {
        boundTexture = null;
        gl.disable(3553);
    }

	static String nameOf(Texture t) {
        return t.name;
    }

	public void setTextureId(int value) {
        this.textureId = value;
    }

	@Override
    public String getName() {
        return this.name;
    }

	@Override
    public float getRatio() {
        return this.usageRatio;
    }

	/**
	 * The interface accessors map onto these fields: getHeight gives usedSize, getIndex the
	 * height, getCount totalSize and getOffset the texture id.
	 */
	@Override
    public int getHeight() {
        return this.usedSize;
    }

	@Override
    public int getCount() {
        return this.totalSize;
    }

	@Override
    public int getWidth() {
        return this.width;
    }

	@Override
    public int getOffset() {
        return this.textureId;
    }

	@Override
    public int getIndex() {
        return this.height;
    }

	public void refreshTextureId() {
        if (this.upload != null) {
            this.textureId = this.upload.getTextureId();
        }
    }
}
