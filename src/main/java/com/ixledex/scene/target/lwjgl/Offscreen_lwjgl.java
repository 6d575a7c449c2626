/*
 * Renders a scene into an off-screen LWJGL Pbuffer of fixed size, with this one object acting as
 * application, component, scene target and RenderLoop displayable. The init(scene, caps, shared)
 * overload stores the scene, the capabilities and an optional LwjglApi whose context is shared,
 * and run() then starts the RenderLoop built over this object. The onStart callback creates the
 * Pbuffer and GL API lazily, makes the context current and sets up the scene; onDisplay renders
 * each frame; onEnd releases and frees the buffer. Window and input operations have no target:
 * adding a listener or resizing throws, removing is ignored and listener queries return empty.
 */
package com.ixledex.scene.target.lwjgl;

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
import com.ixledex.opengl.lwjgl.LwjglApi;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.util.Iterables;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;

/**
 * Off-screen "rendering only" using LWJGL library, backed by a {@link Pbuffer}.
 */
public class Offscreen_lwjgl implements IApplication, RenderLoop.IDisplayable, IComponent, ISceneTarget {

	/**
	 * Fixed at construction; used for the Pbuffer, the scene viewport and both size getters.
	 */
	private final int width, height;
	
	/**
	 * Null until the first onStart, and reset to null by onEnd or on a lost buffer, so the next
	 * onStart builds a new one.
	 */
	private Pbuffer pbuffer;
	/**
	 * Non-null only between a successful onStart and onEnd; getGLApi throws outside that span.
	 */
	private LwjglApi glApi;

	/**
	 * May be null, and then no loader context is created.
	 */
	private DisplayCapabilities capabilities;

	/*----- optional -----*/
	
	private LwjglApi sharedApi;
	
	/**
	 * Set by init; run refuses to start while it is null.
	 */
	private IScene scene;
	private final RenderLoop renderLoop;
	
	/**
	 * Created at most once, by the first onStart whose capabilities request it; destroy stops it.
	 */
	private IGLLoaderContext loaderContext;
	
	public Offscreen_lwjgl (final Size size) {
		this.width = size.width;
		this.height = size.height;
		
		// The loop gets this object as its displayable.
		this.renderLoop = new RenderLoop (this);
	}

	@Override
	public final void run () {
		
		// The init overload taking a scene must be called before run.
		if (this.scene == null)
			throw new IllegalStateException ("Not initialized");
		
		this.renderLoop.start ();
	}
	
	/**
	 * Always throws, wrapping LWJGL failures from buffer creation, context switching and release
	 * into one unchecked error.
	 */
	private static final void throwHardwareError (final Throwable cause) throws RuntimeException {
		// renderer card does not support PBuffer ?
		throw new RuntimeException (
				"GPU Hardware error: OpenGL driver not available or Graphic card does not support PBuffer",
				cause
		);
	}

