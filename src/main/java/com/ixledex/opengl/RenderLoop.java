package com.ixledex.opengl;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.util.TimerSystem;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RenderLoop
{
	// ========================================================
	// === NESTED TYPES =======================================
	// ========================================================
	
	/**
	 * Classes implementing this interface may be passed to the {@link RenderLoop} constructor.
	 */
	public static interface IDisplayable
	{
		/**
		 * Called from the render thread when the render loop is starting.
		 */
		void onStart();
		
		/**
		 * Here is usually done all the rendering work.
		 */
		void onDisplay();
		
		/**
		 * Called if the display is paused.
		 */
		void onIdle();
		
		/**
		 * Should perform all clean-up work here.
		 */
		void onEnd();
		
		/**
		 * @return Whether the display runs in the render thread. If no displayed loop does, the
		 * render thread yields after each pass; stopping only waits for the end if it does.
		 */
		boolean isDisplayInThread();
	}
	
	/**
	 * One shared thread drives every started RenderLoop. onStart, onDisplay, onIdle and onEnd all
	 * run on it.
	 */
	static final class RenderThread extends Thread
	{
		final CopyOnWriteArrayList<RenderLoop> loops;
		private final CopyOnWriteArrayList<RenderLoop> pendingEnds;
		public final Object lock = new Object();
		volatile boolean running;
		
		public RenderThread()
		{
			super("RenderLoopThread");
			setPriority(Thread.MAX_PRIORITY);
			// It never ends, so it must not keep the application alive once its own threads end.
			setDaemon(true);
			this.loops = new CopyOnWriteArrayList<RenderLoop>();
			this.pendingEnds = new CopyOnWriteArrayList<RenderLoop>();
		}
		
		public final boolean removeLoop(RenderLoop loop)
		{
			final boolean inRenderThread = isCurrent();
			boolean found;
			synchronized(this.lock)
			{
				if(found = this.loops.remove(loop))
				{
					// From another thread, onEnd is handed to the render thread through
					// pendingEnds. From the render thread it runs right away, after the lock is
					// released.
					if(!inRenderThread) this.pendingEnds.add(loop);
					this.lock.notifyAll(); // in case that all loops are aleady paused
				}
			}
			if(found && inRenderThread) endLoop(loop);
			return found;
		}
		
		@Override public final void run()
		{
			while(true)
			{
				// Pending ends are handled one per pass, before any display.
				if(!this.pendingEnds.isEmpty())
					endLoop(this.pendingEnds.remove(0));
				else
				{
					int stopped = 0;
					boolean needSleep = true;
					// The iterator works on a snapshot, so a removeLoop call during the pass does
					// not disturb it.
					for(final RenderLoop loop : this.loops)
					{
						// A paused loop gets onIdle even if its onStart has not run yet.
						if(loop.isPaused())
							loop.displayable.onIdle();
						else
						{
							if(!loop.initialized)
							{
								// The flag is set before onStart, so a failing onStart is not
								// retried. That loop is removed and its onEnd runs at once.
								loop.initialized = true;
								try { loop.displayable.onStart(); }
								catch(final Throwable e)
								{
									Log.printStack(e);
									removeLoop(loop);
									continue;
								}
							}
							try { loop.displayable.onDisplay(); }
							catch(final Throwable e) { Log.printStack(e); }
							// The variable stopped counts the loops displayed in this pass.
							stopped++;
							needSleep &= !loop.displayable.isDisplayInThread();
						}
					}
					// With nothing displayed, the thread waits up to 50 ms. It rechecks under the
					// lock so that a resume or start between the pass and the wait is seen. An
					// empty loop list counts as all paused.
					if(stopped == 0)
						synchronized(this.lock)
						{
							boolean allLoopsPaused = true;
							for(final RenderLoop loop : this.loops)
								if(!loop.isPaused())
								{
									allLoopsPaused = false;
									break;
								}
							if(allLoopsPaused)
								try { this.lock.wait(50); } // sleep maximum 50 msec
								catch(final InterruptedException e) { /*let the loops run next time*/ }
						}
					else if(needSleep) ParserUtils.yield(1);
				}
			}
		}
		
		private static void endLoop(RenderLoop loop)
		{
			try { loop.displayable.onEnd(); }
			catch(final Throwable e) { Log.printStack(e); }
			// The ended flag is set and notified under the loop's monitor, matching the wait in
			// waitTillEnd.
			synchronized(loop)
			{
				loop.ended = true;
				loop.notifyAll();
			}
		}
	}
	
	// ========================================================
	// === STATIC MEMBERS =====================================
	// ========================================================
	
	private static final RenderThread loopThread = new RenderThread();
	
	// ========================================================
	// === MEMBERS ============================================
	// ========================================================
	
	IDisplayable displayable;
	private final TimerSystem timer;
	private volatile boolean paused, started, initialized, ended;
	
	// ========================================================
	// === CONSTRUCTORS =======================================
	// ========================================================
	
	public RenderLoop(IDisplayable displayable)
	{
		if(displayable == null)
			throw new IllegalArgumentException();
		this.displayable = displayable;
		this.timer = new TimerSystem();
	}
	
	// ========================================================
	// === PUBLIC GENERAL METHODS =============================
	// ========================================================
	
	public final void start()
	{
		// The flag is checked again under the lock, so a concurrent call that passed the first
		// check throws IllegalStateException. Because started is never cleared, start after stop
		// does nothing.
		if(!this.started)
			synchronized(loopThread.lock)
			{
				if(this.started) throw new IllegalStateException();
				this.started = true;
				loopThread.loops.add(this);
				// The shared thread is started only once. Later starts wake it in case it is
				// waiting on a set of paused loops.
				if(!loopThread.running)
				{
					loopThread.running = true;
					loopThread.start();
				}
				else loopThread.lock.notifyAll(); // in case that all loops were paused
			}
	}
	
	public final boolean isStarted() { return this.started; }
	
	/**
	 * Pauses the display of this logic's loop.
	 */
	public final void pause() { setPaused(true); }
	
	/**
	 * Resumes a previously paused display.
	 */
	public final void resume() { setPaused(false); }
	
	private final void setPaused(boolean paused)
	{
		synchronized(loopThread.lock)
		{
			if(this.paused != paused)
			{
				this.paused = paused;
				loopThread.lock.notifyAll();
			}
		}
	}
	
	public final boolean isPaused() { return this.paused; }
	
	/**
	 * This waits only if the loop was still registered.
	 */
	public final void stop() { if(loopThread.removeLoop(this)) waitTillEnd(); }
	private final void waitTillEnd()
	{
		// When called from the render thread, removeLoop has already run endLoop, so ended is true
		// and there is no wait. Loops whose display is not in the render thread return without
		// waiting. An interrupt ends the wait early.
		if(!this.ended && this.displayable.isDisplayInThread())
			synchronized(this)
			{
				if(!this.ended)
					try { wait(); }
					catch(final InterruptedException e) { /*ignore*/ }
			}
	}
	
	// ========================================================
	// === GETTERS ============================================
	// ========================================================
	
	public final TimerSystem getTimer() { return this.timer; }
	
	// ========================================================
	// === STATIC METHODS =====================================
	// ========================================================
	
	@Deprecated public static final Thread getThread() { return loopThread; }
	public static final boolean isCurrent() { return Thread.currentThread() == loopThread; }
}
