package com.ixledex.renderer.deferred;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import java.nio.IntBuffer;
import java.util.EnumMap;

/**
 * A GL framebuffer with render targets attached by attachment point. init creates it and its
 * targets at a size; a changed size or attachment set is applied by the next init. Drawing into it
 * goes between start and end. destroy also destroys the targets still attached.
 */
public final class Framebuffer implements IDestroyable {
	private static final int GL_FRAMEBUFFER = 0x8D40, GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
	
	private final EnumMap<Attachment, RenderTarget> targets = new EnumMap<>(Attachment.class);
	private int id, width, height;
	private boolean dirty = true, complete;
	
	/** @return the target attached there before, null if none */
	public final RenderTarget attach(final IGL gl, final RenderTarget target, final Attachment attachment) {
		this.dirty = true;
		return this.targets.put(attachment, target);
	}
	
	public final void dettach(final IGL gl, final Attachment attachment) {
		this.dirty |= this.targets.remove(attachment) != null;
	}
	
	public final RenderTarget getRenderTarget(final Attachment attachment) { return this.targets.get(attachment); }
	
	/** @return whether the framebuffer is complete at width x height */
	public final boolean init(final IGL gl, final int width, final int height) {
		if (!gl.isSupported(GLApiExt.fbo)) return false;
		if (this.id == 0 && (this.id = gl.glGenFramebuffer()) == 0) return false;
		if (!this.dirty && width == this.width && height == this.height) return this.complete;
		this.width = width;
		this.height = height;
		gl.glBindFramebuffer(GL_FRAMEBUFFER, this.id);
		boolean ok = true;
		BufferPool.push();
		final IntBuffer drawBuffers = BufferPool.useByteBuffer(4 * Attachment.values().length).asIntBuffer();
		for (final Attachment a : Attachment.values()) {
			final RenderTarget t = this.targets.get(a);
			ok &= t == null || t.init(gl, width, height);
			final boolean attached = t != null && t.isValid();
			gl.glFramebufferTexture2D(GL_FRAMEBUFFER, a.gl, attached ? t.getTexture().target : 3553, attached ? t.getTexture().id : 0, 0);
			if (attached && a != Attachment.Depth) drawBuffers.put(a.gl);
		}
		// A framebuffer without color targets draws into none (GL_NONE).
		if (drawBuffers.position() == 0) drawBuffers.put(0);
		if (gl.isSupported(GLApiExt.mrt)) gl.glDrawBuffers(drawBuffers.flip());
		BufferPool.pop();
		this.complete = ok && gl.glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE;
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		this.dirty = false;
		return this.complete;
	}
	
	public final boolean isValid(final IGL gl) { return this.id != 0 && !this.dirty && this.complete; }
	
	public final void start(final IGL gl) { gl.glBindFramebuffer(GL_FRAMEBUFFER, this.id); }
	
	public final void end(final IGL gl) { gl.glBindFramebuffer(GL_FRAMEBUFFER, 0); }
	
	public final int getWidth() { return this.width; }
	public final int getHeight() { return this.height; }
	
	/** @return the bytes of the attached targets */
	public final int getMemoryUsage() {
		int bytes = 0;
		for (final RenderTarget t : this.targets.values()) bytes += t.getMemoryUsage();
		return bytes;
	}
	
	@Override
	public final void destroy(final IGL gl) {
		for (final RenderTarget t : this.targets.values()) t.destroy(gl);
		this.targets.clear();
		if (this.id != 0) gl.glDeleteFramebuffer(this.id);
		this.id = 0;
		this.dirty = true;
		this.complete = false;
	}
}
