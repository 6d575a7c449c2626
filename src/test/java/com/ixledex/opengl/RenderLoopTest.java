/*
 * Checks that a RenderLoop whose displayable draws in the loop's own thread lets the JVM exit once
 * it is stopped. The test runs main in a child JVM with the same classpath and requires the child
 * to end within 15 seconds with status 0. main starts the loop, waits until the first onDisplay
 * notifies it, then stops the loop and returns.
 */
package com.ixledex.opengl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RenderLoopTest {
	/** Starts a loop, lets it display once, stops it and returns. */
	public static void main(final String[] args) throws InterruptedException {
		final Object shown = new Object();
		final RenderLoop loop = new RenderLoop(new RenderLoop.IDisplayable() {
			@Override public void onStart() {}
			@Override public void onDisplay() { synchronized(shown) { shown.notifyAll(); } }
			@Override public void onIdle() {}
			@Override public void onEnd() {}
			@Override public boolean isDisplayInThread() { return true; }
		});
		// The monitor is taken before start, so the notifyAll from onDisplay cannot happen before
		// wait begins and be missed.
		synchronized(shown) {
			loop.start();
			shown.wait();
		}
		loop.stop();
	}
	
	@Test(timeout = 30000)
	public void applicationEndsOnceItsLoopsAreStopped() throws Exception {
		final String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		final Process run = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RenderLoopTest.class.getName())
				.inheritIO().start();
		final boolean ended = run.waitFor(15, TimeUnit.SECONDS);
		// A child that is still running after the timeout is killed so that it does not outlive
		// the test.
		run.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, run.exitValue());
	}
}
