/*
 * Checks the visibility side of the scene: Visibility culling node trees against a frustum through
 * each node's matrix, culling a model tree, and sorting by distance while setting levels of
 * detail. It also covers ClippingManager choosing clip planes, VolumeManipulator turning mouse
 * drags into zoom, strafe and orbit around a volume, and ModelVolumes building boxes from used
 * vertices. Leaf and Node are minimal cullables whose culled field stays null on objects never
 * touched. lookingDownZ gives a frustum from the origin down -Z with a 90 degree view, near 1 and
 * far 100, so at depth d the view spans -d to d across.
 */
package com.ixledex.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.render.ModelVolumes;
import com.ixledex.camera.Projection;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.camera.Viewport;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.util.Arrays;

import org.junit.Test;

public class VisibilityTest {
	private static final float EPS = 1e-4f;

	/** A unit box at (x, y, z), or no volume when x is NaN; culled stays null until something sets it. */
	private static class Leaf implements ICullable, ILod {
		final Box box;
		boolean visible = true;
		/**
		 * culled is a Boolean so that null can show it was never set; isCulled reports true only
		 * for TRUE.
		 */
		Boolean culled;
		int lodLevel = -1;
		Leaf(final float x, final float y, final float z) {
			this.box = Float.isNaN(x) ? null : new Box(new Vec3(x - 0.5f, y - 0.5f, z - 0.5f), new Vec3(x + 0.5f, y + 0.5f, z + 0.5f));
		}
		public IVolume<?> getVolume(final int options) { return this.box; }
		public boolean isVisible() { return this.visible; }
		public boolean isCulled() { return this.culled == Boolean.TRUE; }
		public void setCulled(final boolean culled) { this.culled = culled; }
		/**
		 * Levels are spaced 10 apart and there are 4 of them, so levels run from 0 to 3.
		 */
		public float getLodDistance() { return 10; }
		public int getNumLodLevels() { return 4; }
		public int getLodLevel() { return this.lodLevel; }
		public void setLodLevel(final int lodLevel) { this.lodLevel = lodLevel; }
	}

