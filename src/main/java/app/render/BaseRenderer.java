/*
 * Drives a scene from the render loop through an LWJGL-backed GL API. init must run first, because
 * it sets the scene and builds the API that every other call uses. initGL and paintGL then refresh
 * that API with the subclass's current context, apply any resize queued by reshapeDelayed, and
 * pass control to the scene. Only the latest queued resize counts: calling reshapeDelayed with
 * 800x600 and then 1024x768 before a frame reshapes once, to 1024x768.
 */
package app.render;

import com.ixledex.app.IApplication;
import com.ixledex.camera.Viewport;
import com.ixledex.io.log.Log;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLContext;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;
import com.ixledex.opengl.lwjgl.LwjglApi;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;

public abstract class BaseRenderer implements RenderLoop.IDisplayable, ISceneTarget {
    private final IApplication application;
    private IScene scene;
    public DisplayCapabilities capabilities;
    private LwjglApi glApi;
    
    private boolean reshapePending = false;
    private int pendingX = 0;
    private int pendingY = 0;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    
    protected final RenderLoop renderingLoop;
    public IGLLoaderContext loaderContext;
    /**
     * Stays true until the first initGL, so the first context is never handled as a lost one.
     */
    private boolean firstContext = true;
    
    public BaseRenderer(final IApplication application) {
        this.application = application;
        renderingLoop = new RenderLoop(this);
    }
    
    public void init(final IScene scene, final DisplayCapabilities capabilities, final LwjglApi glApiPrototype) {
        this.scene = scene;
        this.capabilities = capabilities;
        glApi = new LwjglApi(this, glApiPrototype, capabilities);
    }
    
    public void reshape(final int x, final int y, final int width, final int height) {
        scene.reshape(glApi, new Viewport(x, y, width, height));
    }
    
    public void reshapeDelayed(final int x, final int y, final int width, final int height) {
        pendingX = x;
        pendingY = y;
        pendingWidth = width;
        pendingHeight = height;
        reshapePending = true;
    }
    
    public void initGL() {
        glApi.update(getGLContext());
        // A later initGL with no shared context is handled as a lost context, so the GL wrapper
        // and the scene are told before scene.init runs again.
        if (!firstContext && glApi.getSharedContext() == null) {
            glApi.getGL().getGLc().onContextLost();
            scene.onContextLost(glApi);
        }
        firstContext = false;
        // The reshape runs after glApi.update so it goes to the current context, and before
        // scene.init or render so they see the new viewport.
        applyPendingReshape();
        scene.init(glApi);
    }
    
    public void paintGL() {
        glApi.update(getGLContext());
        applyPendingReshape();
        try {
            scene.render(glApi);
        } catch (Throwable t) {
            Log.printStack(t);
        }
    }
    
    private void applyPendingReshape() {
        if (reshapePending) {
            reshapePending = false;
            reshape(pendingX, pendingY, pendingWidth, pendingHeight);
        }
    }

    public abstract IGLContext getGLContext();

    @Override
    public final LwjglApi getGLApi() {
        return glApi;
    }

    @Override
    public final IScene getScene() {
        return scene;
    }
    
    @Override
    public final IApplication getApplication() {
        return application;
    }
    
    @Override
    public final DisplayCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public final GLApiName getGLApiName() {
        return GLApiName.LWJGL;
    }
    
    @Override
    public final RenderLoop getRenderLoop() {
        return renderingLoop;
    }

    @Override
    public IGLLoaderContext getLoaderContext() {
        return loaderContext;
    }
}
