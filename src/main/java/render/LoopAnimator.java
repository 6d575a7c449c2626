/*
 * Lets JOGL drawables use an engine RenderLoop as their animator: start, stop, pause and resume
 * are forwarded to the loop, and the state queries are worked out from its started and paused
 * flags. Adding a drawable makes this its animator and attaches a listener whose display callback
 * ticks the inherited frame counter, so rates follow the drawables' own display calls. Only add
 * and remove are synchronized, guarding the drawable list.
 */
package render;

import com.ixledex.opengl.RenderLoop;
import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import java.util.ArrayList;

import jogamp.opengl.FPSCounterImpl;

/**
 * JOGL animator control over an engine {@link RenderLoop}: the loop's target displays the
 * drawables, this only starts, pauses, resumes and stops the loop, and counts the frames of the
 * drawables added to it.
 */
public final class LoopAnimator extends FPSCounterImpl implements GLAnimatorControl {
	private final RenderLoop renderLoop;
	private final ArrayList<GLAutoDrawable> drawables = new ArrayList<GLAutoDrawable>();
	/**
	 * A single listener shared by all drawables, so remove detaches exactly what add attached.
	 */
	private final GLEventListener frameCounter;
	private UncaughtExceptionHandler uncaughtExceptionHandler;
	
	public LoopAnimator(final RenderLoop renderLoop) {
		this.renderLoop = renderLoop;
		this.frameCounter = new GLEventListener() {
			@Override
			public void init(final GLAutoDrawable drawable) {
			}
			
			@Override
			public void dispose(final GLAutoDrawable drawable) {
			}
			
			@Override
			public void display(final GLAutoDrawable drawable) {
				tickFPS();
			}
			
			@Override
			public void reshape(final GLAutoDrawable drawable, final int x, final int y, final int width, final int height) {
			}
		};
	}
	
	@Override
	public boolean isStarted() {
		return this.renderLoop.isStarted();
	}
	
	@Override
	public boolean isAnimating() {
		// A loop that reports paused without being started counts as neither animating nor paused.
		return this.renderLoop.isStarted() && !this.renderLoop.isPaused();
	}
	
	@Override
	public boolean isPaused() {
		return this.renderLoop.isStarted() && this.renderLoop.isPaused();
	}
	
	/**
	 * @return the shared render thread once the loop is started, else null
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Thread getThread() {
		return this.renderLoop.isStarted() ? RenderLoop.getThread() : null;
	}
	
	@Override
	public boolean start() {
		// Returns false without touching the loop when it already runs.
		if (this.renderLoop.isStarted())
			return false;
		this.renderLoop.start();
		return true;
	}
	
	@Override
	public boolean stop() {
		// Reports success whether or not the loop was running.
		this.renderLoop.stop();
		return true;
	}
	
	@Override
	public boolean pause() {
		if (!isAnimating())
			return false;
		this.renderLoop.pause();
		return true;
	}
	
	@Override
	public boolean resume() {
		if (!isPaused())
			return false;
		this.renderLoop.resume();
		return true;
	}
	
	/**
	 * Makes this the drawable's animator and counts its frames.
	 */
	@Override
	public synchronized void add(final GLAutoDrawable drawable) {
		// Duplicates are rejected before any change, so a failed add leaves the drawable as it
		// was.
		if (this.drawables.contains(drawable))
			throw new IllegalArgumentException("Drawable already added");
		drawable.setAnimator(this);
		drawable.addGLEventListener(this.frameCounter);
		this.drawables.add(drawable);
	}
	
	@Override
	public synchronized void remove(final GLAutoDrawable drawable) {
		// Nothing is detached when the drawable was never added.
		if (!this.drawables.remove(drawable))
			throw new IllegalArgumentException("Drawable not added");
		drawable.removeGLEventListener(this.frameCounter);
		drawable.setAnimator(null);
	}
	
	@Override
	public UncaughtExceptionHandler getUncaughtExceptionHandler() {
		// Only stored and returned; no code in this class calls the handler.
		return this.uncaughtExceptionHandler;
	}
	
	@Override
	public void setUncaughtExceptionHandler(final UncaughtExceptionHandler handler) {
		this.uncaughtExceptionHandler = handler;
	}
}
