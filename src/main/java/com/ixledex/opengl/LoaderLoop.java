/*
 * Runs queued GL actions one after another on a single low-priority daemon thread that holds the
 * IGLApi returned by the loopable's onStart. Other threads enqueue through runInGLContext, which
 * adds to a lock-free queue and then notifies on that queue's monitor. The worker drains the
 * queue, then waits on the monitor until notified. stop clears the running flag, wakes the worker
 * and joins it, after which start may create a fresh thread; onEnd runs on the worker whenever its
 * loop exits.
 */
package com.ixledex.opengl;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.helper.GLAction;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class LoaderLoop
{
	// ========================================================
	// === NESTED TYPES =======================================
	// ========================================================
	
	public static interface ILoopable
	{
		IGLApi onStart();
		void onEnd();
	}
	
	final class LoaderThread extends Thread
	{
		private LoaderLoop owner;
		volatile boolean running;
		
		public LoaderThread()
		{
			super("LoaderLoopThread");
			this.owner = LoaderLoop.this;
			setPriority(Thread.MIN_PRIORITY);
			setDaemon(true);
		}
		
		@Override public final void run()
		{
			this.running = true;
			try
			{
				// onStart is inside the try, so onEnd still runs if it throws.
				final IGLApi api = owner.loopable.onStart();
				final LoaderThread self = this;
				
				while(self.running)
				{
					while(self.running && !self.owner.glQueue.isEmpty())
					{
						// A failing action is logged and the loop moves on to the next one.
						try { self.owner.glQueue.poll().runInGLContext(api); }
						catch(final Throwable e) { Log.printStack(e); }
						// Runs after every action, whether it threw or not.
						BufferPool.rewind();
					}
					if(self.running && self.owner.glQueue.isEmpty())
						synchronized(self.owner.glQueue)
						{
							// Rechecked under the queue lock: runInGLContext notifies under the
							// same lock after adding, so an action added before this check is seen
							// here and one added after it wakes the wait.
							if(self.running && self.owner.glQueue.isEmpty())
								try { self.owner.glQueue.wait(); }
								catch(final InterruptedException e)
								{
									Log.printStack(e);
									// An interrupt ends the loop and leads to onEnd.
									break;
								}
						}
				}
			}
			finally
			{
				this.running = false;
				this.owner.loopable.onEnd();
			}
		}
	}
	
	// ========================================================
	// === MEMBERS ============================================
	// ========================================================
	
	private final ILoopable loopable;
	private final ConcurrentLinkedQueue<GLAction> glQueue;
	/**
	 * Null until start and again after stop, which lets a later start create a new thread.
	 */
	private volatile LoaderThread thread;
	
	// ========================================================
	// === CONSTRUCTORS =======================================
	// ========================================================
	
	public LoaderLoop(ILoopable loopable)
	{
		if(loopable == null)
			throw new IllegalArgumentException();
		this.loopable = loopable;
		this.glQueue = new ConcurrentLinkedQueue<GLAction>();
	}
	
	// ========================================================
	// === PUBLIC GENERAL METHODS =============================
	// ========================================================
	
	public final boolean isRunning()
	{
		final LoaderThread t;
		if((t = this.thread) != null && t.running)
			return true;
		else
			return false;
	}
	
	public final void start()
	{
		if(this.thread == null)
		{
			this.thread = new LoaderThread();
			this.thread.start();
		}
	}
	
	public final void stop()
	{
		final LoaderThread t = this.thread;
		if(t != null)
		{
			// The flag is cleared before notifying so the woken worker sees it and exits.
			t.running = false;
			this.thread = null;
			synchronized(this.glQueue) { this.glQueue.notify(); }
			// Wait for the old thread to finish its action and onEnd, unless stop runs on it.
			if(t != Thread.currentThread())
			{
				boolean interrupted = false;
				while(t.isAlive())
					try { t.join(); }
					catch(final InterruptedException e) { interrupted = true; }
				// Restores the caller's interrupt status that was swallowed while joining.
				if(interrupted)
					Thread.currentThread().interrupt();
			}
		}
	}
	
	public final void runInGLContext(GLAction action)
	{
		this.glQueue.add(action);
		synchronized(this.glQueue) { this.glQueue.notify(); }
	}
	
	// ========================================================
	// === STATIC METHODS =====================================
	// ========================================================
	
	public static final boolean isCurrentThread()
	{
		// True on the worker of any LoaderLoop instance, not just this one.
		return Thread.currentThread() instanceof LoaderThread;
	}
}
