/*
 * Renders a scene into the single LWJGL Display, embedded in an AWT canvas and driven from the
 * render loop thread. onStart creates the Display parented to the canvas, using either the pixel
 * format, share drawable and context attributes of a shared LWJGL context or ones built from the
 * capabilities. It then records those settings on the GL API and may start a loader context. Each
 * onDisplay first applies a display mode that setDisplayMode queued from any thread, then polls
 * input, paints when visible and updates the Display; onEnd tears the Display down. The canvas
 * stops and restarts the render loop as it leaves and rejoins a container, and while fullscreen
 * the component wrapper reports the Display's bounds instead of the canvas's.
 */
package com.ixledex.scene.target.lwjgl;

import com.ixledex.app.IApplication;
import com.ixledex.io.log.Log;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLContext;
import com.ixledex.opengl.lwjgl.LwjglApi;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.util.awt.ComponentWrapper;

import java.awt.Canvas;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;

import app.render.BaseRenderer;
import app.render.InputPoller;

public final class GLCanvasDisplay_lwjgl extends BaseRenderer implements IGLContext
{
    private final DisplayCanvas canvas;
    private final DisplayComponentWrapper componentWrapper;
    private final InputPoller repainter;
    
    /**
     * Set together with pendingDisplayMode under the lock on this object; being volatile, it lets
     * onDisplay check for a request each frame without taking the lock.
     */
    private volatile boolean displayModeChanged;
    /**
     * A null mode asks to leave fullscreen; a non-null mode asks to go fullscreen in that mode.
     */
    private volatile DisplayMode pendingDisplayMode;
    
    public GLCanvasDisplay_lwjgl(final IApplication application)
    {
        super(application);
        
        this.canvas = new DisplayCanvas();
        this.canvas.setFocusable(true);
        // AWT paint events are ignored, because the Display is painted and updated from onDisplay.
        this.canvas.setIgnoreRepaint(true);

        this.componentWrapper = new DisplayComponentWrapper(this.canvas);
        this.repainter = new InputPoller(this.componentWrapper);
        
        this.displayModeChanged = false;
        this.pendingDisplayMode = null;
    }
    
    @Override
    public final void init(final IScene scene, final DisplayCapabilities caps, final IGLApi glApi)
    {
        // Display is a single static LWJGL window, so this renderer cannot be initialised while a
        // Display already exists.
        if (Display.isCreated())
            throw new IllegalStateException();

        // Only an LWJGL API is kept; any other kind of API is passed on as null.
        super.init(
            scene, caps, 
            (glApi instanceof LwjglApi) ? ((LwjglApi) glApi) : null
        );
    }
    @Override
    public final int makeCurrent()
    {
        try
        {
            // Returns 1 when the Display's context is current on the calling thread, and 0 when
            // making it current fails or the Display is not in a state to allow it.
            if (!Display.isCurrent())
                Display.makeCurrent();
        }
        catch (final LWJGLException ex)
        {
            return 0;
        }
        catch (final IllegalStateException ex)
        {
            return 0;
        }
        return 1;
    }
    @Override
    public final void release()
    {
        try
        {
            // Errors are swallowed, so release can be called whether or not the Display exists or
            // is current.
            if (Display.isCurrent())
                Display.releaseContext();
        }
        catch (final LWJGLException ex) { }
        catch (final IllegalStateException ex) { }
    }
    /**
     * Does nothing; the Display and the loader context are torn down in onEnd.
     */
    @Override
    public final void destroy() { }
    @Override
    public final IGLContext getGLContext()
    {
        return this;
    }
    
    @Override
    public final IComponent getComponent() { return this.componentWrapper; }
    
