/*
 * Runs a probe scene on the LWJGL and JOGL offscreen pbuffer targets, and checks that NEWT key and
 * wheel events pass through the adapters to listeners as AWT-style values. Each target starts with
 * a loader context requested. The scene clears every frame, has the loader make a texture once,
 * and on a later frame reads a pixel back and asks the render context whether that texture exists.
 * The test thread waits on the scene's latch, destroys the application, then checks the colour and
 * the sharing. Pbuffer tests are skipped when headless or when pbuffer support cannot be
 * confirmed.
 */
package com.ixledex.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.target.jogamp.Offscreen_jogamp;
import com.ixledex.scene.target.lwjgl.Offscreen_lwjgl;
import com.jogamp.newt.event.InputEvent;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.lwjgl.opengl.Pbuffer;

import app.render.KeyListenerAdapter;
import app.render.MouseWheelListenerAdapter;

public class TargetsTest {
	/**
	 * Clears each frame to a colour; on its first frame the loader context makes a texture, and
	 * once that is done a frame reads a pixel back and asks whether the texture is shared.
	 */
	public static final class ProbeScene extends Scene {
		/**
		 * Counted down once, after the first readback, which releases the waiting test thread.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		final ByteBuffer pixel = ByteBuffer.allocateDirect(4);
		/**
		 * Set inside the loader's task and read by later render calls, so it is volatile; 0 means
		 * the loader has not run yet.
		 */
		volatile int texture;
		volatile boolean shared;
		/**
		 * Makes sure the loader task is queued on the first frame only.
		 */
		private boolean asked;
		
		public ProbeScene(final ISceneTarget target) {
			super(target);
		}
		
		@Override
		public void onContextLost(final IGLApi glApi) {
			// its only GL object belongs to the loader
		}
		
		@Override
		public void render(final IGLApi glApi) {
			super.render(glApi);
			final IGL gl = glApi.getGL();
			gl.glClearColor(0.2f, 0.6f, 0.8f, 1.0f);
			gl.glClear(IGL.GL_COLOR_BUFFER_BIT);
			// On the first frame the texture is queued on the loader context, and render does not
			// wait for it.
			if (!this.asked) {
				this.asked = true;
				getSceneTarget().getLoaderContext().runInGLContext(api -> {
					final int id = api.getGL().glGenTexture();
					api.getGL().glBindTexture(0x0DE1, id);
					this.texture = id;
				});
			} else if ((this.texture != 0) && (this.done.getCount() > 0)) {
				// Reads the bottom-left pixel into the direct buffer as four bytes.
				gl.glReadPixels(0, 0, 1, 1, 0x1908, 0x1401, this.pixel);
				// glIsTexture in the render context only knows the loader's id if the two contexts
				// share objects.
				this.shared = gl.glIsTexture(this.texture);
				this.done.countDown();
			}
		}
	}
	
	private static void rendersAndSharesWithLoader(final ISceneTarget target) throws InterruptedException {
		final ProbeScene scene = new ProbeScene(target);
		final DisplayCapabilities caps = new DisplayCapabilities();
		caps.setGLApiVersion(30);
		caps.setNumSamples(4);
		caps.setCreateLoaderContext(true);
		target.init(scene, caps, null);
		target.getApplication().run();
		try {
			// The wait is bounded at 20 seconds, and destroy runs in finally, so the application
			// is torn down even when no frame arrives.
			assertTrue("no frame rendered", scene.done.await(20, TimeUnit.SECONDS));
		} finally {
			target.getApplication().destroy();
		}
		// Each clear colour channel times 255: 0.2 gives 51, 0.6 gives 153 and 0.8 gives 204; &
		// 255 reads the signed bytes as 0 to 255.
		assertEquals(51, scene.pixel.get(0) & 255);
		assertEquals(153, scene.pixel.get(1) & 255);
		assertEquals(204, scene.pixel.get(2) & 255);
		assertTrue("loader texture not shared", scene.shared);
	}
	
	@Test
	public void offscreenLwjglRendersAndSharesWithLoader() throws InterruptedException {
		assumeFalse(GraphicsEnvironment.isHeadless());
		boolean pbuffers;
		try {
			// Any Throwable while probing, errors from native loading included, counts as no
			// pbuffer support, so the test is skipped rather than failed.
			pbuffers = (Pbuffer.getCapabilities() & Pbuffer.PBUFFER_SUPPORTED) != 0;
		} catch (final Throwable ex) {
			pbuffers = false;
		}
		assumeTrue("no pbuffer", pbuffers);
		rendersAndSharesWithLoader(new Offscreen_lwjgl(new Size(32, 24)));
	}
	
