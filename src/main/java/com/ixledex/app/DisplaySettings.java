package com.ixledex.app;

import com.ixledex.math.Size;

/**
 * Whether the application starts fullscreen and at which screen resolution (null: the current one).
 */
public final class DisplaySettings {
	private boolean fullscreen;
	private Size screenResolution;
	
	public boolean isFullscreen() {
		return this.fullscreen;
	}
	
	public void setFullscreen(final boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	public Size getScreenResolution() {
		return this.screenResolution;
	}
	
	public void setScreenResolution(final Size screenResolution) {
		this.screenResolution = screenResolution;
	}
}