    @Override
    public final void onStart()
    {
        // If the Display already exists, nothing is created or initialised again.
        if (!Display.isCreated())
        {
            LwjglApi sharedContext = null;

            PixelFormat pixelFormat;
            Drawable shareSource;
            ContextAttribs contextAttribs;

            // A shared context supplies all three settings so the new Display shares objects with
            // it; otherwise they are built from the capabilities and the Display gets no share
            // source.
            if ((sharedContext = this.getGLApi().getSharedContext()) != null)
            {
                pixelFormat = sharedContext.getPixelFormat();
                shareSource = sharedContext.getDrawable();
                contextAttribs = sharedContext.getContextAttribs();
            }
            else
            {
                pixelFormat = GLCanvas_lwjgl.createPixelFormat(this.capabilities);
                shareSource = null;
                contextAttribs = GLCanvas_lwjgl.createContextAttribs(this.capabilities);
            }

            try
            {
                // The parent is set before create so the Display is embedded in the canvas instead
                // of opening its own window.
                Display.setParent(this.canvas);
                Display.create(pixelFormat, shareSource, contextAttribs);

                // Without a shared context, the new Display's own drawable becomes the share
                // source recorded below for later contexts.
                if (sharedContext == null)
                    shareSource = Display.getDrawable();
            }
            catch (final LWJGLException ex)
            {
                // On failure the Display stays uncreated, and the GL API attributes, vsync, loader
                // context and initGL are all skipped.
                Log.printStack(ex);
                return;
            }

            this.getGLApi().setAttributes(pixelFormat, shareSource, contextAttribs);

            // setVSyncEnabled works only if Display is created...
            if ((this.capabilities!=null) && this.capabilities.isForceVSync())
                Display.setVSyncEnabled(this.capabilities.isVSync());
            // The loader context is made at most once, and its drawable shares the Display's
            // context.
            if ((this.loaderContext == null) && (this.capabilities != null) && this.capabilities.isCreateLoaderContext())
            {
                this.loaderContext = new LoaderContext_lwjgl(this.getGLApi(), Display.getDrawable());
                this.loaderContext.start();
            }

            this.initGL();
        }
    }
    @Override
    public final void onDisplay()
    {
        // This is a quick check without the lock; the request is then taken under the lock so the
        // mode and flag are read as a pair. A call made after that block sets the flag again and
        // is handled on the next frame.
        if (this.displayModeChanged)
        {
            final DisplayMode displayMode;

            synchronized (this)
            {
                this.displayModeChanged = false;
                displayMode = this.pendingDisplayMode;
                this.pendingDisplayMode = null;
            }

            // A request taken while no Display exists is dropped.
            if (Display.isCreated())
            {
                try
                {
                    applyMode:
                    {
                        org.lwjgl.opengl.DisplayMode lwjglDisplayMode;

                        // Example: a pending mode of 1280x720 at 32 bits and 60 Hz picks the first
                        // available LWJGL mode with all four values equal. If none matches, the
                        // labelled block is left and nothing changes.
                        final boolean fullscreen = displayMode != null;

                        if (fullscreen)
                        {
                            lwjglDisplayMode = null;

                            for (final org.lwjgl.opengl.DisplayMode dm : Display.getAvailableDisplayModes())
                            {
                                if ((displayMode.width == dm.getWidth()) &&
                                    (displayMode.height == dm.getHeight()) &&
                                    (displayMode.bitDepth == dm.getBitsPerPixel()) &&
                                    (displayMode.refreshRate == dm.getFrequency()))
                                {
                                    lwjglDisplayMode = dm;
                                    break;
                                }
                            }
                            if (lwjglDisplayMode == null)
                                break applyMode;
                        }
                        else if (!Display.isFullscreen())
                            break applyMode;
                        else
                            lwjglDisplayMode = new org.lwjgl.opengl.DisplayMode(this.canvas.getWidth(), this.canvas.getHeight());

                        // change fullscreen...
                        if (fullscreen)
                            Display.setDisplayModeAndFullscreen(lwjglDisplayMode);
                        else
                        {
                            // fullscreen is false here, so this returns to a windowed mode sized
                            // to the canvas; a windowed request made while already windowed leaves
                            // earlier through the labelled break.
                            Display.setFullscreen(fullscreen);
                            Display.setDisplayMode(lwjglDisplayMode);
                        }
                        // update ...
                        this.componentWrapper.fullscreen = fullscreen;
                        // The wrapper's flag switches which bounds it reports, and the viewport is
                        // reshaped to the Display's new size.
                        this.reshapeDelayed(0, 0,
                            Display.getWidth(),
                            Display.getHeight());
                    }
                }
                catch (final LWJGLException ex)
                {
                    Log.printStack(ex);
                }
            }
        }
        if (Display.isCreated())
        {
            // Input is polled every frame, with the poller told whether the Display is hidden.
            // Painting is skipped while hidden, but Display.update still runs so window messages
            // keep being processed.
            final boolean visible = Display.isVisible();
            // poll input repainter...
            this.repainter.poll(!visible);
            // repaint view port ...
            if (visible)
                this.paintGL();
            Display.update();
        }
        // A close request on the Display ends the render loop.
        if (Display.isCreated() && Display.isCloseRequested())
            this.getRenderLoop().stop();
    }
    @Override
    public final void onIdle()
    {
        // Does the same input polling and Display update as onDisplay, without painting.
        if (Display.isCreated())
        {
            final boolean visible = Display.isVisible();
            // poll input repainter...
            this.repainter.poll(!visible);
            Display.update();
        }
    }
    @Override
    public final void onEnd()
    {
        if (this.loaderContext != null)
        {
            this.loaderContext.stop();
            this.loaderContext = null;
        }
        if (Display.isCreated())
            Display.destroy();
    }
    @Override
    public final boolean isDisplayInThread()
    {
        // onDisplay paints and updates the Display itself instead of asking AWT to repaint.
        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    
    public final void setDisplayMode(final DisplayMode pdm)
    {
        // Only queues the request, which is applied at the start of the next onDisplay on the
        // render thread; a second call before then replaces the first.
        synchronized (this)
        {
            this.pendingDisplayMode = pdm;
            this.displayModeChanged = true;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    
    final class DisplayCanvas extends Canvas implements ComponentListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * True after removeNotify has stopped the render loop, so only a re-add restarts it and
         * the first addNotify does not.
         */
        private boolean stopped;

        public DisplayCanvas()
        {
            this.stopped = false;

            this.addComponentListener(this);
        }

        ////////////////////////////////////////////////////////////////////////////////
        
        @Override
        public final void addNotify()
        {
            super.addNotify();

            if (this.stopped)
            {
                this.stopped = false;
                GLCanvasDisplay_lwjgl.this.getRenderLoop().start();
            }
        }
        @Override
        public final void removeNotify()
        {
            // The loop is stopped before super.removeNotify releases the native peer that the
            // Display is parented to.
            this.stopped = true;
            GLCanvasDisplay_lwjgl.this.getRenderLoop().stop();

            super.removeNotify();
        }

        ////////////////////////////////////////////////////////////////////////////////
        
        @Override
        public final void componentHidden(final ComponentEvent e) { }
        @Override
        public final void componentMoved(final ComponentEvent e)  { }
        @Override
        public final void componentShown(final ComponentEvent e)  { }
        @Override
        public final void componentResized(final ComponentEvent e)
        {
            // Each resize of the canvas queues a viewport reshape to the canvas's new size.
            GLCanvasDisplay_lwjgl.this.reshapeDelayed(0, 0, this.getWidth(), this.getHeight());
        }

        ////////////////////////////////////////////////////////////////////////////////
        
        @Override
        public final synchronized void addKeyListener(final KeyListener l)
        {
            // Listeners added by ComponentWrapper are not attached to the canvas; listeners added
            // by any other caller are.
            if (!isCalledFromWrapper())
                super.addKeyListener(l);
        }
        @Override
        public final synchronized void addMouseListener(final MouseListener l)
        {
            if (!isCalledFromWrapper())
                super.addMouseListener(l);
        }
        @Override
        public final synchronized void addMouseMotionListener(final MouseMotionListener l)
        {
            if (!isCalledFromWrapper())
                super.addMouseMotionListener(l);
        }
        @Override
        public final synchronized void addFocusListener(final FocusListener l)
        {
            if (!isCalledFromWrapper())
                super.addFocusListener(l);
        }

        ////////////////////////////////////////////////////////////////////////////////
        
        private static boolean isCalledFromWrapper()
        {
            final StackTraceElement[] elems = (new Throwable()).getStackTrace();

            // Frame 0 is this method, frame 1 is the add*Listener override and frame 2 is its
            // caller, whose class is compared with ComponentWrapper.
            return (elems.length>=0) && elems[2].getClassName().equals(ComponentWrapper.class.getName());
        }
    }
    
    /**
     * Wraps the canvas as the scene component, but while fullscreen reports the Display's position
     * and size, which then no longer match the canvas.
     */
    static final class DisplayComponentWrapper extends ComponentWrapper
    {
        /**
         * Set by onDisplay after each applied mode change.
         */
        boolean fullscreen;

        public DisplayComponentWrapper(final Canvas canvas)
        {
            super(canvas);

            this.fullscreen = false;
        }

        ////////////////////////////////////////////////////////////////////////////////

        @Override
        public final Point getLocation()
        {
            if (this.fullscreen)
                return new Point(Display.getX(), Display.getY());
            else
                return super.getLocation();
        }
        @Override
        public final Size getSize()
        {
            if (this.fullscreen)
                return new Size(Display.getWidth(), Display.getHeight());
            else
                return super.getSize();
        }
    }
}
