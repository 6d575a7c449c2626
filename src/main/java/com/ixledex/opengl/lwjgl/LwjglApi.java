package com.ixledex.opengl.lwjgl;

import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLContext;
import com.ixledex.scene.ISceneTarget;

import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;

import app.render.LwjglGL;
import app.render.LwjglGlApi;

/**
 * The LWJGL binding of a scene target. It keeps the pixel format, share drawable and context
 * attributes its context was made with, so that other contexts can be made to share with it.
 * The GL wrapper is made on the first update, with the context current: {@link LwjglGL} for a
 * forward-compatible or core context (GL 3.0 and later without the fixed pipeline),
 * {@link LwjglGlApi} otherwise.
 */
public final class LwjglApi implements IGLApi {
	private final ISceneTarget sceneTarget;
	private final LwjglApi sharedContext;
	private final DisplayCapabilities capabilities;
	private PixelFormat pixelFormat;
	private Drawable drawable;
	private ContextAttribs contextAttribs;
	private IGL gl;
	
	/**
	 * @param sharedContext the api whose context this one shares objects with, or null
	 * @param capabilities what the context was asked for, or null for the default context
	 */
	public LwjglApi(final ISceneTarget sceneTarget, final LwjglApi sharedContext, final DisplayCapabilities capabilities) {
		this.sceneTarget = sceneTarget;
		this.sharedContext = sharedContext;
		this.capabilities = capabilities;
	}
	
	/**
	 * Called on the GL thread before the scene is handed this api. Makes the context current when
	 * one is given (null: the caller already made it current) and makes the wrapper if it does not
	 * exist yet.
	 */
	public final void update(final IGLContext context) {
		if(context != null && context.makeCurrent() == 0)
			throw new IllegalStateException("The GL context cannot be made current");
		if(this.gl == null) {
			final IGL sharedGL = this.sharedContext != null ? this.sharedContext.gl : null;
			final GLc prototype = sharedGL != null ? sharedGL.getGLc() : null;
			this.gl = isCoreContext() ? new LwjglGL(prototype) : new LwjglGlApi(prototype);
		}
	}
	
	/** The attributes the context was made with decide; without them, the requested version. */
	private boolean isCoreContext() {
		final ContextAttribs a = this.contextAttribs;
		if(a != null)
			return !a.isProfileES() && a.getMajorVersion() >= 3 && (a.isForwardCompatible() || a.isProfileCore());
		return this.capabilities != null && !this.capabilities.isGLEsApi() && this.capabilities.getGLApiVersion() >= 30;
	}
	
	/** Records how the context was made: its pixel format, the drawable to share with and its attributes. */
	public final void setAttributes(final PixelFormat pixelFormat, final Drawable drawable, final ContextAttribs contextAttribs) {
		this.pixelFormat = pixelFormat;
		this.drawable = drawable;
		this.contextAttribs = contextAttribs;
	}
	
	/** @return null before the first update */
	@Override
	public final IGL getGL() { return this.gl; }
	
	@Override
	public final ISceneTarget getSceneTarget() { return this.sceneTarget; }
	
	public final LwjglApi getSharedContext() { return this.sharedContext; }
	
	public final PixelFormat getPixelFormat() { return this.pixelFormat; }
	
	public final Drawable getDrawable() { return this.drawable; }
	
	public final ContextAttribs getContextAttribs() { return this.contextAttribs; }
}
