/*
 * Collects node ids to load and, on each load call, hands visible nodes to the engine worker as
 * tasks that run the supplied function and add its returned count to a running total. An id sits
 * in at most one of pending, in flight or deferred, and queue ignores ids already in any of them,
 * so a node is not loaded twice at once. Nodes found invisible wait in deferred and go back to
 * pending for the next load call.
 */
package com.ixledex.scene.octree;

import com.ixledex.IxleDex;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class OctreeLoader<T> {

	@FunctionalInterface
	public interface OctreeLoaderFunction<T> {
		public int load(Octree<T> dataNode);
	}

	final class LoadTask extends Task {
		private final Octree<T> octree;

		LoadTask(final Octree<T> octree) { this.octree = octree; }

		@Override
		public final Object process() throws Throwable {
			// Visibility is checked again when the task runs, since it may have changed after load
			// handed the node over.
			if (!octree.isVisible()) {
				// Removed first, or queue would ignore the id as still in flight.
				inFlight.remove(octree.getId());
				queue(octree);
			} else {
				final int loaded = loaderFunction.load(octree);
				loadedCount.addAndGet(loaded);
				// Only once loading finishes may the id be queued again.
				inFlight.remove(octree.getId());
			}
			return null;
		}
	}

	private final Octree<T> octree;
	private final OctreeLoaderFunction<T> loaderFunction;
	private final AtomicInteger loadedCount;
	private final ConcurrentLinkedDeque<Long> pendingQueue;
	private final CopyOnWriteArraySet<Long> inFlight;
	private final LinkedList<Long> deferred;

	public OctreeLoader(final Octree<T> octree, final OctreeLoaderFunction<T> loader) {
		this.octree = octree;
		this.loaderFunction = loader;
		this.loadedCount = new AtomicInteger();
		this.pendingQueue = new ConcurrentLinkedDeque<>();
		this.inFlight = new CopyOnWriteArraySet<>();
		this.deferred = new LinkedList<>();
	}

	public synchronized void queue(final Octree<T> octree) {

		final Long id = octree.getId();

		if (!inFlight.contains(id) && !deferred.contains(id) && !pendingQueue.contains(id)) {

			// push adds at the head and load pops from the head, so the most recently queued id is
			// handled first.
			pendingQueue.push(id);

		}
	}

	public synchronized void load() {
		deferred.clear();
		final IWorker worker = IxleDex.get().getWorker();
		while (!pendingQueue.isEmpty()) {
			final long id = pendingQueue.pop();
			// Every path below that does not hand the node to a task removes this mark again.
			inFlight.add(id);

			// Ids with no node in the tree are dropped.
			final Octree<T> current = octree.find(id);
			if (current == null) {
				inFlight.remove(id);
				continue;
			}

			if (!current.isVisible()) {
				// Held here so queue still ignores the id while this loop runs, then moved back to
				// pending below.
				deferred.push(id);
				inFlight.remove(id);
				continue;
			}

			worker.queue(new LoadTask(current));
		}
		deferred.size();

		pendingQueue.addAll(deferred);
		deferred.clear();
	}

}
