/*
 * Checks how TaskQueue hands tasks to a WorkerQueue thread. Tasks waiting behind a busy worker run
 * by descending priority, and a failing task records its error without stopping the rest. The
 * second test checks that waitQueueEmpty can return while another thread is still handing a task
 * over, and that a later wait still covers that task. Latches order the threads, and the timeouts
 * turn a deadlock into a failure.
 */
package com.ixledex.threading;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class WorkerQueueTest {
	/**
	 * With a gate, the task first signals started and then blocks until the gate opens. Names
	 * starting with "fail" throw, so the error is stored on the task; other names are logged and
	 * return name + "!".
	 */
	private static Task<String> task(final String name, final List<String> log, final CountDownLatch started,
			final CountDownLatch gate) {
		return new Task<String>() {
			@Override
			public String process() throws Throwable {
				if(gate != null) {
					started.countDown();
					gate.await();
				}
				if(name.startsWith("fail")) throw new IllegalStateException(name);
				log.add(name);
				return name + "!";
			}
		};
	}
	
	@Test(timeout = 10000)
	public void runsByPriorityAndReportsFailures() throws InterruptedException {
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch gate = new CountDownLatch(1);
		final WorkerQueue worker = new WorkerQueue();
		final TaskQueue<String> queue = new TaskQueue<>();
		// the first task holds the worker thread until all others are queued
		final Task<String> first = task("first", log, started, gate);
		// Waiting for first to start keeps the worker busy, so the next three tasks all sit in the
		// queue and their order comes from priority, not from queuing order.
		queue.queue(first, worker);
		started.await();
		final Task<String> low = task("low", log, null, null);
		low.setPriority(-1);
		final Task<String> fail = task("fail", log, null, null);
		final Task<String> high = task("high", log, null, null);
		high.setPriority(5);
		assertEquals(Task.TaskState.Idle, low.getState());
		for(final Task<String> t : List.of(low, fail, high)) queue.queue(t, worker);
		// A queued task that has not started yet already counts as computing.
		assertTrue(low.isComputing());
		gate.countDown();
		queue.waitQueueEmpty();
		// higher priority first: "fail" (0) ran between "high" (5) and "low" (-1) without stopping the queue
		assertEquals(List.of("first", "high", "low"), log);
		assertEquals(Task.TaskState.Ready, high.getState());
		assertEquals("low!", low.getResult());
		assertEquals(Task.TaskState.Failed, fail.getState());
		// The thrown exception is stored as the task's error, and the result stays null.
		assertEquals("fail", fail.getError().getMessage());
		assertNull(fail.getResult());
		assertFalse(fail.isComputing());
	}
	
	@Test(timeout = 10000)
	public void aTaskQueuedWhileAnotherThreadWaitsIsWaitedForLater() throws Exception {
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch handing = new CountDownLatch(1), handOver = new CountDownLatch(1);
		final WorkerQueue worker = new WorkerQueue();
		final TaskQueue<String> queue = new TaskQueue<>();
		final Task<String> slow = new Task<String>() {
			@Override
			public String process() throws Throwable {
				// The sleep leaves the log empty for 300 ms, so a final wait that returned too
				// early would fail the assertion.
				Thread.sleep(300);
				log.add("slow");
				return "slow";
			}
		};
		// the worker takes its time to accept the task, and another thread waits meanwhile
		final Thread queuing = new Thread(() -> queue.queue(slow, task -> {
			handing.countDown();
			try {
				handOver.await();
			} catch(final InterruptedException e) {
				throw new IllegalStateException(e);
			}
			worker.queue(task);
		}));
		queuing.start();
		handing.await();
		final Thread waiting = new Thread(queue::waitQueueEmpty);
		waiting.start();
		// This join returns only if waitQueueEmpty does not block on the task still being handed
		// over; otherwise the test hangs until its timeout.
		waiting.join();
		handOver.countDown();
		queuing.join();
		// Once the handover is finished, this wait must cover the slow task.
		queue.waitQueueEmpty();
		assertEquals(List.of("slow"), log);
	}
}
