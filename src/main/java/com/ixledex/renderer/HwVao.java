package com.ixledex.renderer;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A vertex array object, or its emulation (id 0) where GL has none. A use goes bind, bindBuffer
 * and enable* calls, bindEnd, draw, unbind. bindEnd disables the arrays that an earlier use enabled
 * and this one did not, so one VAO can be shared by draws with different attribute sets. The
 * emulation disables all its arrays and buffer bindings again in unbind.
 */
public final class HwVao implements IDestroyable {
	private static final int GL_ARRAY_BUFFER = 34962, GL_ELEMENT_ARRAY_BUFFER = 34963;
	private static final int GL_FLOAT = 5126, GL_UNSIGNED_BYTE = 5121;
	private static final int GL_VERTEX_ARRAY = 32884, GL_NORMAL_ARRAY = 32885, GL_COLOR_ARRAY = 32886, GL_TEXTURE_COORD_ARRAY = 32888;
	private static final int[] CLIENT_ARRAYS = {GL_VERTEX_ARRAY, GL_NORMAL_ARRAY, GL_COLOR_ARRAY, GL_TEXTURE_COORD_ARRAY};
	
	private int id;
	private boolean shared;
	/** Attribute locations (bit per location) and client arrays (bit per CLIENT_ARRAYS index) enabled in the GL state, and those enabled by the current use. */
	private long enabledAttribs, usedAttribs, divisorAttribs;
	private int enabledClient, usedClient;
	private boolean elementBufferUsed;
	
	private HwVao(final int id) {
		this.id = id;
	}
	
	/** @return a new VAO, or null where VAOs are unsupported or none could be generated */
	public static final HwVao alloc(final IGL gl) {
		if (!gl.isSupported(GLApiExt.vao)) return null;
		final int id = gl.glGenVertexArray();
		return id == 0 ? null : new HwVao(id);
	}
	
	/** @return the emulation, which sets the arrays directly in the context's state */
	public static final HwVao empty(final IGL gl) {
		return new HwVao(0);
	}
	
	public final boolean isValid() { return this.id != 0; }
	
	/** Marks this VAO as shared by all draws of a context: destroy leaves it to the context. */
	public final void nonCachabled() { this.shared = true; }
	
	public final void bind(final IGL gl) {
		if (this.isValid()) gl.glBindVertexArray(this.id);
		this.usedAttribs = 0;
		this.usedClient = 0;
		this.elementBufferUsed = false;
	}
	
	public final void bindBuffer(final IGL gl, final int target, final int buffer) {
		if (target == GL_ELEMENT_ARRAY_BUFFER) this.elementBufferUsed = buffer != 0;
		gl.glBindBuffer(target, buffer);
	}
	
	/** Attribute read from the bound array buffer at byte offset; a divisor above 0 makes it per instance. A location below 0 is skipped. */
	public final void enableVertexAttribArray(final IGL gl, final int location, final int size, final int type, final boolean normalized, final int stride, final long offset, final int divisor) {
		if (location < 0) return;
		enableAttrib(gl, location, divisor);
		gl.glVertexAttribPointer(location, size, type, normalized, stride, offset);
	}
	
	/**
	 * Attribute read from client memory, from element offset of buffer on: a FloatBuffer gives
	 * GL_FLOAT, a ByteBuffer GL_UNSIGNED_BYTE. A location below 0 is skipped.
	 */
	public final void enableVertexAttribArray(final IGL gl, final int location, final int size, final boolean normalized, final int stride, final Buffer buffer, final int offset) {
		if (location < 0) return;
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		enableAttrib(gl, location, 0);
		final Buffer b = at(buffer, offset);
		if (b instanceof FloatBuffer) gl.glVertexAttribPointer(location, size, GL_FLOAT, normalized, stride, (FloatBuffer)b);
		else gl.glVertexAttribPointer(location, size, GL_UNSIGNED_BYTE, normalized, stride, (ByteBuffer)b);
	}
	
