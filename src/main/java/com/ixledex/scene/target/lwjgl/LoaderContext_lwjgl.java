/*
 * Runs GL loading work in a context that shares objects with a parent drawable. The constructor
 * creates the shared drawable on the calling thread. The loop's onStart callback makes that
 * drawable current and hands back the GL API, and onEnd destroys it. start, stop and
 * runInGLContext are passed straight to the loop.
 */
package com.ixledex.scene.target.lwjgl;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.helper.GLAction;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.SharedDrawable;

public class LoaderContext_lwjgl implements IGLLoaderContext, LoaderLoop.ILoopable
{
    private final IGLApi glApi;
    
    private final Drawable parentDrawable;
    private final LoaderLoop loaderLoop;
    private Drawable sharedDrawable;
    
    public LoaderContext_lwjgl(final IGLApi glApi, final Drawable parentDrawable)
    {
        this.glApi = glApi;
        
        this.parentDrawable = parentDrawable;
        this.loaderLoop = new LoaderLoop(this);
        
        // drawable sharing the parent's context, made current on the loader thread
        try
        {
            this.sharedDrawable = new SharedDrawable(this.parentDrawable);
        }
        catch (final LWJGLException ex)
        {
            // If the drawable cannot be shared, construction fails with an unchecked exception.
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public boolean isRunning() { return this.loaderLoop.isRunning(); }
    @Override
    public void start() { this.loaderLoop.start(); }
    @Override
    public void stop() { this.loaderLoop.stop(); }
    
    @Override
    public void runInGLContext(final GLAction action)
    {
        this.loaderLoop.runInGLContext(action);
    }
    
    // LOADER CONTEXT TARGET ...
    
    @Override
    public IGLApi onStart()
    {
        // After onEnd the drawable is gone, so starting this instance's loop again fails here.
        if (this.sharedDrawable == null)
            throw new IllegalStateException();
        
        try
        {
            this.sharedDrawable.makeCurrent();
        }
        catch (final LWJGLException ex)
        {
            throw new IllegalStateException(ex);
        }
        return this.glApi;
    }
    @Override
    public void onEnd()
    {
        // Only the loader's own drawable is released; the parent belongs to its target.
        if (this.sharedDrawable != null)
        {
            this.sharedDrawable.destroy();
            this.sharedDrawable = null;
        }
    }
}
