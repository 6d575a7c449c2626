package com.ixledex.threading;

import java.util.ArrayList;

/**
 * Runs queued tasks one at a time on a background thread, highest priority first and in queueing
 * order among equal priorities. The thread starts when a task is queued and ends once the queue is
 * empty, so an idle WorkerQueue holds no thread.
 */
public final class WorkerQueue implements IWorker {
	private final ArrayList<Task<?>> tasks = new ArrayList<>();
	private boolean running;
	
	@Override
	public final void queue(final Task<?> task) {
		task.markQueued();
		synchronized(this.tasks) {
			this.tasks.add(task);
			if(!this.running) {
				this.running = true;
				new Thread(this::runTasks, "WorkerQueue").start();
			}
		}
	}
	
	private void runTasks() {
		while(true) {
			final Task<?> task;
			synchronized(this.tasks) {
				if(this.tasks.isEmpty()) {
					this.running = false;
					return;
				}
				int best = 0;
				for(int i = 1; i < this.tasks.size(); i++)
					if(this.tasks.get(i).getPriority() > this.tasks.get(best).getPriority()) best = i;
				task = this.tasks.remove(best);
			}
			task.run();
		}
	}
}
