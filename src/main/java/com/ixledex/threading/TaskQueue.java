package com.ixledex.threading;

import java.util.ArrayList;

/**
 * Tracks a group of tasks handed to workers, so a caller can wait until all of them have finished.
 */
public final class TaskQueue<T> {
	private final ArrayList<Task<? extends T>> pending = new ArrayList<>();
	
	/**
	 * The task is handed to the worker first, so a wait that finds it already sees it queued.
	 */
	public final void queue(final Task<? extends T> task, final IWorker worker) {
		worker.queue(task);
		synchronized(this.pending) {
			this.pending.add(task);
		}
	}
	
	/**
	 * Blocks until every task queued so far is Ready or Failed, then forgets them. Tasks queued
	 * during the wait are waited for too.
	 */
	public final void waitQueueEmpty() {
		while(true) {
			final Task<? extends T> task;
			synchronized(this.pending) {
				if(this.pending.isEmpty()) return;
				task = this.pending.remove(this.pending.size() - 1);
			}
			task.waitDone();
		}
	}
}
