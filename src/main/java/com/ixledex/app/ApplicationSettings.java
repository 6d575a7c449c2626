package com.ixledex.app;

import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.IScene;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.jogamp.NativeWindow_jogamp;
import com.ixledex.scene.target.lwjgl.GLCanvasDisplay_lwjgl;
import com.ixledex.scene.target.lwjgl.GLCanvas_lwjgl;
import com.ixledex.util.Array;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

/**
 * What an application is made of: OpenGL library, display capabilities, scene class, scene size,
 * display settings and what closing the window does. {@link #createApp()} builds it.
 */
public final class ApplicationSettings {
	private GLApiName openGLApi;
	private final boolean glApiReadOnly;
	private final DisplayCapabilities capabilities;
	private DisplaySettings displaySettings;
	private Class<? extends IScene> scene;
	private Size sceneSize;
	private Consumer<IApplication> closingFunction;
	
	/**
	 * A given api is fixed (read-only); with null the first available one is taken and may be
	 * changed.
	 */
	public ApplicationSettings(final GLApiName openGLApi, final DisplayCapabilities capabilities,
			final DisplaySettings displaySettings) {
		this.glApiReadOnly = openGLApi != null;
		if (openGLApi != null)
			this.openGLApi = openGLApi;
		else {
			final Array<GLApiName> availables = GLApiName.getApiAvailables();
			this.openGLApi = availables.isEmpty() ? null : availables.get(0);
		}
		this.capabilities = capabilities;
		this.displaySettings = displaySettings;
	}
	
	public GLApiName getOpenGLApi() {
		return this.openGLApi;
	}
	
	public void setOpenGLApi(final GLApiName openGLApi) {
		if (this.glApiReadOnly)
			throw new IllegalStateException("OpenGL api is read-only");
		this.openGLApi = openGLApi;
	}
	
	public boolean isGLApiReadOnly() {
		return this.glApiReadOnly;
	}
	
	public DisplaySettings getDisplaySettings() {
		return this.displaySettings;
	}
	
	public void setDisplaySettings(final DisplaySettings displaySettings) {
		this.displaySettings = displaySettings;
	}
	
	/**
	 * @param scene class with a public constructor taking the {@link ISceneTarget}
	 */
	public void setScene(final Class<? extends IScene> scene) {
		this.scene = scene;
	}
	
	public Size getSceneSize() {
		return this.sceneSize;
	}
	
	public void setSceneSize(final Size sceneSize) {
		this.sceneSize = sceneSize;
	}
	
	public Consumer<IApplication> getClosingFunction() {
		return this.closingFunction;
	}
	
	/**
	 * @param closingFunction run when the user closes the window; null exits the process
	 */
	public void setClosingFunction(final Consumer<IApplication> closingFunction) {
		this.closingFunction = closingFunction;
	}
	
	/**
	 * Builds the application for the chosen api: LWJGL gives a {@link GLFrame} around the LWJGL
	 * Display (or around an AWT GL canvas when the process-wide Display is taken), JOGAMP a NEWT
	 * window. The scene is built on the target, the target initialised before the application, then
	 * the scene size and display settings are applied.
	 * 
	 * @return the application, not yet running; null on failure (logged)
	 */
	public IApplication createApp() {
		IApplication app = null;
		try {
			if (this.scene == null)
				throw new IllegalStateException("No scene class");
			if ((this.openGLApi == null) || !GLApiName.isSupported(this.openGLApi))
				throw new IllegalStateException("OpenGL api not supported: " + this.openGLApi);
			final ISceneTarget target;
			if (this.openGLApi == GLApiName.LWJGL) {
				final GLFrame frame = new GLFrame();
				app = frame;
				target = org.lwjgl.opengl.Display.isCreated() ? new GLCanvas_lwjgl(frame) : new GLCanvasDisplay_lwjgl(frame);
			} else if (this.openGLApi == GLApiName.JOGAMP) {
				final NativeWindow_jogamp window = new NativeWindow_jogamp();
				app = window;
				target = window;
			} else
				throw new IllegalStateException("No target for " + this.openGLApi);
			final IScene sceneInstance = this.scene.getConstructor(ISceneTarget.class).newInstance(target);
			target.init(sceneInstance, this.capabilities, null);
			if (target.getComponent() == null)
				throw new IllegalStateException("GL surface not created");
			app.init(target, this);
			if (this.sceneSize != null)
				app.setAppSize(this.sceneSize);
			if ((this.displaySettings != null) && this.displaySettings.isFullscreen())
				app.setDisplayMode(toDisplayMode(this.displaySettings.getScreenResolution()));
			return app;
		} catch (final Throwable ex) {
			Log.printStack((ex instanceof InvocationTargetException) ? ex.getCause() : ex, "while creating the application");
			if (app != null) {
				try {
					app.destroy();
				} catch (final Throwable ex2) {
					Log.printStack(ex2);
				}
			}
			return null;
		}
	}
	
	/**
	 * The screen's current mode, at the given resolution when there is one.
	 */
	private static DisplayMode toDisplayMode(final Size resolution) {
		final java.awt.DisplayMode current = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		final DisplayMode mode = new DisplayMode();
		mode.width = (resolution != null) ? resolution.width : current.getWidth();
		mode.height = (resolution != null) ? resolution.height : current.getHeight();
		mode.bitDepth = current.getBitDepth();
		mode.refreshRate = current.getRefreshRate();
		return mode;
	}
}
