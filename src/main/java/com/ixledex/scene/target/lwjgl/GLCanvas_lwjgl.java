/*
 * Renders a scene into an LWJGL AWTGLCanvas, where AWT paint calls do the drawing instead of the
 * render loop. init builds the canvas with the settings of a passed LWJGL API, or with ones
 * derived from the capabilities, and records them on the GL API. Once the canvas's context is
 * ready, its initGL sets vsync, may start a loader context and forwards to the renderer's initGL;
 * each paintGL then draws the scene and swaps buffers. onDisplay asks AWT for a repaint only when
 * repaintRequested is set, and each paint sets the flag again, so frames follow one another
 * without queuing extra repaints. The static helpers that build the pixel format and context
 * attributes are shared with GLCanvasDisplay_lwjgl.
 */
package com.ixledex.scene.target.lwjgl;

import com.ixledex.app.IApplication;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLContext;
import com.ixledex.opengl.lwjgl.LwjglApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.IScene;
import com.ixledex.util.awt.ComponentWrapper;

import java.awt.event.ComponentEvent;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;

import app.render.BaseRenderer;

public final class GLCanvas_lwjgl extends BaseRenderer implements IGLContext
{
    private AWTGLCanvas canvas;
    private ComponentWrapper componentWrapper;

    /**
     * Set by the paint, resize and error callbacks on the AWT thread and cleared by onDisplay,
     * which is why it is volatile.
     */
    public volatile boolean repaintRequested;
    
    public GLCanvas_lwjgl(final IApplication application)
    {
        super(application);
    }
    
    @Override
    public final void init(final IScene scene, final DisplayCapabilities caps, final IGLApi glApi)
    {
        // Each instance holds one canvas, so a second init is refused.
        if (this.canvas != null)
            throw new IllegalStateException();

        LwjglApi sharedGLApi = null;
        PixelFormat pixelFormat;
        Drawable shareSource;
        ContextAttribs contextAttribs;

        // An LWJGL API supplies the settings so the canvas shares its context; any other API is
        // treated as no API.
        if (glApi instanceof LwjglApi)
        {
            sharedGLApi = (LwjglApi) glApi;

            pixelFormat = sharedGLApi.getPixelFormat();
            shareSource = sharedGLApi.getDrawable();
            contextAttribs = sharedGLApi.getContextAttribs();
        }
        else
        {
            pixelFormat = createPixelFormat(caps);
            shareSource = null;
            contextAttribs = createContextAttribs(caps);
        }

        super.init(scene, caps, sharedGLApi);

        try 
        {
            this.canvas = new AWTGLCanvas(null, pixelFormat, shareSource, contextAttribs)
            {
                private static final long serialVersionUID = 1L;

                @Override
                protected final void initGL()
                {
                    // Runs once the canvas's context exists, so vsync can be set on it here.
                    if ((GLCanvas_lwjgl.this.capabilities!=null) && GLCanvas_lwjgl.this.capabilities.isForceVSync())
                        this.setVSyncEnabled(GLCanvas_lwjgl.this.capabilities.isVSync());
                    if ((GLCanvas_lwjgl.this.capabilities != null) && GLCanvas_lwjgl.this.capabilities.isCreateLoaderContext())
                    {
                        // The loader context's drawable shares this canvas's context.
                        GLCanvas_lwjgl.this.loaderContext = new LoaderContext_lwjgl(
                            GLCanvas_lwjgl.this.getGLApi(), GLCanvas_lwjgl.getCanvas(GLCanvas_lwjgl.this));
                        GLCanvas_lwjgl.this.loaderContext.start();
                    }

                    this.reshapeToCanvas();
                    GLCanvas_lwjgl.this.initGL();
                }
                @Override
                public final void paintGL()
                {
                    // Setting the flag before painting lets the next onDisplay schedule the
                    // following frame.
                    GLCanvas_lwjgl.this.repaintRequested = true;

                    GLCanvas_lwjgl.this.paintGL();
                    
                    // A failed swap is ignored; the next repaint draws again.
                    try { this.swapBuffers(); }
                    catch (final LWJGLException ex) { }
                }
                @Override
                protected final void exceptionOccurred(final LWJGLException e)
                {
                    // An LWJGL error during painting still requests a repaint, so the chain of
                    // frames continues.
                    GLCanvas_lwjgl.this.repaintRequested = true;
                }

                @Override
                public final void componentResized(final ComponentEvent e)
                {
                    GLCanvas_lwjgl.this.repaintRequested = true;

                    super.componentResized(e);
                    this.reshapeToCanvas();
                }
                private final void reshapeToCanvas()
                {
                    GLCanvas_lwjgl.this.reshapeDelayed(0, 0, this.getWidth(), this.getHeight());
                }
            };
            this.canvas.setFocusTraversalKeysEnabled(false);
            this.componentWrapper = new ComponentWrapper(this.canvas);

            // Without a shared API, the new canvas itself becomes the share source recorded for
            // later contexts.
            if (sharedGLApi == null)
                shareSource = this.canvas;
        }
        catch (final LWJGLException ex)
        {
            Log.printStack(ex);

            // On failure the canvas stays null and the GL API attributes are not set.
            this.canvas = null;
            return;
        }

        this.getGLApi().setAttributes(pixelFormat, shareSource, contextAttribs);
    }