	@Test
	public void offscreenJogampRendersAndSharesWithLoader() throws InterruptedException {
		assumeFalse(GraphicsEnvironment.isHeadless());
		boolean pbuffers;
		try {
			pbuffers = GLDrawableFactory.getFactory(GLProfile.getDefault()).canCreateGLPbuffer(null, GLProfile.getDefault());
		} catch (final Throwable ex) {
			pbuffers = false;
		}
		assumeTrue("no pbuffer", pbuffers);
		rendersAndSharesWithLoader(new Offscreen_jogamp(new Size(32, 24)));
	}
	
	@Test
	public void newtEventsReachListenersInAwtCodes() {
		final List<String> got = new ArrayList<String>();
		final KeyListener keys = new KeyListener() {
			@Override
			public boolean keyPressed(final KeyEvent e) {
				return got.add("pressed " + e.getKeyCode() + " " + e.getKeyChar() + " " + e.getModifiersEx());
			}
			
			@Override
			public boolean keyReleased(final KeyEvent e) {
				return got.add("released " + e.getKeyCode());
			}
			
			@Override
			public boolean keyTyped(final KeyEvent e) {
				return got.add("typed " + e.getKeyChar());
			}
		};
		// The offscreen target serves only as the event source and is never initialised here.
		final IComponent source = new Offscreen_lwjgl(new Size(1, 1));
		final KeyListenerAdapter keyAdapter = new KeyListenerAdapter(keys, source);
		final short b = com.jogamp.newt.event.KeyEvent.VK_B;
		// For the Shift+B press the listener sees key code 66, char B and modifiers 64, and a
		// typed event for B follows from the same press.
		keyAdapter.keyPressed(com.jogamp.newt.event.KeyEvent.create(com.jogamp.newt.event.KeyEvent.EVENT_KEY_PRESSED, this, 0L,
				InputEvent.SHIFT_MASK, b, b, 'B'));
		// an auto-repeated release is dropped
		keyAdapter.keyReleased(com.jogamp.newt.event.KeyEvent.create(com.jogamp.newt.event.KeyEvent.EVENT_KEY_RELEASED, this, 0L,
				InputEvent.AUTOREPEAT_MASK, b, b, 'b'));
		final short f2 = com.jogamp.newt.event.KeyEvent.VK_F2;
		keyAdapter.keyPressed(com.jogamp.newt.event.KeyEvent.create(com.jogamp.newt.event.KeyEvent.EVENT_KEY_PRESSED, this, 0L, 0, f2, f2,
				com.jogamp.newt.event.KeyEvent.NULL_CHAR));
		keyAdapter.keyReleased(com.jogamp.newt.event.KeyEvent.create(com.jogamp.newt.event.KeyEvent.EVENT_KEY_RELEASED, this, 0L, 0, f2, f2,
				com.jogamp.newt.event.KeyEvent.NULL_CHAR));
		assertEquals(List.of("pressed 66 B 64", "typed B", "pressed 113 \uffff 0", "released 113"), got);
		
		// NEWT turns away from the user positive, AWT negative
		final MouseWheelListenerAdapter wheel = new MouseWheelListenerAdapter(e -> got.add("wheel " + e.getWheelRotation()), source);
		// A rotation of 1.0 becomes -1 and -0.3 becomes 1, so even part of a notch counts as a
		// whole one with the sign flipped.
		wheel.mouseWheelMoved(new MouseEvent(MouseEvent.EVENT_MOUSE_WHEEL_MOVED, this, 0L, 0, 5, 6, (short) 0, (short) 0,
				new float[] { 0.0f, 1.0f, 0.0f }, 1.0f));
		wheel.mouseWheelMoved(new MouseEvent(MouseEvent.EVENT_MOUSE_WHEEL_MOVED, this, 0L, 0, 5, 6, (short) 0, (short) 0,
				new float[] { 0.0f, -0.3f, 0.0f }, 1.0f));
		// Entries 4 and 5 come after the four key entries in the shared list.
		assertEquals(List.of("wheel -1", "wheel 1"), got.subList(4, 6));
	}
}
