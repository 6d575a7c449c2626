package com.ixledex.model.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class FbxLwoTest {

	private interface Body { void run() throws IOException; }

	private final ByteBuffer b = ByteBuffer.allocate(4096);

	private static byte[] ascii(final String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private Model read(final String name, final Stream animation) throws IOException {
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new ByteArrayInputStream(Arrays.copyOf(this.b.array(), this.b.position())), name);
		settings.animationStream = animation;
		settings.lighting = LightingMode.None;
		return IxleDex.get().read(new AssetManager(), settings);
	}

	/** Checks vertices and triangles of all geometries, the material, the skeleton and the end key of a joint. */
	private static void check(final Model model, final int vertices, final int triangles, final String material, final String joint, final Vec3 end) {
		final int[] counts = new int[2];
		ReadersTest.count(model.getMeshes(), counts);
		assertEquals(vertices, counts[0]);
		assertEquals(triangles, counts[1]);
		assertEquals(material, model.getMaterial(0).getName());
		assertEquals(2, model.skeleton.getBindPose().joints.length);
		assertEquals(1f, model.getAnimation(1).end, 0f);
		final Joint keyed = model.skeleton.getMotion(model.getAnimation(1)).getJoint(joint);
		final Transform last = keyed.keys.getValueAt(keyed.keys.size() - 1);
		assertEquals(0f, last.getPosition(new Vec3()).distance(end), 1e-5f);
	}

	/** Binary FBX 7.4 node: end offset, property count and bytes, name, properties, then children closed by a null record. */
	private void node(final String name, final Body children, final Object... props) throws IOException {
		final int start = this.b.position();
		this.b.putInt(0).putInt(props.length).putInt(0).put((byte) name.length()).put(ascii(name));
		final int propStart = this.b.position();
		for (final Object p : props) {
			switch (p) {
				case Integer i -> this.b.put((byte) 'I').putInt(i);
				case Long l -> this.b.put((byte) 'L').putLong(l);
				case Double d -> this.b.put((byte) 'D').putDouble(d);
				case String s -> this.b.put((byte) 'S').putInt(s.length()).put(ascii(s));
				default -> { // arrays, deflated (encoding 1)
					final ByteBuffer raw = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
					final int n = p instanceof double[] d ? raw.asDoubleBuffer().put(d).position()
						: p instanceof long[] l ? raw.asLongBuffer().put(l).position() : raw.asIntBuffer().put((int[]) p).position();
					final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
						out.write(raw.array(), 0, n * (p instanceof int[] ? 4 : 8));
					}
					this.b.put((byte) (p instanceof double[] ? 'd' : p instanceof long[] ? 'l' : 'i')).putInt(n).putInt(1).putInt(zipped.size()).put(zipped.toByteArray());
				}
			}
		}
		this.b.putInt(start + 8, this.b.position() - propStart);
		if (children != null) {
			children.run();
			this.b.put(new byte[13]);
		}
		this.b.putInt(start, this.b.position());
	}

	@Test
	public void binaryFbxMeshMaterialSkeletonAndAnimation() throws IOException {
		this.b.order(ByteOrder.LITTLE_ENDIAN).put(ascii("Kaydara FBX Binary  \0\u001a\0")).putInt(7400);
		node("Objects", () -> {
			node("Geometry", () -> {
				node("Vertices", null, (Object) new double[] { -1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1, 0, 2, 0 });
				// a negative index closes a polygon: the base quad, then four sides
				node("PolygonVertexIndex", null, (Object) new int[] { 0, 1, 2, -4, 0, 1, -5, 1, 2, -5, 2, 3, -5, 3, 0, -5 });
				node("LayerElementMaterial", () -> node("Materials", null, (Object) new int[] { 0 }), 0);
			}, 100L, "Pyramid\0\u0001Geometry", "Mesh");
			node("Model", null, 200L, "Pyramid\0\u0001Model", "Mesh");
			node("Material", () -> node("P", null, "DiffuseColor", "Color", "", "A", 1.0, 0.5, 0.25), 300L, "Red\0\u0001Material", "");
			for (final String bone : new String[] { "Root", "Tip" }) {
				node("NodeAttribute", () -> node("TypeFlags", null, "Skeleton"), (long) bone.length(), bone + "\0\u0001NodeAttribute", "LimbNode");
				node("Model", () -> node("P", null, "Lcl Translation", "", "", "A", 0.0, 1.0, 0.0), 10L + bone.length(), bone + "\0\u0001Model", "LimbNode");
			}
			node("AnimationStack", null, 30L, "Take1\0\u0001AnimStack", "");
			node("AnimationLayer", null, 31L, "Base\0\u0001AnimLayer", "");
			node("AnimationCurveNode", null, 32L, "T\0\u0001AnimCurveNode", "");
			node("AnimationCurve", () -> {
				node("KeyTime", null, (Object) new long[] { 0L, 1000000000L });
				node("KeyValueFloat", null, (Object) new double[] { 0, 3 });
			}, 33L, "\0\u0001AnimCurve", "");
		});
		node("Connections", () -> {
			for (final long[] c : new long[][] { { 100, 200 }, { 300, 200 }, { 200, 0 }, { 4, 14 }, { 3, 13 }, { 13, 14 }, { 14, 0 }, { 31, 30 }, { 32, 31 } }) {
				node("C", null, "OO", c[0], c[1]);
			}
			node("C", null, "OP", 32L, 13L, "Lcl Translation");
			node("C", null, "OP", 33L, 32L, "d|X");
		});
		this.b.put(new byte[13]);
		final Model model = read("pyramid.FBX", null);
		check(model, 5, 6, "Red", "Tip", new Vec3(3, 1, 0));
		assertEquals(0.5f, model.getMaterial(0).getSurfaceDefault().diffuse.g, 0f);
	}

	/** IFF chunk: id, big-endian length, data. */
	private void chunk(final String id, final Body data) throws IOException {
		this.b.put(ascii(id)).putInt(0);
		final int start = this.b.position();
		data.run();
		this.b.putInt(start - 4, this.b.position() - start);
	}

	private void shorts(final String type, final int... values) {
		this.b.put(ascii(type));
		for (final int value : values) {
			this.b.putShort((short) value);
		}
	}

	@Test
	public void lwoWithBonesAnimatedByLwsScene() throws IOException {
		chunk("FORM", () -> {
			this.b.put(ascii("LWO2"));
			chunk("TAGS", () -> this.b.put(ascii("Default\0Bone\0\0")));
			chunk("PNTS", () -> this.b.position(this.b.position() + 4 * this.b.asFloatBuffer().put(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 2, 0, 0 }).position()));
			// weight map "W" of the bone: all five points fully
			chunk("VMAP", () -> {
				this.b.put(ascii("WGHT")).putShort((short) 1).put(ascii("W\0"));
				for (int i = 0; i < 5; i++) {
					this.b.putShort((short) i).putFloat(1);
				}
			});
			// polygons: vertex count, then point indices; tags: polygon index, then tag index
			chunk("POLS", () -> shorts("FACE", 4, 0, 1, 2, 3, 3, 1, 4, 2));
			chunk("PTAG", () -> shorts("SURF", 0, 0, 1, 0));
			chunk("POLS", () -> shorts("BONE", 2, 0, 3));
			chunk("PTAG", () -> shorts("BONE", 0, 1));
			chunk("SURF", () -> this.b.put(ascii("Default\0\0\0")));
		});
		final String channel = "Channel %d\n{ Envelope\n  %d\n%s}\n";
		final String lws = "LWSC\n3\n\nLoadObjectLayer 1 plane.lwo\nObjectMotion\nNumChannels 1\n" + String.format(channel, 0, 1, "Key 0 0 0 0 0 0 0 0 0\n")
			+ "AddBone\nBoneName Bone\nBoneRestLength 1\nBoneWeightMapName W\nBoneMotion\nNumChannels 1\n"
			+ String.format(channel, 0, 2, "Key 0 0 0 0 0 0 0 0 0\nKey 2 1 0 0 0 0 0 0 0\n");
		// bone polygons add no faces; the bone's weight map skins every point
		final Model model = read("plane.lwo", new Stream(new ByteArrayInputStream(ascii(lws)), "plane.lws"));
		check(model, 5, 3, "Default", "0", new Vec3(2, 0, 0));
		assertEquals(5, model.getMeshes().get(0).getGeometries().get(0).getVertices().skin.skinVertices.length);
	}

	@Test
	public void lwsObjectWithoutMotionBlockIsRead() throws IOException {
		chunk("FORM", () -> {
			this.b.put(ascii("LWO2"));
			chunk("TAGS", () -> this.b.put(ascii("Default\0")));
			chunk("PNTS", () -> this.b.position(this.b.position() + 4 * this.b.asFloatBuffer().put(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0 }).position()));
			chunk("POLS", () -> shorts("FACE", 3, 0, 1, 2));
			chunk("PTAG", () -> shorts("SURF", 0, 0));
			chunk("SURF", () -> this.b.put(ascii("Default\0\0\0")));
		});
		// the null object and the object layer carry no ObjectMotion block
		final Model model = read("tri.lwo", new Stream(new ByteArrayInputStream(ascii("LWSC\n3\n\nAddNullObject Null\nLoadObjectLayer 1 tri.lwo\n")), "tri.lws"));
		assertEquals(1, model.getMeshes().get(0).getGeometries().get(0).getFaceData().getNumFaces());
	}

	@Test
	public void wrongFormatsAreRefused() {
		for (final String[] file : new String[][] { { "ascii.fbx", "; FBX 7.4.0 project file\nObjects:  {\n}\n" }, { "image.lwo", "FORM\0\0\0\4ILBM" } }) {
			this.b.clear();
			this.b.put(ascii(file[1]));
			try {
				read(file[0], null);
				fail(file[0] + " was read");
			} catch (final IOException expected) {
				// refused
			}
		}
	}
}
