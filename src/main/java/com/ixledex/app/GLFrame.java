package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.IGLContext;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.lwjgl.GLCanvasDisplay_lwjgl;
import com.ixledex.util.awt.AwtInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

/**
 * AWT frame holding the canvas of a scene target. Closing it runs the settings' closing function,
 * or exits when there is none.
 */
public final class GLFrame extends Frame implements IApplication {
	private static final long serialVersionUID = 1L;
	
	private ISceneTarget sceneTarget;
	private Consumer<IApplication> closingFunction;
	private boolean located;
	
	public GLFrame() {
		setLayout(new BorderLayout());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				final Consumer<IApplication> closing = GLFrame.this.closingFunction;
				if (closing != null)
					closing.accept(GLFrame.this);
				else
					exit();
			}
		});
	}
	
	@Override
	public void init(final ISceneTarget sceneTarget, final ApplicationSettings settings) {
		this.sceneTarget = sceneTarget;
		this.closingFunction = settings.getClosingFunction();
		add((Component) sceneTarget.getComponent().getAwtCanvas(), BorderLayout.CENTER);
	}
	
	@Override
	public ISceneTarget getSceneTarget() {
		return this.sceneTarget;
	}
	
	/**
	 * Lays the frame out around the canvas if not done yet, and centres it on screen unless a
	 * location was set.
	 */
	@Override
	public void run() {
		if (!isDisplayable())
			pack();
		if (!this.located)
			setLocationRelativeTo(null);
		setVisible(true);
		this.sceneTarget.getComponent().requestFocus();
		this.sceneTarget.getRenderLoop().start();
	}
	
	/**
	 * The render loop ends (releasing the context) before the window goes.
	 */
	@Override
	public void destroy() {
		if (this.sceneTarget != null) {
			this.sceneTarget.getRenderLoop().stop();
			if (this.sceneTarget instanceof IGLContext)
				((IGLContext) this.sceneTarget).destroy();
		}
		dispose();
	}
	
	@Override
	public void exit() {
		destroy();
		System.exit(0);
	}
	
	@Override
	public void setAppLocation(final Point location) {
		setLocation(location.x, location.y);
		this.located = true;
	}
	
	@Override
	public Point getAppLocation() {
		return new Point(getX(), getY());
	}
	
	/**
	 * Sizes the canvas and fits the frame around it.
	 */
	@Override
	public void setAppSize(final Size size) {
		this.sceneTarget.getComponent().setSize(size.width, size.height);
		pack();
	}
	
	@Override
	public Size getAppSize() {
		return this.sceneTarget.getComponent().getSize();
	}
	
	/**
	 * The LWJGL Display switches itself; other targets go fullscreen with this frame.
	 */
	@Override
	public void setDisplayMode(final DisplayMode displayMode) {
		if (this.sceneTarget instanceof GLCanvasDisplay_lwjgl display)
			display.setDisplayMode(displayMode);
		else if (displayMode != null)
			AwtInterface.enterFullscreen(this, displayMode);
		else
			AwtInterface.exitFullscreen();
	}
}