	@Override
	public final void onStart () {
		if (this.pbuffer == null) {
			try {
				// Checks driver support first, so a missing feature fails with a clear message
				// before any allocation.
				boolean supported = (Pbuffer.getCapabilities () & Pbuffer.PBUFFER_SUPPORTED) != 0;
				if (!supported)
					throw new LWJGLException ("PBuffer not supported");

				final PixelFormat pixelFormat;
				final Drawable sharedDrawable;
				final ContextAttribs contextAttribs;
				
				// With a shared API the pixel format and context attributes are reused and its
				// drawable is shared, so both contexts can use the same GL objects.
				if (this.sharedApi != null) {
					pixelFormat = this.sharedApi.getPixelFormat();
					sharedDrawable = this.sharedApi.getDrawable();
					contextAttribs = this.sharedApi.getContextAttribs();
					
				} else {
					// Without sharing, the format and attributes come from the capabilities
					// through the canvas helpers, and nothing is shared.
					pixelFormat = GLCanvas_lwjgl.createPixelFormat (this.capabilities);
					sharedDrawable = null;
					contextAttribs = GLCanvas_lwjgl.createContextAttribs (this.capabilities);
				}
				
				this.pbuffer = new Pbuffer (
						this.width, this.height, pixelFormat, null, sharedDrawable, contextAttribs
				);
				
				this.glApi = new LwjglApi (this, this.sharedApi, this.capabilities);
				// The API keeps the same creation attributes, so objects built from it can match
				// this context.
				this.glApi.setAttributes (pixelFormat, sharedDrawable, contextAttribs);
				
			} catch (final LWJGLException exc) {
				throwHardwareError (exc);
			}
		}
		
		try {
			// Runs on every onStart, including a restart with an existing buffer; the context must
			// be current before any GL call below.
			this.pbuffer.makeCurrent ();
			// A lost buffer is destroyed and nulled before throwing, so a later onStart recreates
			// it instead of reusing dead storage.
			if (this.pbuffer.isBufferLost ()) {
				this.pbuffer.destroy ();
				this.pbuffer = null;
				throw new LWJGLException ("PBuffer lost");
			}
		} catch (final LWJGLException exc) {
			throwHardwareError (exc);
		}
		
		// The loader context needs the GL API and Pbuffer created above, so it can only start
		// here.
		if ((this.loaderContext == null) && (this.capabilities != null) && 
				this.capabilities.isCreateLoaderContext ()) {
			this.loaderContext = new LoaderContext_lwjgl (this.glApi, this.pbuffer);
			this.loaderContext.start ();
		}
		
		// The API is refreshed before the scene first touches it.
		this.glApi.update (null); // first update
		
		// Calls the two-argument init overload, which does nothing.
		init (this, null);
		// The viewport always covers the whole buffer, e.g. 0,0 to 640x480 for a 640x480 size,
		// since the size never changes.
		this.scene.reshape (this.glApi, new Viewport (0, 0, this.width, this.height));
		this.scene.init (this.glApi);		
	}

	@Override
	public final void onDisplay () {
		// Refreshed before every render, the same as at start.
		this.glApi.update (null);

		this.scene.render (this.glApi);
	}

	@Override
	public final void onIdle () {
	}

	@Override
	public final void onEnd () {
		if (this.pbuffer != null) {
			try {
				// The context is released before the buffer is destroyed.
				this.pbuffer.releaseContext ();
				
			} catch (final LWJGLException exc) {
				throwHardwareError (exc);
			}
		}
		if (this.pbuffer != null) {
			this.pbuffer.destroy ();
			this.pbuffer = null;
		}
		// Cleared so getGLApi fails after the loop ends instead of returning an API with no live
		// buffer.
		this.glApi = null;
	}

	@Override
	public boolean isDisplayInThread () {
		// Display calls run in the loop's own thread.
		return true;
	}

	@Override
	public final void destroy () {
		// The loader context is stopped before the render loop.
		if (this.loaderContext != null) {
			this.loaderContext.stop ();
		}
		this.renderLoop.stop ();
	}

	@Override
	public final void exit () {
		destroy ();
		// Ends the JVM with status 1 after stopping the loops.
		System.exit (1);
	}

	@Override
	public final void init (final IScene scene, final DisplayCapabilities displayCaps, final IGLApi optionalSharedReferences) {
		this.scene = scene;

		this.capabilities = displayCaps;
		
		// Only an LwjglApi can be shared; any other API is ignored, and onStart then builds its
		// own attributes.
		this.sharedApi = (optionalSharedReferences instanceof LwjglApi) ? (LwjglApi) optionalSharedReferences : null;
	}
	
	@Override
	public final void init (final ISceneTarget notUsed1, final ApplicationSettings notUsed2) {
		// not used..
	}
	
	/* ----------
	 * Actually there's no Frame, Window or Canvas
	 * ---------- */

	@Override
	public void setAppLocation (final Point location) {
		// No window exists, so placement and resizing are rejected.
		throw new java.lang.UnsupportedOperationException ();
	}

	@Override
	public Point getAppLocation () {
		throw new java.lang.UnsupportedOperationException ();
	}

