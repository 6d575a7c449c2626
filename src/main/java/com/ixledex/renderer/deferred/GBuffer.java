package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums.Attachment;

/**
 * The targets of a deferred (g-buffer) framebuffer, laid out as the generated MRT shaders write
 * them: color in Color0, encoded normal and eye depth in Color1, depth derivatives in Color2, and
 * the depth buffer.
 */
public final class GBuffer {
	private GBuffer() {
	}
	
	public static final RenderTarget getDepth(final Framebuffer framebuffer) {
		return framebuffer.getRenderTarget(Attachment.Depth);
	}
	
	public static final RenderTarget getDerivative(final Framebuffer framebuffer) {
		return framebuffer.getRenderTarget(Attachment.Color2);
	}
}
