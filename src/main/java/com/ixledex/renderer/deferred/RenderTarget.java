package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.TextureID;

/**
 * A texture a framebuffer renders into, created by init at the framebuffer's size. With more than
 * one sample it is a multisample texture (GL_TEXTURE_2D_MULTISAMPLE). A null internal format takes
 * the format's own.
 */
public final class RenderTarget implements IDestroyable {
	private static final int GL_TEXTURE_2D = 3553, GL_TEXTURE_2D_MULTISAMPLE = 37120;
	
	public enum Type { Texture }
	
	private final Format format;
	private final DataType dataType;
	private final InternalFormat internalFormat;
	private final int samples;
	private TextureID texture;
	
	public RenderTarget(final Type type, final Format format, final DataType dataType, final InternalFormat internalFormat) {
		this(type, format, dataType, internalFormat, 1);
	}
	
	public RenderTarget(final Type type, final Format format, final DataType dataType, final InternalFormat internalFormat, final int samples) {
		this.format = format;
		this.dataType = dataType;
		this.internalFormat = internalFormat;
		this.samples = samples;
	}
	
	/** Creates the texture at width x height, again when the size changed. @return whether it exists */
	public final boolean init(final IGL gl, final int width, final int height) {
		if (this.texture != null && this.texture.getWidth() == width && this.texture.getHeight() == height) return true;
		destroy(gl);
		final int id = gl.glGenTexture();
		if (id == 0) return false;
		final int target = this.samples > 1 ? GL_TEXTURE_2D_MULTISAMPLE : GL_TEXTURE_2D;
		final int internal = this.internalFormat != null ? this.internalFormat.gl : this.format.gl;
		gl.glBindTexture(target, id);
		if (this.samples > 1) gl.glTexImage2DMultisample(target, this.samples, internal, width, height, true);
		else {
			gl.glTexImage2D(target, 0, internal, width, height, 0, this.format.gl, this.dataType.gl, null);
			// GL_TEXTURE_MIN/MAG_FILTER: GL_LINEAR, GL_TEXTURE_WRAP_S/T: GL_CLAMP_TO_EDGE
			gl.glTexParameter(target, 10241, 9729);
			gl.glTexParameter(target, 10240, 9729);
			gl.glTexParameter(target, 10242, 33071);
			gl.glTexParameter(target, 10243, 33071);
		}
		gl.glBindTexture(target, 0);
		this.texture = new TextureID(null, id, target, width, height, internal, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
		return true;
	}
	
	public final boolean isValid() { return this.texture != null; }
	public final TextureID getTexture() { return this.texture; }
	public final int getWidth() { return this.texture == null ? 0 : this.texture.getWidth(); }
	public final int getHeight() { return this.texture == null ? 0 : this.texture.getHeight(); }
	
	/** @return the bytes of all samples of all pixels */
	public final int getMemoryUsage() {
		return getWidth() * getHeight() * this.samples * this.format.components * this.dataType.bytes;
	}
	
	@Override
	public final void destroy(final IGL gl) {
		if (this.texture == null) return;
		gl.glDeleteTexture(this.texture.id);
		this.texture = null;
	}
}