	@Override
	public void setAppSize (final Size size) {
		throw new java.lang.UnsupportedOperationException ();		
	}

	@Override
	public Size getAppSize () {
		// A new Size each call, built from the fixed dimensions.
		return new Size (width, height);
	}

	@Override
	public final void setDisplayMode (final DisplayMode displayMode) {
		// Only null, meaning no mode change, is accepted.
		if (displayMode != null)
			throw new java.lang.UnsupportedOperationException ();
	}
	
	@Override
	public final void setTitle (final String title) {
		// NOP
	}

	@Override
	public final com.ixledex.opengl.DisplayCapabilities getCapabilities () {
		return null;
	}
	
	@Override
	public final IGLApi getGLApi () {
		// Throws unless called between onStart and onEnd.
		if (this.glApi == null)
			throw new java.lang.IllegalStateException ();
		
		return this.glApi;
	}

	@Override
	public final RenderLoop getRenderLoop () {
		return this.renderLoop;
	}

	@Override
	public IGLLoaderContext getLoaderContext () {
		return this.loaderContext;
	}

	@Override
	public final IScene getScene () {
		return this.scene;
	}

	@Override
	public final GLApiName getGLApiName () {
		return GLApiName.LWJGL;
	}

	@Override
	public final ISceneTarget getSceneTarget () {
		return this;
	}

	@Override
	public final IComponent getComponent () {
		return this;
	}

	@Override
	public final IApplication getApplication() {
		return this;
	}
	
	/* ----------
	 * Listeners
	 * ---------- */

	@Override
	public final void addKeyListener (final KeyListener l) {
		// Adding a listener of any kind throws, since there is no input source; removals are
		// silent no-ops and queries return empty iterables.
		throw new java.lang.UnsupportedOperationException ();
	}
	@Override
	public final void removeKeyListener (final KeyListener l) {
		// NOP
	}
	@Override
	public Iterable<KeyListener> getKeyListeners () {
		return Iterables.empty ();
	}
	
	@Override
	public final void addMouseListener (final MouseListener l) {
		throw new java.lang.UnsupportedOperationException ();
	}
	@Override
	public final void removeMouseListener (final MouseListener l) {
		// NOP
	}
	@Override
	public Iterable<MouseListener> getMouseListeners () {
		return Iterables.empty ();
	}
	
	@Override
	public final void addMouseMotionListener (final MouseMotionListener l) {
		throw new java.lang.UnsupportedOperationException ();
	}
	@Override
	public final void removeMouseMotionListener (final MouseMotionListener l) {
		// NOP
	}
	@Override
	public Iterable<MouseMotionListener> getMouseMotionListeners () {
		return Iterables.empty ();
	}
	
	@Override
	public final void addMouseWheelListener (final MouseWheelListener l) {
		throw new java.lang.UnsupportedOperationException ();
	}
	@Override
	public final void removeMouseWheelListener (final MouseWheelListener l) {
		// NOP
	}
	@Override
	public Iterable<MouseWheelListener> getMouseWheelListeners () {
		return Iterables.empty ();
	}
	
	@Override
	public final void addFocusListener (final FocusListener l) {
		throw new java.lang.UnsupportedOperationException ();
	}
	@Override
	public final void removeFocusListener (final FocusListener l) {
		// NOP
	}
	@Override
	public Iterable<FocusListener> getFocusListeners () {
		return Iterables.empty ();
	}
	
	/* ----------
	 * Actually there's no Frame, Window or Canvas
	 * ---------- */
	
	@Override
	public final void setSize (final int width, final int height) {
		// The buffer size is fixed by the constructor.
		throw new java.lang.UnsupportedOperationException ();
	}

	@Override
	public final Point getLocation () {
		// The buffer has no screen position, so it always reports the origin.
		return new Point (0, 0); 
	}
	
	@Override
	public final Size getSize () {
		return new Size (this.width, this.height);
	}
	
	@Override
	public final void requestFocus () {
		// NOP
	}
	
	@Override
	public final Object getAwtCanvas () {
		// not used..
		return null;
	}
}
