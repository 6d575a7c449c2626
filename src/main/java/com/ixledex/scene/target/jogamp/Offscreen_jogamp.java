/*
 * Fixed-size headless target that renders a scene into a JOGL PBuffer and also serves as the
 * application, scene target and component. Callers pass a scene to init, then call run, which
 * starts a RenderLoop. The loop calls onStart to build the drawable and context and set up the
 * scene, onDisplay for each frame, and onEnd to release everything. The drawable either takes over
 * the context of a shared JogampApi or creates its own, and an optional loader context shares with
 * it. Size and location are fixed, listeners cannot be added, and resizing or moving throws.
 */
package com.ixledex.scene.target.jogamp;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.util.Iterables;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import app.render.JogampRenderTarget;

public class Offscreen_jogamp implements IApplication, RenderLoop.IDisplayable, IComponent, ISceneTarget
{
	/**
	 * Pixel size fixed at construction; it sets the PBuffer size and the viewport, and getSize and
	 * getAppSize report it.
	 */
	private final int width, height;

	private GLOffscreenAutoDrawable drawable;
	
	/**
	 * Created in onStart and cleared in onEnd, so getGLApi throws outside that span.
	 */
	private JogampApi glApi;
	private DisplayCapabilities capabilities;
	/**
	 * Context source to share with, or null when init received no JogampApi.
	 */
	private JogampApi sharedApi;
	private IScene scene;

	private RenderLoop renderLoop;
	private LoaderContext_jogamp loaderContext;

	public Offscreen_jogamp(Size size)
	{
		this.width = size.width;
		this.height = size.height;
		this.renderLoop = new RenderLoop(this);
	}
	
	@Override
	public final void run()
	{
		// init must have supplied a scene before the loop starts.
		if (this.scene == null)
			throw new IllegalStateException();
		
		this.renderLoop.start();
	}

	@Override
	public final void init(ISceneTarget sceneTarget, ApplicationSettings settings) {}



	
	/* -------------------------------------------
	 * IApplication
	 * -------------------------------------------
	 */

	@Override
	public final void destroy()
	{
		this.renderLoop.stop();
	}
	
	@Override
	public final void exit()
	{
		destroy();
		// The process ends with status 1 right after the loop is told to stop.
		System.exit (1);
	}
	

	@Override
	public void setAppLocation (Point location)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Point getAppLocation ()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAppSize (Size size)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Size getAppSize()
	{
		return new Size (this.width, this.height);
	}
	
	@Override
	public final void setDisplayMode (DisplayMode displayMode)
	{
		// Only a null mode is accepted, and it changes nothing.
		if (displayMode != null)
			throw new UnsupportedOperationException();
	}
	


	
	/* -------------------------------------------
	 * IDisplayable
	 * -------------------------------------------
	 */
	
	private static final void throwGpuError (Throwable e) throws RuntimeException
	{
		// Each failure while building the drawable or making its context current is rethrown
		// through here, with the original as cause.
		throw new RuntimeException ("GPU Hardware error: OpenGL driver not available or Graphic card does not support PBuffer", e);
	}
	
	@Override
	public final void onStart()
	{
		try
		{
			// The drawable is built only when none exists; onEnd clears it, so each new start
			// builds a fresh one.
			if (this.drawable == null)
			{
				GLProfile glProfile = GLProfile.getDefault ();
				GLDrawableFactory factory = GLDrawableFactory.getFactory(glProfile);
				// PBuffer support is checked up front for the default profile, and this error is
				// then wrapped by throwGpuError.
				if (!factory.canCreateGLPbuffer(null, glProfile))
					throw new RuntimeException("PBuffer not supported");
				
				this.glApi = new JogampApi(this, sharedApi, capabilities);
				GLCapabilities caps = JogampRenderTarget.createGLCapabilities(glApi, capabilities);
				caps.setDoubleBuffered(false);
				caps.setPBuffer(true); // else JOGL picks an FBO, whose multisampled buffer reads back black
	
				this.drawable = factory.createOffscreenAutoDrawable(null, caps, null, this.width, this.height);
				// With a shared API its context is installed on the drawable, and true tells JOGL
				// to destroy the drawable's previous context.
				if (this.sharedApi != null)
					this.drawable.setContext(sharedApi.getGLContext_(), true);
				else // JOGL makes the drawable's own context at its first display
					this.drawable.display();
			}
		}
		catch (Throwable t)
		{
			throwGpuError (t);
		}
		
		GLContext ctx = this.drawable.getContext();
		// Runs on every start, whether or not the drawable is new, and binds the context to the
		// calling thread; only CONTEXT_NOT_CURRENT counts as failure.
		if (ctx.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT)
			throwGpuError (new RuntimeException ("Context not current"));

		// A loader context is made only when the capabilities ask for one; it needs glApi, which
		// is set above, and it shares with this drawable.
		if (this.capabilities != null && this.capabilities.isCreateLoaderContext())
		{
			this.loaderContext = new LoaderContext_jogamp(getGLApi(), this.drawable);
			this.loaderContext.start();
		}

		// The API is pointed at the current drawable and context before the scene is reshaped to
		// the full width by height viewport and then initialized.
		this.glApi.update(ctx.getGLDrawable(), ctx);
		this.init(this, null);
		this.scene.reshape (glApi, new Viewport (0, 0, width, height));
		this.scene.init (glApi);
	}

