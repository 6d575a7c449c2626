package com.ixledex.threading;

import com.ixledex.io.log.Log;

/**
 * A unit of work for an IWorker. It is Idle until queued, Computing from queueing until process()
 * ends, then Ready with its result or Failed with the throwable process() threw. A finished task
 * may be queued again.
 */
public abstract class Task<T> {
	public static enum TaskState {
		Idle, Computing, Ready, Failed
	}
	
	private volatile TaskState state = TaskState.Idle;
	private volatile int priority;
	private volatile T result;
	private volatile Throwable error;
	
	public abstract T process() throws Throwable;
	
	public final TaskState getState() {
		return this.state;
	}
	
	/**
	 * True from queueing until the task has finished, so also while it waits in a queue.
	 */
	public final boolean isComputing() {
		return this.state == TaskState.Computing;
	}
	
	/**
	 * Tasks of higher priority run first; equal priorities run in queueing order. Default 0.
	 */
	public final void setPriority(final int priority) {
		this.priority = priority;
	}
	
	final int getPriority() {
		return this.priority;
	}
	
	/**
	 * What the last run of process() returned, or null before it is Ready.
	 */
	public final T getResult() {
		return this.result;
	}
	
	/**
	 * What the last run of process() threw, or null unless Failed.
	 */
	public final Throwable getError() {
		return this.error;
	}
	
	final synchronized void markQueued() {
		this.state = TaskState.Computing;
	}
	
	/**
	 * Runs process() on the calling thread and records the outcome; a failure is also logged.
	 */
	final void run() {
		TaskState end;
		try {
			this.result = process();
			this.error = null;
			end = TaskState.Ready;
		} catch(final Throwable t) {
			this.result = null;
			this.error = t;
			end = TaskState.Failed;
			Log.printStack(t);
		}
		synchronized(this) {
			this.state = end;
			notifyAll();
		}
	}
	
	/**
	 * Blocks while the task is computing. An interrupt ends the wait early and stays set.
	 */
	final synchronized void waitDone() {
		while(this.state == TaskState.Computing) {
			try {
				wait();
			} catch(final InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
