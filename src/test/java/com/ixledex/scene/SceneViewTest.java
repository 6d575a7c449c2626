/*
 * Checks camera settings and projection math: SceneView.reshape copying a viewport and fitting its
 * projection's aspect, PerspectiveProjection's depth, plane and field-of-view results, adjust
 * fitting the near and far planes around a volume, orthographic zoom, and when ApplicationSettings
 * lets the GL API change.
 */
package com.ixledex.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.camera.Modelview;
import com.ixledex.camera.OrthographicProjection;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLApiName;
import com.ixledex.visibility.Box;

import org.junit.Test;

public class SceneViewTest {
	private static final float EPS = 1e-4f;
	
	@Test
	public void reshapeTakesViewportAndFitsProjectionAspect() {
		final SceneView view = new SceneView();
		view.reshape(new Viewport(10, 20, 800, 400));
		final Viewport v = view.getViewport();
		assertEquals(10, v.x);
		assertEquals(20, v.y);
		assertEquals(800, v.width);
		assertEquals(400, v.height);
		assertTrue(view.getProjection().isPerspective());
		// The perspective matrix is the projection's current matrix, and the array m read below is
		// changed in place by the later reshape.
		assertSame(view.getProjection().getPerspective().getMatrix(), view.getProjection().getMatrix());
		final float[] m = view.getProjection().getMatrix().m;
		// For a perspective matrix, m[5] / m[0] is the aspect, 800 / 400 = 2; the orthographic
		// bounds keep the same width-to-height ratio.
		assertEquals(2.0f, m[5] / m[0], EPS);
		final OrthographicProjection ortho = view.getProjection().getOrthographic();
		assertEquals(2.0f, (ortho.getRight() - ortho.getLeft()) / (ortho.getTop() - ortho.getBottom()), EPS);
		
		// an empty viewport gives a square projection
		view.reshape(new Viewport(0, 0, 100, 0));
		// With a height of 0 the aspect falls back to 1 instead of dividing by zero.
		assertEquals(1.0f, m[5] / m[0], EPS);
	}
	
	@Test
	public void perspectiveDepthPlaneAndFieldOfView() {
		final PerspectiveProjection p = new PerspectiveProjection(90.0f, 2.0f, 1.0f, 3.0f);
		// Depth 0 maps to -near (-1) and depth 1 maps to -far (-3).
		assertEquals(-1.0f, p.depthToZ(0.0f), EPS);
		assertEquals(-3.0f, p.depthToZ(1.0f), EPS);
		// tan(45) = 1: at distance 5 the plane is 10 high and 20 wide, whatever the sign of z
		final Vec2 plane = p.getPlaneSize(-5.0f);
		assertEquals(10.0f, plane.y, EPS);
		assertEquals(20.0f, plane.x, EPS);
		// The horizontal angle is 2 atan(aspect × tan 45°) = 2 atan(2), about 2.214 radians.
		assertEquals((float) (2.0 * Math.atan(2.0)), p.getFovXInRadians(), EPS);
	}
	
	@Test
	public void adjustFitsPlanesAroundVolume() {
		final PerspectiveProjection p = new PerspectiveProjection(45.0f, 1.0f, 0.1f, 100.0f);
		final Modelview camera = new Modelview();
		// no volume: the given planes
		p.adjust(camera, null, 0.5f, 0.001f, 50.0f, -1.0f);
		assertEquals(0.5f, p.getZNear(), EPS);
		assertEquals(-50.0f, p.depthToZ(1.0f), 1e-2f);
		
		// a 2x2x2 box 10 in front of the eye: sphere radius sqrt(3)
		final Box box = new Box(new Vec3(-1, -1, -11), new Vec3(1, 1, -9));
		final float r = (float) Math.sqrt(3.0);
		p.adjust(camera, options -> box, 0.1f, 0.000001f, 10.0f, -1.0f);
		// The box's bounding sphere is centred at (0, 0, -10), so near is 10 - 1.732 = 8.268 and
		// far is 11.732.
		assertEquals(10.0f - r, p.getZNear(), EPS);
		assertEquals(-(10.0f + r), p.depthToZ(1.0f), 1e-2f);
		
		// the depth ratio of the given planes bounds the near plane
		p.adjust(camera, options -> box, 0.9f, 0.000001f, 1.0f, -1.0f);
		// The given near / far is 0.9 / 1.0, so near may not fall below 0.9 × 11.732 = 10.559,
		// which wins over 8.268.
		assertEquals(0.9f * (10.0f + r), p.getZNear(), EPS);
		
		// a zoom scale of 1 makes the sphere fill the height
		p.adjust(camera, options -> box, 0.1f, 0.000001f, 10.0f, 1.0f);
		// The cone touching the sphere has a half-angle of asin(1.732 / 10), so the vertical field
		// of view is about 0.348 radians.
		assertEquals(2.0 * Math.asin(r / 10.0), p.getFovYInRadians(), EPS);
	}
	
	@Test
	public void orthographicZoomScalesBounds() {
		final OrthographicProjection o = new OrthographicProjection(-2, 2, -1, 1, 0.1f, 10);
		// Zoom turns the bounds into -4..4 by -2..2, so m[0] = 2 / 8 = 0.25 and m[12] = 0, and
		// 0.25 × 4 = 1.
		o.setZoom(2.0f);
		// x = 4 (right * zoom) maps to the right edge
		assertEquals(1.0f, o.getMatrix().m[0] * 4.0f + o.getMatrix().m[12], EPS);
	}
	
	@Test
	public void settingsApiReadOnlyOnlyWhenGiven() {
		final ApplicationSettings fixed = new ApplicationSettings(GLApiName.JOGAMP, null, null);
		// Giving an API makes it fixed; setOpenGLApi then throws IllegalStateException and keeps
		// the old value.
		assertTrue(fixed.isGLApiReadOnly());
		assertSame(GLApiName.JOGAMP, fixed.getOpenGLApi());
		try {
			fixed.setOpenGLApi(GLApiName.LWJGL);
			throw new AssertionError("read-only api changed");
		} catch (final IllegalStateException expected) {
			assertSame(GLApiName.JOGAMP, fixed.getOpenGLApi());
		}
		
		final ApplicationSettings free = new ApplicationSettings(null, null, null);
		assertFalse(free.isGLApiReadOnly());
		// With no API given, the first available one is chosen and can still be changed.
		assertSame(GLApiName.getApiAvailables().get(0), free.getOpenGLApi());
		free.setOpenGLApi(GLApiName.JOGAMP);
		assertSame(GLApiName.JOGAMP, free.getOpenGLApi());
	}
	
	@Test
	public void createAppWithoutSceneFails() {
		// createApp returns null, rather than throwing, when the settings carry no scene.
		assertNull(new ApplicationSettings(GLApiName.LWJGL, null, null).createApp());
	}
}