	@Override
	public final void onDisplay()
	{
		GLContext ctx = this.drawable.getContext();
		// Each frame refreshes the API's drawable and context before the scene renders into the
		// PBuffer.
		this.glApi.update(ctx.getGLDrawable(), ctx);
		this.scene.render (this.glApi);
	}

	@Override
	public final void onIdle()
	{

	}

	@Override
	public final void onEnd()
	{
		// The context is released before the loader loop stops and before anything is destroyed.
		if (this.drawable != null)
			this.drawable.getContext().release();
		if (this.loaderContext != null)
			this.loaderContext.stop();

		if (this.drawable != null)
		{
			// A context this target created is destroyed; afterwards the drawable is destroyed and
			// cleared so the next onStart builds a new one.
			if (this.sharedApi == null)
				this.drawable.getContext().destroy();
			else // the shared API's context belongs to another target, so it is only detached
				this.drawable.setContext(null, false);
			this.drawable.destroy();
			this.drawable = null;
		}
		
		// With glApi cleared, getGLApi throws until the next onStart.
		this.glApi = null;
	}

	@Override
	public boolean isDisplayInThread()
	{
		return true;
	}

	@Override
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi sharedApi)
	{
		this.scene = scene;
		this.capabilities = capabilities; 
		// Any API that is not a JogampApi means no sharing.
		this.sharedApi = sharedApi instanceof JogampApi ? (JogampApi) sharedApi : null;	
	}

	@Override
	public final JogampApi getGLApi()
	{
		if (this.glApi == null)
			throw new IllegalStateException ();
		
		return this.glApi;
	}
	
	@Override
	public final RenderLoop getRenderLoop()
	{
		return renderLoop;
	}
	
	@Override
	public IGLLoaderContext getLoaderContext()
	{
		return loaderContext;
	}

	@Override
	public final IScene getScene()
	{
		return this.scene;
	}

	@Override
	public final GLApiName getGLApiName()
	{
		return GLApiName.JOGAMP;
	}

	@Override
	public final ISceneTarget getSceneTarget()
	{
		return this;
	}

	@Override
	public final IComponent getComponent()
	{
		return this;
	}

	@Override
	public final IApplication getApplication()
	{
		return this;
	}

	@Override
	public final void setTitle (String title) {}

	@Override
	public final DisplayCapabilities getCapabilities()
	{
		// Reports null whatever capabilities init received.
		return null;
	}

	@Override
	public final void addKeyListener (KeyListener l)
	{
		// Input listeners cannot be registered here; removal does nothing and each listener getter
		// returns an empty iterable.
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeKeyListener (KeyListener l) {}
	
	@Override
	public Iterable<KeyListener> getKeyListeners()
	{
		return Iterables.empty();
	}

	@Override
	public final void addMouseListener (MouseListener l)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeMouseListener (MouseListener l) {}
	
	@Override
	public Iterable<MouseListener> getMouseListeners()
	{
		return Iterables.empty();
	}

	@Override
	public final void addMouseMotionListener (MouseMotionListener l)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeMouseMotionListener (MouseMotionListener l) {}
	
	@Override
	public Iterable<MouseMotionListener> getMouseMotionListeners()
	{
		return Iterables.empty();
	}

	@Override
	public final void addMouseWheelListener (MouseWheelListener l)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeMouseWheelListener (MouseWheelListener l) {}
	
	@Override
	public Iterable<MouseWheelListener> getMouseWheelListeners()
	{
		return Iterables.empty();
	}

	@Override
	public final void addFocusListener (FocusListener l)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeFocusListener (FocusListener l) {}
	
	@Override
	public Iterable<FocusListener> getFocusListeners()
	{
		return Iterables.empty();
	}

	@Override
	public final void setSize (int width, int height)
	{
		// The size is fixed at construction.
		throw new UnsupportedOperationException();
	}

	@Override
	public final Point getLocation ()
	{
		return new Point (0, 0);
	}

	@Override
	public final Size getSize ()
	{
		return new Size (this.width, this.height);
	}

	@Override
	public final void requestFocus() {}


	@Override
	public final Object getAwtCanvas()
	{
		// No AWT canvas backs this target.
		return null;
	}


	
}