	private static final class Node extends Leaf implements ICullableNode {
		final Mat4x4 matrix;
		final ICullable[] children;
		Node(final float z, final float moveZ, final ICullable... children) {
			super(0, 0, z);
			// The matrix is identity apart from moveZ, which the cull test below uses to move a
			// node and its children along Z; a moveZ of 0 means no matrix at all.
			this.matrix = moveZ == 0 ? null : new Mat4x4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, moveZ, 1);
			this.children = children;
		}
		public Iterable<? extends ICullable> getCullableNodes() { return Arrays.asList(this.children); }
		/**
		 * Writes into out and returns it, or returns null when the node has no matrix.
		 */
		public Mat4x4 getMatrix(final Mat4x4 out) { return this.matrix == null ? null : out.set(this.matrix); }
	}

	private static Visibility lookingDownZ() {
		final Visibility visibility = new Visibility();
		visibility.update(new Frustum().update(new Mat4x4().setPerspectiveProjection(90, 1, 1, 100), Mat4x4.identity()));
		return visibility;
	}

	@Test
	public void cullingKeepsWhatTheFrustumSeesThroughTheNodeMatrices() {
		final Leaf seen = new Leaf(0, 0, -10), behind = new Leaf(0, 0, 10), hidden = new Leaf(0, 0, -10), unvisited = new Leaf(0, 0, -10);
		final Leaf movedIn = new Leaf(5, 0, 0), movedOut = new Leaf(30, 0, 0);
		hidden.visible = false;
		// moved 20 back: its box comes to z -10 and its children to depth 20, where the view is 40 wide
		final Node moved = new Node(10, -20, movedIn, movedOut), culledNode = new Node(10, 0, unvisited);
		final Node root = new Node(-10, 0, seen, behind, moved, hidden, culledNode);
		final Visibility visibility = lookingDownZ();
		visibility.cull(root);
		// behind at z 10 is culled, and so is movedOut at depth 20 and x 30, past the half-width
		// of 20; hidden is not visible, so it is skipped and stays null; culledNode's box at z 10
		// is culled, so its child unvisited is never reached.
		assertEquals(Arrays.asList(false, false, true, false, false, true, null, null),
				Arrays.asList(root.culled, seen.culled, behind.culled, moved.culled, movedIn.culled, movedOut.culled, hidden.culled, unvisited.culled));
		// 8 visited, 1 hidden; culled nodes and leaves both count as culled
		assertEquals(Arrays.asList(4, 3, 1), Arrays.asList(visibility.getNodeInsideFrustum(), visibility.getNodesCulled(), visibility.getNodesInvisible()));
		// With a maximum depth of 0 only the root is tested.
		visibility.setFrustumCullingMaxDepth(0);
		visibility.cull(root);
		assertEquals(1, visibility.getNodeInsideFrustum());
		// one object alone, by its axis aligned volume; without a volume the setting decides
		assertEquals(CullTest.Culled, visibility.cull(behind));
		final Leaf none = new Leaf(Float.NaN, 0, 0);
		assertEquals(CullTest.Culled, visibility.cull(none));
		visibility.setUndefinedVolumeInsideFrustum(true);
		assertEquals(CullTest.Visible, visibility.cull(none));
		// a capsule reaches its radius across a side plane (left plane at depth 10: x = -10)
		assertTrue(new Capsule(new Vec3(-10.5f, -2, -10), 1, 2).insideFrustum(visibility.getFrustum()));
		assertFalse(new Capsule(new Vec3(-11.5f, -2, -10), 1, 2).insideFrustum(visibility.getFrustum()));
	}

	/** A mesh of one triangle at depth z. */
	private static Mesh triangleAt(final float z) {
		final VertexData vertices = new VertexData();
		// Three vertices at (0, 0, z), (1, 0, z) and (0, 1, z) form one face with indices 0, 1, 2.
		vertices.positions = new Vec3Array(new float[] { 0, 0, z, 1, 0, z, 0, 1, z });
		final Faces faces = new Faces(1);
		faces.set(0, new int[] { 0, 1, 2 });
		final Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));
		return mesh;
	}

	@Test
	public void cullingAModelTreeMarksItsMeshesAndGeometries() {
		final Model model = new Model(new AssetManager());
		final Mesh front = triangleAt(-10), back = triangleAt(10);
		model.addMesh(0, front);
		model.addMesh(0, back);
		// The model stays visible because its front mesh is seen, while the back mesh at z 10 is
		// culled; the front geometry is marked as well, not only its mesh.
		lookingDownZ().cull(model);
		assertEquals(Arrays.asList(false, false, false, true), Arrays.asList(model.isCulled(), front.isCulled(),
				front.getGeometries().get(0).isCulled(), back.isCulled()));
	}

	@Test
	public void sortsByDistanceToTheViewAndGivesFartherObjectsHigherLevels() {
		final Leaf near = new Leaf(0, 0, -5), middle = new Leaf(0, 0, -15), far = new Leaf(0, 0, -55), none = new Leaf(Float.NaN, 0, 0);
		final Visibility visibility = lookingDownZ();
		final Leaf[] lods = { far, none, near, middle };
		// true sorts near to far in place, with objects that have no volume placed last.
		visibility.sortAndLodLevel(lods, true);
		assertArrayEquals(new Leaf[] { near, middle, far, none }, lods);
		// nearest faces lie 3.5, 13.5 and 53.5 beyond the near plane, 10 per level, at most 3
		assertEquals(Arrays.asList(0, 1, 3), Arrays.asList(near.lodLevel, middle.lodLevel, far.lodLevel));
		final Array<Leaf> input = new Array<>(), sorted = new Array<>();
		for (final Leaf leaf : lods) input.add(leaf);
		// false sorts far to near into a separate array, and the object without a volume still
		// ends up last.
		visibility.sort(sorted, input, false);
		assertEquals(Arrays.asList(far, middle, near, none), Arrays.asList(sorted.get(0), sorted.get(1), sorted.get(2), sorted.get(3)));
	}

	@Test
	public void clippingCollectsStraddledPlanesAndCullsWhatLiesOutside() {
		// Both planes pass through the origin, with normals along +X and +Y.
		final Plane x = new Plane().setFromNormal(Vec3.AXIS_X, Vec3.ZERO), y = new Plane().setFromNormal(Vec3.AXIS_Y, Vec3.ZERO);
		final Array<Plane> planes = new Array<>();
		planes.add(x);
		planes.add(y);
		final ClippingManager clipping = new ClippingManager();
		clipping.setClippingPlanes(planes);
		final RenderOptions options = new RenderOptions();
		final Leaf inside = new Leaf(2, 2, 0), straddling = new Leaf(0, 2, 0), outside = new Leaf(0, -2, 0);
		// The box at (2, 2) lies wholly on the normals' side of both planes, so no clip plane is
		// needed and options keeps null.
		clipping.clip(inside, options);
		assertNull(options.getClipPlanes());
		// The box at x 0 spans -0.5 to 0.5 across plane x but sits at y 1.5 to 2.5, clear of plane
		// y, so only x is kept.
		clipping.clip(straddling, options);
		final Array<Plane> kept = options.getClipPlanes();
		assertEquals(1, kept.size());
		assertSame(x, kept.get(0));
		// culled by the second plane after straddling the first: no planes; culled objects are skipped
		clipping.clip(outside, new RenderOptions());
		assertTrue(outside.isCulled());
		// outside is already culled, so this call leaves options as they were.
		clipping.clip(outside, options);
		assertSame(kept, options.getClipPlanes());
		assertFalse(inside.isCulled() || straddling.isCulled());
		clipping.setClippingPlanes(null);
		// Once the planes are cleared, clip resets the options' planes to null.
		clipping.clip(straddling, options);
		assertNull(options.getClipPlanes());
	}

	private static final class Input implements IInput {
		final boolean[] buttons = new boolean[3];
		/**
		 * The pointer stays at (7, 8), so the position passed to lockPointer can be checked.
		 */
		final Point drag = new Point(), pointer = new Point(7, 8);
		Point locked;
		public int isButtonPressed(final int button) { return this.buttons[button] ? 1 : 0; }
		public int isKeyPressed(final int keyCode) { return 0; }
		public Point getPointer() { return this.pointer; }
		public Point getPointerDrag(final int button) { return this.drag; }
		public void lockPointer(final Point position) { this.locked = position; }
		/**
		 * Sets buttons 0 and 2 and the drag delta, which is returned for any button.
		 */
		Input press(final boolean b0, final boolean b2, final int dx, final int dy) {
			this.buttons[0] = b0;
			this.buttons[2] = b2;
			this.drag.set(dx, dy);
			return this;
		}
	}

	/** Where the camera sees a world point. */
	private static Vec3 seen(final VolumeManipulator manipulator, final float x, final float y, final float z) {
		// getLookAt fills the matrix with the camera's current view, which is then applied to the
		// world point.
		return manipulator.getLookAt(new Mat4x4()).multiply(new Vec3(), new Vec3(x, y, z));
	}

	@Test
	public void manipulatorZoomsStrafesAndOrbitsAroundTheVolume() {
		// On a 600 × 600 viewport a 30 pixel drag is 0.05 of the height, and a 90 pixel drag turns
		// 90 degrees in the orbit below.
		final VolumeManipulator manipulator = new VolumeManipulator(new Projection(false), new Viewport(0, 0, 600, 600));
		final Box box = new Box(new Vec3(-1, -1, -6), new Vec3(1, 1, -4));
		manipulator.setVolume(options -> box);
		manipulator.setMouseControlledInEdition(true);
		final Input input = new Input();
		// With no button pressed, processInput changes nothing.
		manipulator.processInput(null, input);
		assertFalse(manipulator.hasChanged());
		// zoom (button 2): 30 of 600 pixels moves by that part of the box diagonal
		manipulator.processInput(null, input.press(false, true, 0, 30));
		assertTrue(manipulator.hasChanged());
		// The box diagonal is 2√3 ≈ 3.464, and 0.05 of it is 0.1732, so the center moves from -5
		// to about -4.827.
		final float zoom = 0.05f * 2 * (float) Math.sqrt(3);
		assertEquals(-5 + zoom, seen(manipulator, 0, 0, -5).z, EPS);
		// strafe (buttons 0 and 2): a pixel is 1/600 of the view's width near the box depth
		manipulator.processInput(null, input.press(true, true, 10, 0));
		// With both buttons held the manipulator is editing and locks the pointer at its current
		// position (7, 8).
		assertTrue(manipulator.isEditing());
		assertEquals(7, input.locked.x);
		// At distance 5 - 0.1732 - 0.1 = 4.727 with a 45 degree view, the width is 2 × 4.727 ×
		// tan(22.5°) ≈ 3.916, so 10 pixels move the point by about -0.065 in x.
		final float width = 2 * (5 - zoom - 0.1f) * MathFunc.tan(MathFunc.toRadians(22.5f));
		assertEquals(-10 * width / 600, seen(manipulator, 0, 0, -5).x, EPS);
		// Releasing all buttons ends editing and unlocks the pointer by passing null.
		manipulator.processInput(null, input.press(false, false, 0, 0));
		assertFalse(manipulator.isEditing());
		assertNull(input.locked);
		// orbit (button 0): 90 pixels turn 90 degrees about Y around the box center, which stays put
		manipulator.reset();
		manipulator.processInput(null, input.press(true, false, 90, 0));
		// reset drops the earlier zoom and strafe; a point 1 to the right of the center (0, 0, -5)
		// ends up 1 behind it, at (0, 0, -6), while the center keeps its place.
		final Vec3 side = seen(manipulator, 1, 0, -5);
		assertArrayEquals(new float[] { 0, 0, -6 }, new float[] { side.x, side.y, side.z }, EPS);
		// a new volume becomes the pivot without moving the view, then the turn keeps its center
		final Box other = new Box(new Vec3(2, -1, -6), new Vec3(4, 1, -4));
		manipulator.setVolume(options -> other);
		final Vec3 before = seen(manipulator, 3, 0, -5);
		manipulator.processInput(null, input.press(true, false, 0, 90));
		// A vertical turn of 90 pixels around other's center (3, 0, -5) leaves that center where
		// the camera saw it before.
		assertEquals(0, seen(manipulator, 3, 0, -5).distance(before), EPS);
	}

	@Test
	public void modelVolumesHoldTheUsedVerticesOfVisibleMeshesAndChildren() {
		final Model model = new Model(new AssetManager()), child = new Model(model.assets);
		final VertexData vertices = new VertexData();
		// the fourth position is no face's and stays out
		vertices.positions = new Vec3Array(new float[] { 0, 0, 0, 1, 0, 0, 0, 2, 0, 9, 9, 9 });
		final Faces faces = new Faces(1);
		faces.set(0, new int[] { 0, 1, 2 });
		final Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));
		model.addMesh(0, mesh);
		child.addMesh(0, mesh);
		// The child is offset by 10 in x, so its triangle spans x 10 to 11 and the combined box
		// runs from (0, 0, 0) to (11, 2, 0).
		child.setTransform(new Transform().setPosition(new Vec3(10, 0, 0)));
		model.addChild(child);
		final int options = VolumeOptions.axisAligned(VolumeType.BOX);
		Box box = (Box) ModelVolumes.computeModelVolume(options, model, 0, true, true, false, false);
		assertArrayEquals(new float[] { 0, 0, 0, 11, 2, 0 }, new float[] { box.getMin().x, box.getMin().y, box.getMin().z, box.getMax().x, box.getMax().y, box.getMax().z }, EPS);
		child.setVisible(false);
		// With the child hidden and the sixth argument true, only the parent's triangle counts, so
		// max x drops to 1.
		box = (Box) ModelVolumes.computeModelVolume(options, model, 0, true, true, true, false);
		assertEquals(1, box.getMax().x, EPS);
		// skin: only the vertices that joint 1 moves
		final SkinVertices skin = new SkinVertices(4);
		// Only vertex 2 gets 1 in the third argument, matching joint 1 below, so the skin box
		// collapses to its point (0, 2, 0), with min and max both at zero distance from it.
		for (int i = 0; i < 4; i++) skin.set(i, 0, i == 2 ? 1 : 0, 1);
		box = (Box) ModelVolumes.computeSkinVolume(VolumeType.BOX, vertices.positions, skin, 1);
		assertEquals(0, box.getMin().distance(new Vec3(0, 2, 0)) + box.getMax().distance(new Vec3(0, 2, 0)), 0);
		// No vertex uses joint 5, so there is no volume.
		assertNull(ModelVolumes.computeSkinVolume(VolumeType.BOX, vertices.positions, skin, 5));
	}
}
