/*
 * Render target that embeds a NEWT GLWindow in an AWT canvas. init builds the window, optionally
 * sharing the context of a JogampApi, lets a LoopAnimator over the render loop drive it and
 * registers this object for its GL events. getComponent and getGLWindow return null until init
 * runs, and onDisplay needs the window that init creates.
 */
package com.ixledex.scene.target.jogamp;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.opengl.GLWindow;

import app.render.JogampRenderTarget;
import render.LoopAnimator;
import app.render.NewtComponent;

public final class NativeCanvas_jogamp extends JogampRenderTarget<NewtCanvasAWT>
{
	private NewtCanvasAWT canvas;
	private NewtComponent component;
	
	private GLWindow glWindow;

	public NativeCanvas_jogamp(IApplication app)
	{
		super(app);
	}

	@Override
	public final void onStart()
	{
		
	}

	@Override
	public final void onDisplay()
	{
		glWindow.display();
	}

	@Override
	public final void onIdle()
	{

	}

	@Override
	public final void onEnd()
	{
		
	}

	@Override
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi context)
	{
		// init may run only once per instance.
		if (this.canvas != null)
			throw new IllegalStateException ();
		
		// An API of any other type is passed on as null, meaning no shared context.
		JogampApi sharedCtx = context instanceof JogampApi ? (JogampApi) context : null;
		super.init(scene, capabilities, sharedCtx);

		this.glWindow = GLWindow.create (createGLCapabilities (getGLApi(), capabilities));
		if (sharedCtx != null)
			this.glWindow.setSharedContext (sharedCtx.getGLContext_());
		
		this.glWindow.setAnimator(new LoopAnimator(getRenderLoop()));
		this.glWindow.addGLEventListener (this);
		this.canvas = new NewtCanvasAWT (this.glWindow);
		// Turning off focus traversal keys lets keys such as Tab reach the window as key events
		// instead of moving AWT focus.
		this.canvas.setFocusTraversalKeysEnabled (false);
		this.component = new NewtComponent (this.glWindow, this.canvas);
	}

	@Override
	public final IComponent getComponent()
	{
		return component;
	}

	@Override
	public final GLWindow getGLWindow()
	{
		return glWindow;
	}
	
}