	/** Fixed-pipeline array (GL_VERTEX_ARRAY, GL_NORMAL_ARRAY, GL_COLOR_ARRAY or GL_TEXTURE_COORD_ARRAY) read from the bound array buffer at byte offset. */
	public final void enableClientState(final IGL gl, final int array, final int size, final int type, final int stride, final long offset) {
		enableClient(gl, array);
		switch (array) {
			case GL_VERTEX_ARRAY -> gl.glVertexPointer(size, type, stride, offset);
			case GL_NORMAL_ARRAY -> gl.glNormalPointer(type, stride, offset);
			case GL_COLOR_ARRAY -> gl.glColorPointer(size, type, stride, offset);
			default -> gl.glTexCoordPointer(size, type, stride, offset);
		}
	}
	
	/** Fixed-pipeline array read from client memory: colors as bytes, the other arrays as floats. */
	public final void enableClientState(final IGL gl, final int array, final int size, final int type, final int stride, final Buffer buffer) {
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		enableClient(gl, array);
		switch (array) {
			case GL_VERTEX_ARRAY -> gl.glVertexPointer(size, type, stride, (FloatBuffer)buffer);
			case GL_NORMAL_ARRAY -> gl.glNormalPointer(type, stride, (FloatBuffer)buffer);
			case GL_COLOR_ARRAY -> gl.glColorPointer(size, type, stride, (ByteBuffer)buffer);
			default -> gl.glTexCoordPointer(size, type, stride, (FloatBuffer)buffer);
		}
	}
	
	/** Ends the setup of this use: arrays of earlier uses left unset are disabled, and so is an index buffer left unbound. */
	public final void bindEnd(final IGL gl) {
		for (long stale = this.enabledAttribs & ~this.usedAttribs; stale != 0; stale &= stale - 1) {
			gl.glDisableVertexAttribArray(Long.numberOfTrailingZeros(stale));
		}
		this.enabledAttribs = this.usedAttribs;
		for (int i = 0; i < CLIENT_ARRAYS.length; i++) {
			if ((this.enabledClient & ~this.usedClient & (1 << i)) != 0) gl.glDisableClientState(CLIENT_ARRAYS[i]);
		}
		this.enabledClient = this.usedClient;
		if (!this.elementBufferUsed) gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
	}
	
	public final void unbind(final IGL gl) {
		if (this.isValid()) {
			gl.glBindVertexArray(0);
			return;
		}
		this.usedAttribs = 0;
		this.usedClient = 0;
		this.elementBufferUsed = false;
		bindEnd(gl);
	}
	
	@Override
	public final void destroy(final IGL gl) {
		if (this.shared || this.id == 0) return;
		gl.glDeleteVertexArray(this.id);
		this.id = 0;
	}
	
	private void enableAttrib(final IGL gl, final int location, final int divisor) {
		final long bit = 1L << location;
		if ((this.enabledAttribs & bit) == 0) gl.glEnableVertexAttribArray(location);
		this.enabledAttribs |= bit;
		this.usedAttribs |= bit;
		// A divisor stays with the location, so one set earlier is reset to 0 when not wanted.
		if ((divisor != 0 || (this.divisorAttribs & bit) != 0) && gl.isSupported(GLApiExt.instancing)) {
			gl.glVertexAttribDivisor(location, divisor);
			this.divisorAttribs = divisor != 0 ? this.divisorAttribs | bit : this.divisorAttribs & ~bit;
		}
	}
	
	private void enableClient(final IGL gl, final int array) {
		int i = 0;
		while (CLIENT_ARRAYS[i] != array) if (++i == CLIENT_ARRAYS.length) throw new IllegalArgumentException("client array " + array);
		if ((this.enabledClient & (1 << i)) == 0) gl.glEnableClientState(array);
		this.enabledClient |= 1 << i;
		this.usedClient |= 1 << i;
	}
	
	private static Buffer at(final Buffer buffer, final int offset) {
		if (offset == 0) return buffer;
		final Buffer d = buffer instanceof FloatBuffer f ? f.duplicate() : ((ByteBuffer)buffer).duplicate().order(((ByteBuffer)buffer).order());
		return d.position(buffer.position() + offset);
	}
}
