package com.ixledex.opengl.helper;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands work from any thread to the GL thread: actions queued with runInGLContext run, in queue
 * order, on the next update that the GL thread makes.
 */
public final class AsyncGL {
	private final ConcurrentLinkedQueue<GLAction> queue = new ConcurrentLinkedQueue<GLAction>();
	
	public final void runInGLContext(final GLAction action) {
		if(action == null) throw new IllegalArgumentException();
		this.queue.add(action);
	}
	
	/**
	 * Runs the actions queued before this call; actions they queue wait for the next update. A
	 * failing action is logged and the others still run.
	 */
	public final void update(final IGLApi glApi) {
		for(int n = this.queue.size(); n > 0; n--) {
			final GLAction action = this.queue.poll();
			if(action == null) return;
			try { action.runInGLContext(glApi); }
			catch(final Throwable t) { Log.printStack(t); }
		}
	}
}