    @Override
    public final int makeCurrent()
    {
        try
        {
            // Returns 1 when the canvas context is made current and 0 on an LWJGL error.
            this.canvas.makeCurrent();
        }
        catch (final LWJGLException ex)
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
            this.canvas.releaseContext();
        }
        catch (final LWJGLException ex) { }
    }
    @Override
    public final void destroy()
    {
        // Only the loader context is stopped here.
        if (this.loaderContext != null)
            this.loaderContext.stop();
    }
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
        // empty
    }
    @Override
    public final void onDisplay()
    {
        // Repaints only while the canvas has a peer and is visible; a request made in the meantime
        // stays set until then.
        if ((this.canvas != null) && this.canvas.isDisplayable() && this.canvas.isVisible())
        {
            if (this.repaintRequested)
            {
                this.repaintRequested = false;
                this.canvas.repaint();
            }
        }
    }
    @Override
    public final void onIdle()
    {
        // empty
    }
    @Override
    public final void onEnd()
    {
        // empty
    }
    @Override
    public final boolean isDisplayInThread()
    {
        // Frames are painted by AWT through the canvas's paintGL, not by onDisplay itself.
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static AWTGLCanvas getCanvas(final GLCanvas_lwjgl glCanvas)
    {
        return glCanvas.canvas;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    
    protected static PixelFormat createPixelFormat(final DisplayCapabilities caps)
    {
        PixelFormat pixelFormat;

        if (caps != null)
        {
            try
            {
                final String softGLKey = "org.lwjgl.opengl.Display.allowSoftwareOpenGL";
                // Software OpenGL is allowed exactly when hardware acceleration is not requested.
                System.setProperty(softGLKey, Boolean.toString(!caps.getHardwareAcceleration()));
            }
            catch (final Throwable ex) { Log.printStack(ex); }

            pixelFormat = new PixelFormat();

            // Colour depth is the sum of the channels, for example 8 + 8 + 8 = 24 bits, and alpha
            // is set separately; the accumulation buffer is built the same way.
            pixelFormat = pixelFormat
                .withDepthBits(caps.getNumDepthBits())
                .withStencilBits(caps.getNumStencilBits())
                .withBitsPerPixel(
                    caps.getNumRedBits() +
                    caps.getNumGreenBits() +
                    caps.getNumBlueBits())
                .withAlphaBits(caps.getNumAlphaBits())
                .withAccumulationBitsPerPixel(
                    caps.getNumAccumRedBits() +
                    caps.getNumAccumGreenBits() +
                    caps.getNumAccumBlueBits())
                .withAccumulationAlpha(caps.getNumAccumAlphaBits())
                .withSamples(caps.getNumSamples());
        }
        else
            pixelFormat = new PixelFormat();

        return pixelFormat;
    }
    protected static ContextAttribs createContextAttribs(final DisplayCapabilities caps)
    {
        // Null capabilities give null attributes, which leaves the context version to LWJGL's
        // defaults.
        if (caps == null)
            return null;

        ContextAttribs contextAttribs = null;

        if (caps.isGLEsApi())
        {
            // An ES context is requested only for version 20 or higher, and then as ES 2.0.
            if (caps.getGLApiVersion() >= 20)
                contextAttribs = new ContextAttribs(2, 0).withProfileES(true);
        }
        else if (caps.getGLApiVersion() >= 10)
        {
            // Versions are encoded as major * 10 + minor: 33 gives 3.3 with the core profile, 30
            // or 31 gives a forward-compatible context, and 21 gives 2.1 with no flags. Values
            // below 10 leave the attributes null.
            final int majorVersion = caps.getGLApiVersion() / 10;
            final int minorVersion = caps.getGLApiVersion() % 10;

            contextAttribs = new ContextAttribs(majorVersion, minorVersion);

            if (caps.getGLApiVersion() >= 32)
                contextAttribs = contextAttribs.withProfileCore(true);
            else if (caps.getGLApiVersion() >= 30)
                contextAttribs = contextAttribs.withForwardCompatible(true);
        }

        return contextAttribs;
    }
}
