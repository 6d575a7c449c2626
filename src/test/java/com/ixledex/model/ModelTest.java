/*
 * Builds a small skinned model in code and runs it through serialization, key-frame sampling,
 * skin-weight packing, playback, retargeting, skeleton filtering and the static-mesh optimizer.
 * The helpers key, clip and chain build transforms, one-second clips and two-joint chains.
 * skinnedModel wires them in a fixed order: geometry and mesh, a material whose diffuse map is
 * registered with the model's asset manager, the skeleton with its bind-pose matrices, and then
 * the "bend" animation. Each test compares results against values traced from that rotation by
 * hand.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Optimizer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.*;

public class ModelTest {
	/**
	 * Position (x,y,0) with a rotation of zAngle radians about +Z.
	 */
	private static Transform key(final float x, final float y, final float zAngle) {
		return new Transform().setPosition(new Vec3(x, y, 0)).setRotation(new Quat().setAxisAngle(new Vec3(0, 0, 1), zAngle));
	}
	
	private static Animation clip(final String name) {
		final Animation a = new Animation();
		a.name = name;
		// Every clip spans time 0 to 1.
		a.end = 1;
		return a;
	}
	
	/** Two joints along +Y (child length len); the root turns by angle about Z at time 1. */
	private static JointMotion chain(final String name, final String root, final String child, final float len, final float angle) {
		final Joint a = new Joint(root), b = new Joint(child);
		// Parent index 0 makes the first joint the parent.
		b.setParent(0);
		// A zero angle gives one key at time 0; otherwise two keys, with the root turned by angle
		// at time 1 and the child offset len along Y in both.
		for (int t = 0; t <= (angle != 0 ? 1 : 0); t++) {
			a.keys.insert(t, key(0, 0, t * angle));
			b.keys.insert(t, key(0, len, 0));
		}
		return new JointMotion(name, new Joint[] {a, b});
	}
	
	/** A skinned triangle with a material, a bind pose and a "bend" animation. */
	private static Model skinnedModel() {
		final Model model = new Model(new AssetManager());
		model.name = "m";
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(new float[] {0, 0, 0, 1, 0, 0, 0, 2, 0});
		v.skin = new SkinData(3);
		for (int i = 0; i < 3; i++)
			v.skin.skinVertices.set(i, 0, i == 2 ? 1 : 0, 1f);
		final Faces faces = new Faces(1);
		faces.set(0, new int[] {0, 1, 2});
		final Mesh mesh = new Mesh();
		// Material key 0 refers to the material added below.
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), 0));
		model.addMesh(0, mesh);
		final MaterialStandard material = new MaterialStandard("skin");
		final Map map = new Map(Map.MapType.Diffuse);
		map.setTexture(model.assets, "skin.png");
		material.getSurfaceDefault().getMapList().put(map);
		model.addMaterial(material);
		// The unrotated chain is the bind pose; its inverse matrices are compared after the round
		// trip.
		model.skeleton = new Skeleton(chain("bind-pose", "root", "tip", 2, 0));
		model.skeleton.makeBindPoseMatrices();
		// bend turns the root by 90° about Z at time 1.
		model.addAnimation(clip("bend"), chain("bend", "root", "tip", 2, (float) Math.PI / 2));
		return model;
	}
	
	@Test
	public void writtenModelReadsBackEqual() throws Exception {
		final Model model = skinnedModel();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Written and read with the same byte order.
		final ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN);
		model.write(out);
		out.close();
		final ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, true);
		in.open();
		// Read into a model sharing the same asset manager, so the texture name resolves against
		// the same assets.
		final Model back = Model.read(in, new Model(model.assets));
		assertEquals("m", back.name);
		final GeometryData g = back.getMeshes().get(0).getGeometries().get(0);
		assertArrayEquals(new int[] {0, 1, 2}, g.getFaceData().faces.raw());
		assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, 2, 0}, g.getVertices().positions.raw(), 0f);
		assertEquals(1, g.getVertices().skin.skinVertices.getMatrixID(2, 0));
		assertEquals(0, g.getMaterialKey());
		// Equal material: name, colours and map texture names
		assertEquals(model.getMaterial(0), back.getMaterial(0));
		final JointMotion motion = back.skeleton.getMotion(back.getAnimation("bend"));
		assertEquals(0, motion.joints[1].parentIndex);
		// Key 1 is the rotated root at time 1.
		assertEquals(model.skeleton.getMotion("bend").joints[0].keys.getValueAt(1), motion.joints[0].keys.getValueAt(1));
		assertEquals(model.skeleton.bindPoseInvMatrices[1], back.skeleton.bindPoseInvMatrices[1]);
	}
	
	@Test
	public void keyFramesInterpolateBetweenSortedKeysAndClampOutside() {
		final KeyFrame<Transform> keys = new KeyFrameTransform();
		// Keys are inserted out of order; the sampling below shows they are kept sorted by time.
		keys.insert(2, key(10, 0, 0));
		keys.insert(0, key(0, 0, 0));
		keys.insert(1, key(5, 0, 0));
		// Same time as the previous key; t 0.5 sampling to 3 (half of 6) shows the value 6
		// replaced 5.
		keys.insert(1, key(6, 0, 0));
		final Vec3 p = new Vec3();
		assertEquals(3f, keys.getValue(0.5f).getPosition(p).x, 1e-5f);
		// Halfway between 6 and 10.
		assertEquals(8f, keys.getValue(1.5f).getPosition(p).x, 1e-5f);
		// Times before the first key or after the last clamp to the end keys.
		assertEquals(0f, keys.getValue(-1f).getPosition(p).x, 0f);
		assertEquals(10f, keys.getValue(5f).getPosition(p).x, 0f);
		final KeyRange<Transform> range = new KeyRange<>();
		// 1.25 lies between keys 1 and 2, so the next ID is 2 and t = (1.25 − 1) / (2 − 1) = 0.25.
		assertTrue(keys.getKeyRange(range, 1.25f));
		assertEquals(2, range.getNextID());
		assertEquals(0.25f, range.getT(), 1e-6f);
		// A repeated call with the same time returns false.
		assertFalse(keys.getKeyRange(range, 1.25f));
		// A key between two equal neighbours goes; a changing one stays
		keys.setValueAt(1, key(10, 0, 0));
		// Values are now 0, 10, 10; the middle key sits between different neighbours, so nothing
		// is removed.
		assertEquals(0, keys.compress((a, b) -> a.equals(b)));
		keys.setValueAt(0, key(10, 0, 0));
		// With all three at 10, the call reports 2.
		assertEquals(2, keys.compress((a, b) -> a.equals(b)));
	}
	
	@Test
	public void skinWeightsAreWeldedToTheFourHeaviestAndNormalized() {
		final SkinVertex v = new SkinVertex(6);
		// ID 3 appears twice and its weights add to 0.4; the four heaviest are 3 (0.4), 1 (0.2), 2
		// (0.1) and 4 (0.05), summing to 0.75, and ID 5's zero weight drops out.
		v.ids = new int[] {3, 1, 3, 2, 4, 5};
		v.weights = new float[] {0.1f, 0.2f, 0.3f, 0.1f, 0.05f, 0f};
		final SkinVertices packed = new SkinVertices(1);
		packed.set(0, v);
		assertEquals(4, packed.getNumWeights(0));
		assertEquals(3, packed.getMatrixID(0, 0));
		// Weights are stored as bytes, hence the 1/255 tolerance around 0.4/0.75.
		assertEquals(0.4f / 0.75f, packed.getWeight(0, 0), 1f / 255);
		// The four byte weights add to exactly 255 after rounding.
		assertEquals(255, (packed.weights[0] & 0xFF) + (packed.weights[1] & 0xFF) + (packed.weights[2] & 0xFF) + (packed.weights[3] & 0xFF));
	}
	
	@Test
	public void playedAnimationMovesTheJointMatricesAndLoops() {
		final Model model = skinnedModel();
		final Animation bend = model.getAnimation("bend");
		bend.loop = 0;
		model.getAnimationContext().setAnimation(bend);
		// update takes milliseconds; at time 0 the pose equals the bind pose, so the tip's skin
		// matrix has no translation.
		model.update(0);
		final Vec3 tip = new Vec3();
		model.skinMatrices[1].getTranslationWorld(tip);
		assertEquals(0f, tip.magnitude(), 1e-5f);
		model.update(1000);
		// 1000 ms reaches time 1, the end of the clip.
		assertEquals(1f, model.getAnimationContext().getAnimGraph().getKeyFrameNode().getTime(), 1e-6f);
		model.skeletonAbsoluteMatrices[1].getTranslationWorld(tip);
		// The root turned 90° about Z rotates the tip's (0,2,0) offset to (−2,0,0).
		assertEquals(-2f, tip.x, 1e-4f);
		assertEquals(0f, tip.y, 1e-4f);
		model.update(500);
		// A further 500 ms takes the time to 1.5, which wraps to 0.5.
		assertEquals(0.5f, model.getAnimationContext().getAnimGraph().getKeyFrameNode().getTime(), 1e-5f);
		// An md3 part updated on its own, with no parent, takes its keys from its own animation
		final Model part = skinnedModel();
		part.md3 = true;
		final KeyFrame<Transform> keys = new KeyFrame<>();
		keys.insert(0, key(3, 0, 0));
		// A single key at x = 3 for the part's own transforms.
		part.setTransforms(keys);
		part.update(0);
		assertEquals(3f, part.getMatrix().getTranslationWorld(tip).x, 1e-6f);
	}
	
	@Test
	public void motionIsRetargetedOntoAnotherSkeleton() {
		final Model target = skinnedModel();
		// The source chain has bone length 1 and different joint names.
		final JointMotion walk = chain("walk", "Hips", "Spine", 1, (float) Math.PI / 2);
		final HashMap<String, String> bones = new HashMap<>();
		// Keys are target joint names and values are source joint names.
		bones.put("root", "Hips");
		bones.put("tip", "Spine");
		// The result is added to the target model under the given name.
		final Motion result = target.skeleton.retarget(target, new Motion(clip("walk"), walk), walk, bones, new HashSet<>(), false, false, false, "walk-retargeted");
		assertSame(result.animation, target.getAnimation("walk-retargeted"));
		final Transform[] pose = {new Transform(), new Transform()};
		result.jointMotion.getAbsoluteKeys(pose, 0);
		// At time 0 the tip sits at the target's length 2, not the source's 1.
		assertEquals(2f, pose[1].getPosition(new Vec3()).y, 1e-4f);
		// The target keeps its bone length and follows the source bone's direction
		result.jointMotion.getAbsoluteKeys(pose, 1);
		final Vec3 tip = pose[1].getPosition(new Vec3());
		// At time 1 the root's 90° turn points the length-2 bone along −X.
		assertEquals(-2f, tip.x, 1e-3f);
		assertEquals(0f, tip.y, 1e-3f);
	}
	
	@Test
	public void skeletonWithoutInverseBindMatricesIsFiltered() {
		final Model model = skinnedModel();
		// A fresh skeleton whose bind-pose matrices were never computed.
		model.skeleton = new Skeleton(chain("bind-pose", "root", "tip", 2, 0));
		// Keeping both joints still leaves one inverse bind matrix per joint.
		model.skeleton.filter(model, new boolean[] {true, true});
		assertEquals(2, model.skeleton.bindPoseInvMatrices.length);
	}
	
	@Test
	public void staticMeshPassBakesVertexDataSharedBySiblingModelsOnce() {
		final Model root = new Model(new AssetManager());
		root.addMaterial(new MaterialStandard("m"));
		final VertexData shared = new VertexData();
		// One VertexData object is shared by both children's geometries.
		shared.positions = new Vec3Array(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0});
		for (int i = 0; i < 2; i++) {
			final Faces faces = new Faces(1);
			faces.set(0, new int[] {0, 1, 2});
			final Mesh mesh = new Mesh();
			mesh.addGeometry(new GeometryData(new FaceData(faces, shared), 0));
			// Each mesh is moved +5 along X.
			mesh.setTransform(new Transform().setPosition(new Vec3(5, 0, 0)));
			final Model child = new Model(root.assets);
			child.addMesh(0, mesh);
			root.addChild(child);
		}
		root.initialize();
		final Optimizer optimizer = new Optimizer();
		// Bakes each mesh transform into its vertex positions.
		optimizer.setTransformMesh(true);
		optimizer.optimize(root);
		// Shared data is moved once: vertex 0's x is 5 for both children, not 10.
		for (final Model child : root.getChilds())
			assertEquals(5f, child.getMeshes().get(0).getGeometries().get(0).getVertices().positions.raw()[0], 0f);
	}
}
