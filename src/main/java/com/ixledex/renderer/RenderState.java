package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.texture.TextureID.AlphaMode;

/**
 * A preset of GL states applied by {@link Renderer#setRenderState}: blending (null or a
 * non-blending mode turns it off, AlphaTest enables the alpha test), depth test and write, face
 * culling and the color of uncolored draws.
 */
public final class RenderState {
	public static final RenderState RENDERSTATE_DEFAULT = new RenderState();
	public static final RenderState RENDERSTATE_DEPTH_NOTEST_NOWRITE = new RenderState();
	static {
		RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthTest = false;
		RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthWrite = false;
	}
	
	public AlphaMode blending;
	public final Color4 color = new Color4(1, 1, 1, 1);
	public boolean depthTest = true, depthWrite = true;
	public Cull cull = Cull.NONE;
	
	/** Faces to cull. */
	public enum Cull {
		NONE, BACK, FRONT, BOTH;
		
		public static Cull of(final boolean front, final boolean back) {
			return front ? (back ? BOTH : FRONT) : (back ? BACK : NONE);
		}
	}
}
