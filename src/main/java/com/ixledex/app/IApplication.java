package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.ISceneTarget;

/**
 * The window (or headless host) that holds a scene target and runs it.
 */
public interface IApplication {
	/**
	 * Called once the target is initialised with its scene.
	 */
	void init(ISceneTarget sceneTarget, ApplicationSettings settings);
	
	ISceneTarget getSceneTarget();
	
	/**
	 * Shows the application and starts the target's render loop.
	 */
	void run();
	
	/**
	 * Stops rendering and releases the window.
	 */
	void destroy();
	
	/**
	 * Destroys the application, then ends the process.
	 */
	void exit();
	
	void setTitle(String title);
	
	void setAppLocation(Point location);
	
	Point getAppLocation();
	
	/**
	 * Size of the rendered surface, not of the window around it.
	 */
	void setAppSize(Size size);
	
	Size getAppSize();
	
	/**
	 * Goes fullscreen in the given mode, or back to a window for null.
	 */
	void setDisplayMode(DisplayMode displayMode);
}
