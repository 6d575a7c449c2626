/*
 * Reads two small BVH skeletons and retargets one's motion onto the other, then splits a flat grid
 * mesh with ModelSplitter. bvh() writes a fixed Hips, Spine and Leg hierarchy with two frames of
 * 12 channel values, 6 for Hips and 3 for each child, frame 0 all zero and frame 1 as given. It
 * reads the text through IxleDex under the file name name plus ".bvh"; grid() builds its mesh by
 * hand.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.visibility.Box;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RetargetAndSplitTest {
	private static Model bvh(final String name, final String spineOffset, final String frame1) throws IOException {
		final String text = "HIERARCHY\nROOT Hips\n{\n OFFSET 0 0 0\n CHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
			+ " JOINT Spine\n {\n  OFFSET " + spineOffset + "\n  CHANNELS 3 Zrotation Xrotation Yrotation\n  End Site\n  {\n   OFFSET 0 5 0\n  }\n }\n"
			+ " JOINT Leg\n {\n  OFFSET 5 -10 0\n  CHANNELS 3 Zrotation Xrotation Yrotation\n  End Site\n  {\n   OFFSET 0 -5 0\n  }\n }\n}\n"
			+ "MOTION\nFrames: 2\nFrame Time: 1\n0 0 0 0 0 0 0 0 0 0 0 0\n" + frame1 + "\n";
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), name + ".bvh");
		return IxleDex.get().read(new AssetManager(), settings);
	}

	@Test
	public void aJointWithTwoMappedChildrenRetargetsItsRotation() throws IOException {
		final Model target = bvh("target", "0 10 0", "0 0 0 0 0 0 0 0 0 0 0 0");
		// The -90 is the fourth value, the Hips Zrotation after its three positions; every other
		// channel stays zero.
		final Model source = bvh("walk", "0 10 0", "0 0 0 -90 0 0 0 0 0 0 0 0");
		final Map<String, String> names = new HashMap<>();
		for (final String joint : new String[] { "Hips", "Spine", "Leg" })
			names.put(joint, joint);
		// The last animation read is extracted as the source motion, and names maps every joint to
		// itself.
		final Motion walk = Utils.extractMotion(source, source.getAnimation(source.getNumAnimations() - 1));
		final Motion result = target.skeleton.retarget(target, walk, null, names, null, false, false, false, "walked");
		final JointMotion motion = result.jointMotion;
		final Transform[] pose = new Transform[motion.joints.length];
		for (int i = 0; i < pose.length; i++)
			pose[i] = new Transform();
		// With a frame time of 1, time 1f is the second frame; pose holds absolute transforms in
		// the order of motion.joints.
		motion.getAbsoluteKeys(pose, 1f);
		final Vec3 spine = pose[motion.indexOf(motion.getJoint("Spine"))].getPosition(new Vec3());
		// the source turns its hips a quarter turn: the spine goes from (0,10,0) to (10,0,0)
		assertEquals(10f, spine.x, 1e-4f);
		assertEquals(0f, spine.y, 1e-4f);
	}

	/** A 20 x 20 grid of 800 faces on the XZ plane, as one mesh. */
	private static Model grid() {
		// Vertex i of the 21 × 21 grid sits at x = i % 21, z = i / 21 and y 0, 441 vertices in
		// all.
		final int n = 20;
		final float[] positions = new float[(n + 1) * (n + 1) * 3];
		for (int i = 0; i < positions.length / 3; i++) {
			positions[i * 3] = i % (n + 1);
			positions[i * 3 + 2] = i / (n + 1);
		}
		final Faces faces = new Faces(2 * n * n);
		for (int q = 0; q < n * n; q++) {
			// a is the first corner of quad q: for q = 21, row 1 and column 1, a = 1 × 21 + 1 =
			// 22, giving triangles (22, 23, 43) and (22, 43, 42).
			final int a = q / n * (n + 1) + q % n;
			faces.set(2 * q, new int[] { a, a + 1, a + n + 2 });
			faces.set(2 * q + 1, new int[] { a, a + n + 2, a + n + 1 });
		}
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(positions);
		final Model model = new Model(new AssetManager());
		final Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), 0));
		model.addMesh(0, mesh);
		return model;
	}

	@Test
	public void aGridSplitsIntoMeshesUnlessTheDepthIsZero() {
		// bounds spans the grid's 20 × 20 extent with y from −1 to 1; only the second
		// ModelSplitter argument, 2 here and 0 below, differs between the two runs.
		final Box bounds = new Box(new Vec3(0, -1, 0), new Vec3(20, 1, 20));
		final Model split = grid();
		new ModelSplitter(split, 2, 100, 0f).split(split, bounds, 0);
		assertEquals(4, split.getMeshes().size());
		for (final Mesh quarter : split.getMeshes()) { // a quarter's 200 faces and some across its edges
			final int faces = quarter.getChilds().get(0).getNumFaces();
			assertTrue(faces + " faces", faces >= 200 && faces < 300);
		}
		final Model whole = grid();
		new ModelSplitter(whole, 0, 100, 0f).split(whole, bounds, 0);
		assertEquals(1, whole.getMeshes().size());
		assertEquals(800, whole.getMeshes().get(0).getNumFaces());
	}
}
