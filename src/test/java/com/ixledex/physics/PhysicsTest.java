package com.ixledex.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.util.CharacterControllerDynamic;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.physics.constraints.Point2PointConstraint;
import com.ixledex.util.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {

	private PhysicWorld world;

	@Before
	public void setUp() {
		assertTrue("native library bullet-jni64 not on java.library.path (stubs/bullet-jni)", PhysicWorld.isAvailable());
		this.world = new PhysicWorld();
	}

	@After
	public void tearDown() {
		if(this.world != null) this.world.destroy();
	}

	private RigidBody body(final CollisionShape shape, final float x, final float y, final float mass) {
		final RigidBody body = this.world.createRigidBody(shape, new Transform().setPosition(new Vec3(x, y, 0)), mass);
		this.world.addCollisionObject(body);
		return body;
	}

	private RigidBody floor() {
		return body(this.world.createPlaneCollisionShape(new Plane().set(0, 1, 0, 0)), 0, 0, 0);
	}

	private void run(final float seconds) {
		for(int ms = 0; ms < seconds * 1000; ms += 20) this.world.update(20);
	}

	private static float y(final RigidBody body) {
		return body.getTransform(new Transform()).getPosition(new Vec3()).y;
	}

	private float hitY(final float x) {
		final TestResult hit = this.world.closestRayTest(new Vec3(x, 20, 0), new Vec3(x, -20, 0));
		return hit.getHitPoint().y;
	}

	@Test
	public void bodyDroppedOnPlaneComesToRest() {
		floor();
		final RigidBody ball = body(this.world.createSphereCollisionShape(0.5f), 0, 5, 1);
		run(0.5f);
		assertTrue(y(ball) < 4);
		run(4);
		assertEquals(0.5f, y(ball), 0.02f);
		assertEquals(0, ball.getLinearVelocity(new Vec3()).magnitude(), 0.01f);
	}

	@Test
	public void rayTestsFindTheRightBodies() {
		final CollisionShape box = this.world.createBoxCollisionShape(new Vec3(2, 2, 2));
		final RigidBody left = body(box, -3, 0, 0);
		final RigidBody right = body(box, 3, 0, 0);
		final TestResult hit = this.world.closestRayTest(new Vec3(3, 10, 0), new Vec3(3, -10, 0));
		assertSame(right, hit.getHitCollisionObject());
		assertEquals(1, hit.getHitPoint().y, 1e-4f);
		assertEquals(1, hit.getHitNormal().y, 1e-4f);
		assertEquals(0.45f, hit.getHitFraction(), 1e-4f);
		assertNull(this.world.closestRayTest(new Vec3(0, 10, 0), new Vec3(0, -10, 0)));
		// A callback answering 1 hears every body along the ray, not only the nearest.
		final Array<CollisionObject> hits = new Array<>();
		this.world.rayTest(new Vec3(-10, 0, 0), new Vec3(10, 0, 0), result -> {
			hits.add(result.getHitCollisionObject());
			return 1;
		});
		assertEquals(2, hits.size());
		assertTrue(hits.contains(left) && hits.contains(right));
	}

	@Test
	public void shapeParameters() {
		final CollisionShape box = this.world.createBoxCollisionShape(new Vec3(2, 4, 6));
		body(box, 0, 0, 0);
		assertEquals(2, hitY(0), 1e-4f);
		assertFalse(box.setBoxShapeHalfExtents(new Vec3(1, 2, 3)));
		this.world.updateBoxCollisionShape(box, new Vec3(2, 2, 2));
		assertEquals(1, hitY(0), 1e-4f);
		// Capsule: radius 0.5, cylinder part 2, so its top is 1.5 above the centre.
		final CollisionShape capsule = this.world.createCapsuleCollisionShape(0.5f, 2);
		body(capsule, 5, 0, 0);
		assertEquals(1.5f, hitY(5), 1e-3f);
		this.world.updateCapsuleCollisionShape(capsule, 0.5f, 4);
		assertEquals(2.5f, hitY(5), 1e-3f);
		// The plane a*x + b*y + c*z + d = 0 with d = -1 lies at y = 1.
		body(this.world.createPlaneCollisionShape(new Plane().set(0, 1, 0, -1)), 0, 0, 0);
		assertEquals(1, hitY(20), 1e-4f);
		// The shape transform moves the shape away from the body origin.
		final CollisionShape offset = this.world.createSphereCollisionShape(1);
		offset.setTransform(new Transform().setPosition(new Vec3(0, 3, 0)));
		body(offset, -5, 0, 0);
		assertEquals(4, hitY(-5), 1e-3f);
	}

	@Test
	public void pointToPointConstraintHoldsABody() {
		final CollisionShape sphere = this.world.createSphereCollisionShape(0.25f);
		final RigidBody anchor = body(sphere, 0, 5, 0);
		final RigidBody weight = body(sphere, 0, 3, 1);
		final Point2PointConstraint joint = new Point2PointConstraint(anchor, weight, new Vec3(0, -1, 0), new Vec3(0, 1, 0));
		assertTrue(this.world.addConstraint(joint));
		assertEquals(1, weight.getNumConstraints());
		assertSame(joint, weight.getConstraints()[0]);
		// A linked body must not leave the world.
		assertThrows(IllegalStateException.class, () -> this.world.removeCollisionObject(weight));
		// Pushed aside, the weight swings below the anchor, its pivot kept on the anchor's pivot (0, 4, 0).
		weight.applyCentralImpulse(new Vec3(3, 0, 0));
		float minX = 0, maxX = 0;
		for(int i = 0; i < 20; i++) {
			run(0.1f);
			final Vec3 p = weight.getTransform(new Transform()).getPosition(new Vec3());
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			assertEquals(1, p.subtract(new Vec3(0, 4, 0)).magnitude(), 0.05f);
		}
		assertTrue(minX < -0.5f && maxX > 0.5f);
		assertTrue(this.world.removeConstraint(joint));
		assertEquals(0, anchor.getNumConstraints());
		run(0.5f);
		assertTrue(y(weight) < 2);
	}

	@Test
	public void characterWalksAndJumpsOnAFloor() {
		floor();
		final CharacterControllerDynamic character = new CharacterControllerDynamic(this.world, 1, 0.4f, 1);
		assertTrue(this.world.addController(character));
		run(1);
		assertTrue(character.isOnGround() && character.isOnStatic());
		final Transform t = new Transform();
		for(int i = 0; i < 50; i++) {
			// move's second argument is the speed along the unit direction.
			character.move(new Vec3(0, 0, 1), 2);
			run(0.02f);
		}
		final Vec3 p = character.getTransform(t).getPosition(new Vec3());
		assertTrue("walked " + p.z, p.z > 1);
		assertEquals(0, p.y, 0.05f);
		character.jump();
		run(0.1f);
		assertFalse(character.isOnGround());
		assertTrue(character.getTransform(t).getPosition(new Vec3()).y > 0.1f);
		run(1.5f);
		assertTrue(character.isOnGround());
		assertTrue(this.world.removeController(character));
		assertFalse(character.isOnGround());
	}

	/** A cube of side 1 about the origin, each side split into 4 by 4 squares wound outwards; edge vertices repeat per side. */
	private static AsyncModel cube() {
		final int n = 4;
		final float[] p = new float[6 * (n + 1) * (n + 1) * 3];
		final Faces faces = new Faces(6 * n * n * 2);
		final int[] f = faces.raw();
		int v = 0, t = 0;
		for(int side = 0; side < 6; side++) {
			// (axis, u, w) is cyclic, so a square (i, j), (i+1, j), (i+1, j+1) turns about +axis.
			final int axis = side % 3, u = (axis + 1) % 3, w = (axis + 2) % 3, base = v;
			for(int i = 0; i <= n; i++) for(int j = 0; j <= n; j++, v++) {
				p[v * 3 + axis] = side < 3 ? 0.5f : -0.5f;
				p[v * 3 + u] = (float) i / n - 0.5f;
				p[v * 3 + w] = (float) j / n - 0.5f;
			}
			final int turn = side < 3 ? 0 : 1;
			for(int i = 0; i < n; i++) for(int j = 0; j < n; j++) {
				final int a = base + i * (n + 1) + j, b = a + n + 1;
				for(final int[] tri : new int[][] {{a, b, b + 1}, {a, b + 1, a + 1}}) {
					f[t++] = tri[0];
					f[t++] = tri[1 + turn];
					f[t++] = tri[2 - turn];
				}
			}
		}
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(p);
		final Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));
		final Model model = new Model(new AssetManager());
		model.addMesh(0, mesh);
		return new AsyncModel(model);
	}

	/** The lowest corner and the size of the box around the vertices the soft body wrote into its model. */
	private static Vec3[] bounds(final SoftBody body) {
		final Vec3Array p = body.getModelInstance().getInternalModelIfLoaded().getMeshes(0).get(0).getGeometries().get(0).getVertices().positions;
		final Vec3 min = new Vec3(1e9f, 1e9f, 1e9f), max = new Vec3(-1e9f, -1e9f, -1e9f), q = new Vec3();
		for(int i = 0; i < p.length; i++) {
			p.get(i, q);
			min.set(Math.min(min.x, q.x), Math.min(min.y, q.y), Math.min(min.z, q.z));
			max.set(Math.max(max.x, q.x), Math.max(max.y, q.y), Math.max(max.z, q.z));
		}
		return new Vec3[] {min, max.subtract(min)};
	}

	@Test
	public void softBodyFromAModelFallsAndDeforms() {
		floor();
		final Array<SoftBody> loaded = new Array<>();
		final SoftBody loose = this.world.createSoftBody(cube(), new Transform().setPosition(new Vec3(-2, 2, 0)), loaded::add);
		final SoftBody kept = this.world.createSoftBody(cube(), new Transform().setPosition(new Vec3(2, 2, 0)), null);
		assertSame(loose, loaded.get(0));
		// Corners shared by the sides of the model become one node of mass 1: 6 * 4 * 4 + 2 nodes.
		assertEquals(98, loose.getTotalMass(), 1e-3f);
		assertEquals(1, loose.getVolume(), 1e-4f);
		loose.setTotalDensity(2);
		assertEquals(2, loose.getTotalMass(), 1e-4f);
		kept.setTotalMass(2, false);
		// Pose matching pulls the nodes back towards the shape they had at setPose.
		kept.setPoseMatching(0.5f);
		kept.setPose(false, false);
		this.world.addCollisionObject(loose);
		this.world.addCollisionObject(kept);
		// While falling the model is only moved; on the plane the loose cube flattens and spreads.
		run(0.3f);
		Vec3[] box = bounds(loose);
		// Its bottom, placed at 1.5 by the transform, has fallen about g t^2 / 2 = 0.45.
		assertEquals(1.05f, box[0].y, 0.1f);
		assertEquals(0, box[1].subtract(new Vec3(1, 1, 1)).magnitude(), 1e-4f);
		run(4);
		box = bounds(loose);
		// The lowest nodes rest on the plane, kept off it by Bullet's soft body collision margin of 0.25.
		assertEquals(0.25f, box[0].y, 0.05f);
		assertTrue(box[1].y < 0.5f && box[1].x > 1.1f);
		box = bounds(kept);
		assertEquals(1, box[1].y, 0.05f);
		assertTrue(box[0].y < 0.4f);
	}

}
