package com.ixledex.opengl.jogamp;

import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawable;

import app.render.GLWrapper;
import app.render.GlesWrapper;
import app.render.JoglGlAdapter;

/**
 * The JOGL binding of a scene target. The wrapper is chosen by the profile of the first context
 * it is updated with: {@link GLWrapper} for a compatibility (GL2) context, {@link JoglGlAdapter}
 * for a GL3 core or GLES2 context, {@link GlesWrapper} for GLES1. Each update hands the wrapper
 * the context's current GL object.
 */
public final class JogampApi implements IGLApi {
	private final ISceneTarget sceneTarget;
	private final JogampApi sharedContext;
	private final DisplayCapabilities capabilities;
	private GLContext context;
	private IGL gl;
	
	/**
	 * @param sharedContext the api whose context this one shares objects with, or null
	 * @param capabilities what the context is asked for; null takes the shared api's profile, or
	 * the default desktop one
	 */
	public JogampApi(final ISceneTarget sceneTarget, final JogampApi sharedContext, final DisplayCapabilities capabilities) {
		this.sceneTarget = sceneTarget;
		this.sharedContext = sharedContext;
		this.capabilities = capabilities;
	}
	
	/**
	 * Called on the GL thread, with the context current, before the scene is handed this api.
	 * The drawable is the one the context renders to; only its context is kept.
	 */
	public final void update(final GLDrawable drawable, final GLContext context) {
		this.context = context;
		final GL current = context.getGL();
		if(this.gl == null) {
			final IGL sharedGL = this.sharedContext != null ? this.sharedContext.gl : null;
			final GLc prototype = sharedGL != null ? sharedGL.getGLc() : null;
			if(current.isGL2()) this.gl = new GLWrapper(prototype);
			else if(current.isGL2ES2()) this.gl = new JoglGlAdapter(current.isGL3(), prototype);
			else if(current.isGL2ES1()) this.gl = new GlesWrapper(prototype);
			else throw new IllegalStateException("Unsupported GL profile: " + current.getGLProfile());
		}
		if(this.gl instanceof GLWrapper w) w.gl = current.getGL2();
		else if(this.gl instanceof JoglGlAdapter a) a.gl = current.getGL2ES2();
		else ((GlesWrapper)this.gl).gl = current.getGL2ES1();
	}
	
	/** @return null before the first update */
	@Override
	public final IGL getGL() { return this.gl; }
	
	@Override
	public final ISceneTarget getSceneTarget() { return this.sceneTarget; }
	
	public final JogampApi getSharedContext() { return this.sharedContext; }
	
	/** @return the context of the last update, to share objects with; null before it */
	public final GLContext getGLContext_() { return this.context; }
	
	public final boolean isGLEs() {
		if(this.capabilities != null) return this.capabilities.isGLEsApi();
		return this.sharedContext != null && this.sharedContext.isGLEs();
	}
	
	/** @return the requested version, two digits (30 = 3.0); 0 when none is requested */
	public final int getGLApiVersion() {
		if(this.capabilities != null) return this.capabilities.getGLApiVersion();
		return this.sharedContext != null ? this.sharedContext.getGLApiVersion() : 0;
	}
}
