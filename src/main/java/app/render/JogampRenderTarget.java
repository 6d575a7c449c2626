/*
 * Connects a JOGL drawable to a scene. Each GLEventListener callback first refreshes the shared
 * JogampApi wrapper with the current drawable and context, then forwards to the IScene.
 * init(scene, capabilities, api) must run before any GL callback, since the callbacks dereference
 * glApi and sceneRenderer. Input listener calls go to the component returned by getComponent(),
 * and subclasses supply the GLWindow. setDisplayMode switches the first monitor's mode and the
 * window's fullscreen state. createGLCapabilities turns the API kind and version plus
 * DisplayCapabilities into a JOGL GLCapabilities.
 */
package app.render;

import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.jogamp.JogampApi;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.jogamp.LoaderContext_jogamp;
import com.jogamp.nativewindow.util.Dimension;
import com.jogamp.newt.MonitorDevice;
import com.jogamp.newt.MonitorMode;
import com.jogamp.newt.Screen;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.newt.util.MonitorModeUtil;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;

import java.awt.Component;
import java.util.List;

public abstract class JogampRenderTarget<T extends Component> implements RenderLoop.IDisplayable, ISceneTarget, GLEventListener {
    private final IApplication application;
    
    /**
     * Scene, capabilities and API wrapper are set together by init(scene, capabilities, api) and
     * are read by every GL callback.
     */
    private IScene sceneRenderer;
    private DisplayCapabilities capabilities;
    private JogampApi glApi;
    /**
     * Created in the constructor with this target as its IDisplayable, so it exists before
     * init(scene, capabilities, api) is called.
     */
    protected final RenderLoop renderingLoop;
    /**
     * Stays null unless the capabilities ask for a loader context; it is started in the GL init
     * callback and stopped in dispose.
     */
    protected IGLLoaderContext loaderContext;

    /**
     * Separates the first GL init from later ones; a later init is what triggers the context-loss
     * handling.
     */
    private boolean firstInit = true;
    public boolean destroyRequest = false;
    /**
     * Lets display skip one frame while the render loop has not started yet.
     */
    private boolean startupPending =true;

    ///CONSTRUCTOR
    public JogampRenderTarget(IApplication application) {
        this.application = application;
        
        renderingLoop = new RenderLoop(this); 
    }

    public void init(IScene sceneRenderer, 
                DisplayCapabilities capabilities,
                JogampApi glApi)
    {
        // May be called only once with a non-null scene; a second call throws because
        // sceneRenderer is already set.
        if( null != this.sceneRenderer ) {
            throw new IllegalStateException();
        }

        this.sceneRenderer = sceneRenderer;
        this.capabilities = capabilities;
        // The given API is wrapped in a new JogampApi bound to this target and the capabilities,
        // and that wrapper is what getGLApi returns.
        this.glApi = new JogampApi(this, glApi, capabilities);
    }

    public void reshape(GLAutoDrawable drawable,
                        int x, int y,
                        int width, int height) 
    {
        // The wrapper is refreshed before forwarding so the scene sees the drawable and context of
        // this callback.
        glApi.update(drawable, drawable.getContext());
        sceneRenderer.reshape(glApi, new Viewport(x, y, width, height));
    }


    public void init(GLAutoDrawable drawable) {
        //Init LoaderContext when requested by the capabilities
        if( null != capabilities && capabilities.isCreateLoaderContext()) {
            // Created before glApi.update, so the loader context receives the wrapper still
            // holding the previous drawable, or none on the first init.
            loaderContext  = new LoaderContext_jogamp(getGLApi(), drawable);
            loaderContext.start();
        }
        
        glApi.update(drawable, drawable.getContext());
        if( null != capabilities && capabilities.isForceVSync() ) {
            // Only when vsync is forced: interval 1 syncs buffer swaps to the display, 0 turns it
            // off; otherwise the driver default stays.
            drawable.getGL().setSwapInterval(capabilities.isVSync() ? 1 : 0);
        }
        
        // A repeated init without a shared context is treated as a lost context, and the GL
        // wrapper and then the scene are told so they can rebuild their GL objects; with a shared
        // context no notice is sent.
        if( !firstInit && glApi.getSharedContext() == null ) {
            glApi.getGL().getGLc().onContextLost();
            sceneRenderer.onContextLost(glApi);    
        }        
        firstInit = false;
        
        // The viewport is set to the full component size at origin before scene init, so the scene
        // already knows its size when it initialises.
        final Size size = getComponent().getSize();
        reshape(drawable, 0, 0, size.width, size.height);
        sceneRenderer.init(glApi);
    }

    //Main rendering loop
    public void display(GLAutoDrawable drawable) {
        // Only the first frame that arrives before the loop has started is dropped, and the flag
        // is cleared; any later frame renders whether or not the loop has started.
        if(startupPending && !getRenderLoop().isStarted()) {
            startupPending=false;
            return;//Wait until rendering loop was started
        }
        
        glApi.update( drawable, drawable.getContext() );
        try {
            sceneRenderer.render(glApi);
        } catch(Throwable t) {
            // Errors from the scene are logged and swallowed so one bad frame does not stop
            // rendering.
            Log.printStack(t);//No interruption of render loop
        }
    }

    /**
     * Only the loader context is stopped; scene and wrapper stay set, so a later GL init counts as
     * a re-init.
     */
    public final void dispose(final GLAutoDrawable drawable) {
        if(null != loaderContext) {
            loaderContext.stop();
        }
    }
    
    ///IDisplayable INTERFACE IMPLEMENTATION
    @Override
    public final boolean isDisplayInThread() {
        return true;
    }

