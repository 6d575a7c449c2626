/*
 * Second GL context for background loading. The constructor builds a 1x1 offscreen drawable whose
 * context shares GL objects with the given drawable, and a LoaderLoop runs this object as its
 * loopable. start and stop drive that loop and runInGLContext hands actions to it. The loop's
 * onStart makes the context current and returns the API, and onEnd tears the context and drawable
 * down.
 */
package com.ixledex.scene.target.jogamp;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.helper.GLAction;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLSharedContextSetter;

public class LoaderContext_jogamp implements IGLLoaderContext, LoaderLoop.ILoopable
{
	private final IGLApi api;

	private GLAutoDrawable drawable;
	private final LoaderLoop loaderLoop;
	
	public LoaderContext_jogamp(IGLApi api, GLAutoDrawable drawable)
	{
		GLContext context = drawable.getContext();
		// The given drawable must already have a context to share with.
		if (context == null)
			throw new IllegalStateException();
		
		this.api = api;
		this.loaderLoop = new LoaderLoop(this);

		this.drawable = GLDrawableFactory
			.getFactory(drawable.getGLProfile())
			.createOffscreenAutoDrawable(null, drawable.getRequestedGLCapabilities (), null, 1, 1);

		if (this.drawable instanceof GLSharedContextSetter)
		{
			((GLSharedContextSetter) this.drawable).setSharedContext (drawable.getContext());
			// The shared context is made here: making it locks the given drawable's surface, which
			// the thread of an offscreen target keeps locked while its context stays current.
			this.drawable.display();
		} 
		else
		{
			// Sharing requires the factory's drawable to accept a shared context.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public boolean isRunning()
	{
		return loaderLoop.isRunning();
	}

	@Override
	public void start()
	{
		loaderLoop.start();
	}

	@Override
	public void stop()
	{
		loaderLoop.stop();
	}
	
	@Override
	public void runInGLContext(GLAction action)
	{
		loaderLoop.runInGLContext (action);
	}

	@Override
	public IGLApi onStart()
	{
		// Displaying first makes JOGL realize the drawable and its context; makeCurrent then binds
		// that context to the calling thread.
		this.drawable.display();

		GLContext context = drawable.getContext();

		// Any result other than CONTEXT_NOT_CURRENT, including a newly created context, is
		// accepted.
		if (context.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT)
			throw new IllegalStateException ("Context not current");
	
		return api;
	}

	@Override
	public void onEnd()
	{
		if (drawable != null)
		{
			GLContext context = drawable.getContext();
			if (context != null)
			{
				// The context is released while still current, then destroyed, and the drawable
				// itself is destroyed last.
				if (context.isCurrent())
					context.release();
				
				context.destroy();
			}
			
			drawable.destroy();
		}
	}

}
