package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;

/**
 * An asset loaded by a task, on a worker or at once. The task is queued as it is, so it keeps its
 * priority; its end is found by polling: the first get() that sees the load finished tells
 * notifyLoad and the listeners, on the thread that called get().
 */
public abstract class AsyncAsset {
	private final String id;
	private final Task<?> task;
	private final OnLoad<Object> onLoad = new OnLoad<Object>();
	private volatile boolean queued;
	private volatile boolean loadedInline;
	private volatile boolean notified;
	private volatile Object asset;

	protected AsyncAsset(final String id, final Task<?> task) {
		this.id = id;
		this.task = task;
	}

	public final String getID() {
		return this.id;
	}

	/**
	 * Queues the task on the worker, or with a null worker runs it on this thread. An asset loads
	 * once: later calls do nothing.
	 */
	public final synchronized void load(final IWorker worker) {
		if(this.queued) {
			return;
		}
		this.queued = true;
		if(worker != null) {
			worker.queue(this.task);
			return;
		}
		try {
			this.asset = this.task.process();
		} catch(final Throwable t) {
			Log.printStack(t);
		}
		this.loadedInline = true;
	}

	/**
	 * True from load() until the task has run.
	 */
	public final boolean isLoading() {
		return this.queued && !this.loadedInline && (this.task.getState() == Task.TaskState.Idle || this.task.isComputing());
	}

	/**
	 * The loaded asset; null before the load ends or when it failed.
	 */
	public final Object get() {
		if(!this.notified && this.queued && !isLoading()) {
			synchronized(this) {
				if(!this.notified) {
					if(!this.loadedInline) {
						this.asset = this.task.getResult();
					}
					this.notified = true;
					if(this.asset != null) {
						notifyLoad(this.asset);
						this.onLoad.fireProgressLoad(this.asset);
					}
				}
			}
		}
		return this.notified ? this.asset : null;
	}

	/**
	 * The listener is told with the asset when get() first finds it loaded, or at once when that
	 * has already happened.
	 */
	public final void addOnLoadListener(final OnLoadListener<Object> listener) {
		final boolean told;
		synchronized(this) {
			told = this.notified;
			this.onLoad.addOnLoadListener(listener);
		}
		if(!told) {
			get();
		} else if(this.asset != null) {
			listener.onLoad(this.asset);
		}
	}

	/**
	 * Finishes the loaded asset on the thread that found it loaded.
	 */
	protected abstract void notifyLoad(Object asset);
}