    ///INPUT LISTENERS
    public final void addKeyListener(KeyListener keyListener) {
        // Each listener method delegates to getComponent(); for NewtComponent, adding the same
        // listener twice registers it once.
        getComponent().addKeyListener(keyListener);
    }

    public final void removeKeyListener(KeyListener keyListener) {
        getComponent().removeKeyListener(keyListener);
    }

    public final void addMouseListener(MouseListener mouseListener) {
        getComponent().addMouseListener(mouseListener);
    }

    public final void removeMouseListener(MouseListener mouseListener) {
        getComponent().removeMouseListener(mouseListener);
    }

    public final void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
        getComponent().addMouseMotionListener(mouseMotionListener);
    }

    public final void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
        getComponent().removeMouseMotionListener(mouseMotionListener);
    }

    ///OPENGL METHODS
    @Override
    public final JogampApi getGLApi() {
        return glApi;
    }

    @Override
    public final IScene getScene() {
        return sceneRenderer;
    }

    @Override
    public IApplication getApplication() {
        return application;
    }

    @Override
    public final DisplayCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public final GLApiName getGLApiName() {
        return GLApiName.JOGAMP;
    }

    @Override
    public final RenderLoop getRenderLoop() {
        return renderingLoop;
    }

    @Override
    public IGLLoaderContext getLoaderContext() {
        return loaderContext;
    }

    ////SPECIFIC TO SUB ENGINE
    ///////////////////////////////////////
    public abstract GLWindow getGLWindow();

    ///OPERATING SYSTEM METHODS
    public final void setDisplayMode(final DisplayMode displayMode) {
        final GLWindow w = getGLWindow();

        // A null mode means leave fullscreen and restore the monitor's original mode.
        boolean fullscreen = null!=displayMode;
        final Screen screen = w.getScreen();
        final List<MonitorDevice> monitors;
        // Without any monitor device nothing changes, not even the fullscreen state.
        if( null != ( monitors = screen.getMonitorDevices() ) && !monitors.isEmpty() ) {
            final MonitorDevice monitor = monitors.get(0);
            if( null != displayMode ) {
                // Fullscreen
                List<MonitorMode> monitorModes = monitor.getSupportedModes();
                // The list is narrowed by resolution, bit depth, refresh rate and rotation 0, in
                // that order; a single supported mode is used as is.
                if( monitorModes.size() > 1 ) {
                    monitorModes = MonitorModeUtil.filterByResolution(monitorModes, new Dimension(displayMode.width, displayMode.height));
                    monitorModes = MonitorModeUtil.filterByBpp(monitorModes, displayMode.bitDepth);
                    monitorModes = MonitorModeUtil.filterByRate(monitorModes, displayMode.refreshRate);
                    monitorModes = MonitorModeUtil.filterByRotation(monitorModes, 0);
                }

                // If filtering leaves no mode, the current mode stays but the window still goes
                // fullscreen.
                if(!monitorModes.isEmpty()) {
                    monitor.setCurrentMode(monitorModes.get(0));
                }
                w.setFullscreen(fullscreen);
            } else {
                // The window leaves fullscreen before the original monitor mode is restored.
                w.setFullscreen(fullscreen);
                final MonitorMode monitorMode = monitor.getOriginalMode();
                if(null!=monitorMode) {
                    monitor.setCurrentMode(monitorMode);
                }
            }
        }
    }
    
    public static final GLCapabilities createGLCapabilities(JogampApi glApi, DisplayCapabilities caps) {
        // Static, so the API must be passed in; a null API throws.
        if( null == glApi ) {
            throw new IllegalStateException("ISceneTarget not initialized");
        }
        
        final boolean es = glApi.isGLEs();
        final int version = glApi.getGLApiVersion();
        
        final String glString;
        // ES from 20 gives GL2ES2 and lower ES gives GL2ES1; desktop from 40 gives GL4, 30 to 39
        // gives GL3, and anything lower gives GL2, so a desktop version of 32 maps to GL3.
        if( es && version >= 20 ) {
            glString = "GL2ES2";
        } else if( es ) {
            glString = "GL2ES1";
        } else if(!es && version >= 40) {
            glString = "GL4";
        } else if(!es && version >= 30) {
            glString = "GL3";
        } else {
            glString = "GL2";
        }
        
        final GLCapabilities glCaps = new GLCapabilities(GLProfile.get(glString));
        
        // With null capabilities the profile's default bit depths and settings are kept.
        if( null != caps ) {
            glCaps.setDepthBits( caps.getNumDepthBits() );
            glCaps.setStencilBits( caps.getNumStencilBits() );
            glCaps.setRedBits( caps.getNumRedBits() );
            glCaps.setGreenBits( caps.getNumGreenBits() );
            glCaps.setBlueBits( caps.getNumBlueBits() );
            glCaps.setAlphaBits( caps.getNumAlphaBits() );
            glCaps.setAccumRedBits( caps.getNumAccumRedBits() );
            glCaps.setAccumGreenBits( caps.getNumAccumGreenBits() );
            glCaps.setAccumBlueBits( caps.getNumAccumBlueBits() );
            glCaps.setAccumAlphaBits( caps.getNumAccumAlphaBits() );
            glCaps.setHardwareAccelerated( caps.getHardwareAcceleration() );
                
            // A positive sample count enables sample buffers with that count; zero or a negative
            // count disables multisampling.
            if( caps.getNumSamples() > 0 ) {
                glCaps.setNumSamples( caps.getNumSamples() );
                glCaps.setSampleBuffers(true);
            } else {
                glCaps.setNumSamples(0);
                glCaps.setSampleBuffers(false);
            }
                
            glCaps.setBackgroundOpaque( caps.isOpaque() );
        }
        
        return glCaps;
    }
}
