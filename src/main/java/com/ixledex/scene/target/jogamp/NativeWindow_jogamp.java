/*
 * Top-level NEWT window that is both the render target and the application. getGLWindow creates
 * its GLWindow lazily, links it to the render loop through a LoopAnimator and registers this
 * object as its window listener; run shows the window and starts the loop. Closing the window only
 * sets a destroy request, which onDisplay or onIdle turn into stopping the loop. windowDestroyed
 * then hands the application to the closing function or exits. A title set before the window
 * exists is kept and applied on creation.
 */
package com.ixledex.scene.target.jogamp;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.jogamp.newt.NewtFactory;
import com.jogamp.newt.Window;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.event.WindowListener;
import com.jogamp.newt.event.WindowUpdateEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLCapabilities;

import java.awt.Component;
import java.util.function.Consumer;

import app.render.JogampRenderTarget;
import render.LoopAnimator;
import app.render.NewtComponent;

public final class NativeWindow_jogamp extends JogampRenderTarget<Component> implements IApplication, WindowListener
{
	
	private GLWindow glWindow;
	/**
	 * Volatile because getGLWindow reads it outside its lock; it is assigned last, so a non-null
	 * value means the window is fully built.
	 */
	private volatile NewtComponent component;
	
	/**
	 * Pending title, held only until the window is created.
	 */
	private String title;
	
	private ISceneTarget sceneTarget;
	private Consumer<IApplication> closingFunction;

	public NativeWindow_jogamp()
	{
		super(null);
	}

	@Override
	public final void onStart()
	{
		getGLWindow();
	}

	@Override
	public final void onDisplay()
	{
		// A pending destroy request stops the render loop instead of drawing another frame.
		if (this.destroyRequest)
			destroy();
		else
			getGLWindow().display ();
	}

	@Override
	public final void onIdle()
	{
		if (this.destroyRequest)
			destroy();
	}

	@Override
	public final void onEnd()
	{
		// Clearing both fields lets a later getGLWindow build a new window.
		if (this.glWindow != null)
		{
			this.glWindow.destroy();
			this.glWindow = null;
			this.component = null;
		}
	}

	@Override
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi context)
	{
		JogampApi sharedContext = context instanceof JogampApi ? (JogampApi) context : null;
		// A context of any other API type becomes null, meaning no sharing.
		super.init(scene, capabilities, sharedContext);
		
		((GLWindow) getGLWindow()).addGLEventListener(this);
	}

	@Override
	public final void init(ISceneTarget sceneTarget, ApplicationSettings settings)
	{	
		this.sceneTarget = sceneTarget;
		this.closingFunction = settings.getClosingFunction();
		// The window is created here so that it exists before run shows it.
		getGLWindow ();
	}
	

	@Override
	public final IComponent getComponent()
	{
		return component;
	}
	
	@Override
	public final ISceneTarget getSceneTarget()
	{
		return sceneTarget;
	}

	@Override
	public final IApplication getApplication()
	{
		return this;
	}

	@Override
	public final void run()
	{
		getGLWindow().setVisible(true);
		getRenderLoop().start();
	}
	

	@Override
	public final void destroy()
	{
		getRenderLoop().stop();
	}

	@Override
	public final void exit()
	{
		destroy();
		// Stops the render loop, then ends the process with status 0.
		System.exit (0);
	}
	
	@Override
	public final void setTitle (String title)
	{
		GLWindow window = this.glWindow;
		if (window != null)
			window.setTitle (title);
		else
			this.title = title;
	}

	@Override
	public final void windowResized (WindowEvent e) {}

	@Override
	public final void windowRepaint (WindowUpdateEvent e) {}

	@Override
	public final void windowMoved (WindowEvent e) {}

	@Override
	public final void windowLostFocus (WindowEvent e) {}

	@Override
	public final void windowGainedFocus (WindowEvent e) {}

	@Override
	public final void windowDestroyed (WindowEvent e)
	{
		// Without a closing function the whole process ends.
		if (closingFunction != null)
			closingFunction.accept (this);
		else
			exit();
	}

	@Override
	public final void windowDestroyNotify (WindowEvent e) {}
	
	@Override
	public final void setAppLocation (Point location)
	{
		getGLWindow().setPosition (location.x, location.y);
	}
	
	@Override
	public final Point getAppLocation ()
	{
		return component != null ? component.getLocation() : new Point();
	}

	@Override
	public final void setAppSize (Size size)
	{
		// Makes sure the component exists before it is resized.
		getGLWindow();
		this.component.setSize (size.width, size.height);
	}

	@Override
	public final Size getAppSize()
	{
		return component != null ? component.getSize() : new Size();
	}

	@Override
	public final GLWindow getGLWindow()
	{
		// Double-checked creation: the unlocked test on the volatile component skips the lock once
		// the window exists, and the locked test on glWindow keeps two threads from both creating
		// one.
		if (this.component == null) synchronized (this)
		{
			if (this.glWindow == null)
			{
				DisplayCapabilities capabilities = getCapabilities();
				GLCapabilities glCapabilities = createGLCapabilities (getGLApi(), capabilities);
				
				// A null display name selects the default display, and the window is placed on
				// screen 0.
				Window w = NewtFactory.createWindow (NewtFactory.createScreen (NewtFactory.createDisplay(null), 0), glCapabilities);
				// A non-opaque background gets a window without decorations.
				w.setUndecorated (!glCapabilities.isBackgroundOpaque());
				this.glWindow = GLWindow.create(w);
				
				JogampApi sharedContextApi = getGLApi().getSharedContext();
				if (sharedContextApi != null)
					this.glWindow.setSharedContext(sharedContextApi.getGLContext_());
				
				this.glWindow.setAnimator (new LoopAnimator (getRenderLoop()));
				this.glWindow.addWindowListener (this);
				// The destroy-notify action only raises the flag, so teardown happens in the
				// render loop's next onDisplay or onIdle.
				this.glWindow.setWindowDestroyNotifyAction (new Runnable() {public void run() {NativeWindow_jogamp.this.destroyRequest = true;}});
	
				if (this.title != null)
				{
					this.glWindow.setTitle (this.title);
					this.title = null;
				}
				
				this.component = new NewtComponent (this.glWindow, null);
			}
		}
		
		return glWindow;
	}

}
