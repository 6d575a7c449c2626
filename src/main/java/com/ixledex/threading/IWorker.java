package com.ixledex.threading;

/**
 * Runs queued tasks away from the calling thread.
 */
public interface IWorker {
	/**
	 * Marks the task computing and returns at once; the task runs later.
	 */
	void queue(Task<?> task);
}
