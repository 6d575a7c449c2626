/*
 * Loads one tiny file of each of OBJ, COLLADA, X3D, 3DS, MS3D, MD5 and MDL7 through the shared
 * IxleDex registry and checks vertex and triangle totals over all meshes and their children, the
 * first material's name, and format details such as node animation, skin joints, texture maps and
 * weighted positions. Binary inputs are built with bin, which nests Object[] values; with chunk,
 * which prefixes 3DS headers; and with text for fixed-width names. COLLADA documents are assembled
 * from the dae, source and instance string builders. The last test checks that broken input of
 * each binary and XML format is refused with an IOException.
 */
package com.ixledex.model.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loads a tiny file of each format through IxleDex, as the program does. */
public class ReadersTest {

	/**
	 * Used only by the OBJ test, so that mtllib resolves quad.mtl next to quad.obj.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Four corners (0,0,0), (1,0,0), (1,1,0), (0,1,0), shared by the COLLADA, X3D and 3DS tests.
	 */
	private static final String QUAD = "0 0 0 1 0 0 1 1 0 0 1 0";

	/**
	 * Lighting None keeps normal generation out of these reads.
	 */
	private static Model read(final Stream stream) throws IOException {
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = stream;
		settings.lighting = LightingMode.None;
		return IxleDex.get().read(new AssetManager(), settings);
	}

	private static Model read(final String name, final byte[] data) throws IOException {
		return read(new Stream(new ByteArrayInputStream(data), name));
	}

	/** Checks the vertices and triangles of all geometries and the first material's name. */
	private static void check(final Model model, final int vertices, final int triangles, final String material) {
		final int[] counts = new int[2];
		count(model.getMeshes(), counts);
		assertEquals(vertices, counts[0]);
		assertEquals(triangles, counts[1]);
		assertEquals(material, model.getMaterial(0).getName());
	}

	/**
	 * Recurses into child meshes depth-first and adds to the caller's array, so the totals cover
	 * the whole tree. It is package-visible for other tests in this package.
	 */
	static void count(final Iterable<Mesh> meshes, final int[] counts) {
		for (final Mesh mesh : meshes) {
			for (final GeometryData geometry : mesh.getGeometries()) {
				counts[0] += geometry.getVertices().positions.length;
				counts[1] += geometry.getFaceData().getNumFaces();
			}
			count(mesh.getChilds(), counts);
		}
	}

	/** Little-endian bytes: Short, Integer, Float, Byte, String (0-terminated), byte[] and Object[] (nested) values. */
	private static byte[] bin(final Object... values) {
		// Fixed 4096-byte buffer: a larger payload throws BufferOverflowException. A nested
		// Object[] gets its own buffer, and its bytes are copied in.
		final ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		for (final Object v : values) {
			switch (v) {
				case Short s -> b.putShort(s);
				case Integer i -> b.putInt(i);
				case Float f -> b.putFloat(f);
				case Byte x -> b.put(x);
				// Appends a zero byte, so "Red" takes 4 bytes. Fixed-width names use text()
				// instead.
				case String s -> b.put(s.getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
				case byte[] a -> b.put(a);
				case Object[] a -> b.put(bin(a));
				default -> throw new IllegalArgumentException();
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	private static byte[] shorts(final int... values) {
		final Object[] boxed = new Object[values.length];
		// Boxing as Short makes bin write 2 bytes each; an Integer would take 4.
		Arrays.setAll(boxed, i -> (short) values[i]);
		return bin(boxed);
	}

	/** A fixed-size, zero-padded text field. */
	private static byte[] text(final String s, final int size) {
		// Pads with zeros or cuts to exactly size bytes.
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), size);
	}

	/** A 3DS chunk: tag, size including the 6 header bytes, content. */
	private static byte[] chunk(final int tag, final Object... content) {
		// The body is built first so its length is known. chunk(0xA000, "Red") has a 4-byte body,
		// so its size field is 10.
		final byte[] body = bin(content);
		return bin((short) tag, body.length + 6, body);
	}

	private static Object[] floats(final String values) {
		// Returns boxed Floats in an Object[], which bin writes as nested 4-byte floats.
		return Arrays.stream(values.split(" ")).map(Float::valueOf).toArray();
	}

	@Test
	public void objWithMtlLibrary() throws IOException {
		final File dir = this.folder.getRoot();
		Files.writeString(new File(dir, "quad.mtl").toPath(), "newmtl Red\nKd 1 0 0\n");
		Files.writeString(new File(dir, "quad.obj").toPath(), "mtllib quad.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nusemtl Red\nf 1 2 3 4\n");
		// Read by path so the relative mtllib name can be opened.
		final Model model = read(new Stream(new File(dir, "quad.obj").getPath()));
		check(model, 4, 2, "Red");
		assertEquals(1f, model.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);
	}

	/** A COLLADA document with a red material and a quad geometry (one polylist) besides the given libraries. */
	private static byte[] dae(final String libraries) {
		// The polylist names material symbol "mat". Only instance() binds that symbol to the Red
		// material, so a geometry with no instance has no binding.
		return ("<?xml version=\"1.0\"?><COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">"
			+ "<library_effects><effect id=\"red-fx\"><profile_COMMON><technique sid=\"c\"><phong><diffuse><color>1 0 0 1</color></diffuse></phong></technique></profile_COMMON></effect></library_effects>"
			+ "<library_materials><material id=\"red\" name=\"Red\"><instance_effect url=\"#red-fx\"/></material></library_materials>"
			+ "<library_geometries><geometry id=\"quad\" name=\"Quad\"><mesh>" + source("pos", QUAD, 3)
			+ "<vertices id=\"verts\"><input semantic=\"POSITION\" source=\"#pos\"/></vertices>"
			+ "<polylist material=\"mat\" count=\"1\"><input semantic=\"VERTEX\" source=\"#verts\" offset=\"0\"/><vcount>4</vcount><p>0 1 2 3</p></polylist>"
			+ "</mesh></geometry></library_geometries>" + libraries + "</COLLADA>").getBytes(StandardCharsets.UTF_8);
	}

	private static String source(final String id, final String values, final int stride) {
		// Number-only values become a float_array and anything else a Name_array, e.g. "Root Tip".
		// The accessor count is values / stride, so 32 matrix values with stride 16 give 2.
		final String array = values.matches("[-0-9. ]*") ? "float_array" : "Name_array";
		final int count = values.split(" ").length;
		return "<source id=\"" + id + "\"><" + array + " id=\"" + id + "-a\" count=\"" + count + "\">" + values + "</" + array + ">"
			+ "<technique_common><accessor source=\"#" + id + "-a\" count=\"" + count / stride + "\" stride=\"" + stride + "\"><param type=\"float\"/></accessor></technique_common></source>";
	}

	private static String instance(final String kind, final String url) {
		return "<instance_" + kind + " url=\"" + url + "\"><bind_material><technique_common><instance_material symbol=\"mat\" target=\"#red\"/>"
			+ "</technique_common></bind_material></instance_" + kind + ">";
	}

	@Test
	public void colladaPolylistMaterialAndNodeAnimation() throws IOException {
		// Times 0 and 1 map to outputs 1 and 3 on the Z of the node's translate, whose value
		// starts at 0 0 1.
		final Model model = read("quad.dae", dae("<library_animations><animation id=\"a\">" + source("a-in", "0 1", 1) + source("a-out", "1 3", 1)
			+ "<sampler id=\"a-s\"><input semantic=\"INPUT\" source=\"#a-in\"/><input semantic=\"OUTPUT\" source=\"#a-out\"/></sampler>"
			+ "<channel source=\"#a-s\" target=\"n/location.Z\"/></animation></library_animations>"
			+ "<library_visual_scenes><visual_scene id=\"s\"><node id=\"n\" name=\"Node\"><translate sid=\"location\">0 0 1</translate>"
			+ instance("geometry", "#quad") + "</node></visual_scene></library_visual_scenes>"));
		check(model, 4, 2, "Red");
		assertEquals(0, model.getMeshes().get(0).getGeometries().get(0).getMaterialKey());
		// the channel drives the z of the node's translate from 1 at time 0 to 3 at time 1
		assertEquals(1f, model.getAnimation(model.getNumAnimations() - 1).end, 0f);
		final Mesh mesh = model.getMeshes().get(0);
		assertEquals("Node", mesh.name);
		assertEquals(3f, mesh.getTransforms().getValueAt(1).getPosition(new Vec3()).z, 0f);
	}

	@Test
	public void colladaSkinBuildsSkeletonFromJointNodes() throws IOException {
		// Joint 0 gets an identity inverse bind matrix and joint 1 one with -1 in its Y
		// translation. vcount 1 1 2 1 splits v into (joint, weight) pairs: vertex 0 and 1 get
		// (Root, 1), vertex 2 gets (Root, 0.5) and (Tip, 0.5), and vertex 3 gets (Tip, 1).
		final Model model = read("skin.dae", dae("<library_controllers><controller id=\"skin\"><skin source=\"#quad\">"
			+ "<bind_shape_matrix>1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1</bind_shape_matrix>" + source("j", "Root Tip", 1)
			+ source("ib", "1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1 1 0 0 0 0 1 0 -1 0 0 1 0 0 0 0 1", 16) + source("w", "1 0.5", 1)
			+ "<joints><input semantic=\"JOINT\" source=\"#j\"/><input semantic=\"INV_BIND_MATRIX\" source=\"#ib\"/></joints>"
			+ "<vertex_weights count=\"4\"><input semantic=\"JOINT\" source=\"#j\" offset=\"0\"/><input semantic=\"WEIGHT\" source=\"#w\" offset=\"1\"/>"
			+ "<vcount>1 1 2 1</vcount><v>0 0 0 0 0 1 1 1 1 0</v></vertex_weights></skin></controller></library_controllers>"
			+ "<library_visual_scenes><visual_scene id=\"s\"><node id=\"root\" sid=\"Root\" name=\"Root\" type=\"JOINT\">"
			+ "<node id=\"tip\" sid=\"Tip\" name=\"Tip\" type=\"JOINT\"><translate sid=\"location\">0 1 0</translate></node></node>"
			+ "<node id=\"m\" name=\"Mesh\">" + instance("controller", "#skin") + "</node></visual_scene></library_visual_scenes>"));
		check(model, 4, 2, "Red");
		final JointMotion bindPose = model.skeleton.getBindPose();
		// Both JOINT nodes become joints; the plain Mesh node does not.
		assertEquals(2, bindPose.joints.length);
		final Joint tip = bindPose.getJoint("Tip");
		assertEquals(bindPose.indexOf(bindPose.getJoint("Root")), tip.getParent());
		// the inverse bind matrix moves down by 1, so the tip sits 1 above the root
		assertEquals(1f, tip.keys.getValueAt(0).getPosition(new Vec3()).y, 1e-6f);
		assertNotNull(model.getMeshes().get(0).getGeometries().get(0).getVertices().skin);
	}

	@Test
	public void x3dShapeInTransform() throws IOException {
		// The Appearance DEF supplies the material name. The coordIndex -1 closes the 4-corner
		// polygon, which yields 2 triangles.
		final String x3d = "<X3D><Scene><Transform DEF=\"T\" translation=\"0 0 1\"><Shape><Appearance DEF=\"Red\"><Material diffuseColor=\"1 0 0\"/></Appearance>"
			+ "<IndexedFaceSet coordIndex=\"0 1 2 3 -1\"><Coordinate point=\"" + QUAD + "\"/></IndexedFaceSet></Shape></Transform></Scene></X3D>";
		final Model model = read("quad.x3d", x3d.getBytes(StandardCharsets.UTF_8));
		check(model, 4, 2, "Red");
		assertEquals("T", model.getMeshes().get(0).name);
		// repeatS is a flag, read along with the texture it belongs to
		final String textured = x3d.replace("<Material diffuseColor=\"1 0 0\"/>", "<ImageTexture url=\"t.png\" repeatS=\"false\"/>");
		final Map map = read("tex.x3d", textured.getBytes(StandardCharsets.UTF_8)).getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
		assertEquals("t.png", map.getTextureName());
	}

	@Test
	public void x3dInterpolatorDirectlyUnderTheScene() throws IOException {
		// The Appearance has no Material but still gives the name Red, and the interpolator sits
		// directly under Scene instead of inside a node.
		final String x3d = "<X3D><Scene><Transform DEF=\"T\"><Shape><Appearance DEF=\"Red\"/><IndexedFaceSet coordIndex=\"0 1 2 3 -1\"><Coordinate point=\""
			+ QUAD + "\"/></IndexedFaceSet></Shape></Transform><PositionInterpolator DEF=\"P\" key=\"0 1\" keyValue=\"0 0 0 1 0 0\"/></Scene></X3D>";
		check(read("quad.x3d", x3d.getBytes(StandardCharsets.UTF_8)), 4, 2, "Red");
	}

	@Test
	public void ds3ChunksWithMaterialFaces() throws IOException {
		// Main chunk 0x4D4D holds editor 0x3D3D, a material 0xAFFF named by 0xA000, and object
		// "Quad" with a triangle mesh 0x4100. The mesh has a vertex list 0x4110 (count 4, then 12
		// floats) and a face list 0x4120 of 2 faces (0,1,2) and (0,2,3) with flags 0. Inside the
		// face list, 0x4130 gives both faces to "Red".
		final byte[] file = chunk(0x4D4D, chunk(0x3D3D,
			chunk(0xAFFF, chunk(0xA000, "Red")),
			chunk(0x4000, "Quad", chunk(0x4100,
				chunk(0x4110, shorts(4), floats(QUAD)),
				chunk(0x4120, shorts(2, 0, 1, 2, 0, 0, 2, 3, 0), chunk(0x4130, "Red", shorts(2, 0, 1)))))));
		final Model model = read("quad.3ds", file);
		check(model, 4, 2, "Red");
		assertEquals("Quad", model.getMeshes().get(0).name);
	}

	@Test
	public void ms3dGroupAndMaterial() throws IOException {
		// Version 4, then 3 vertices (flags, xyz, bone -1, reference count) and 1 triangle: flags,
		// indices 0 1 2, 60 bytes of normals and UVs, smoothing group 1 and group 0. Next comes 1
		// group "Tri" holding triangle 0 with material 0, and 1 material with 64 bytes of colors,
		// shininess 0, transparency 1, mode and 256 bytes of texture names. The file ends with 24
		// fps, time 0, 0 frames and 0 joints.
		final byte[] file = bin(text("MS3D000000", 10), 4,
			shorts(3), bin((byte) 0, floats("0 0 0"), (byte) -1, (byte) 0), bin((byte) 0, floats("1 0 0"), (byte) -1, (byte) 0),
			bin((byte) 0, floats("0 1 0"), (byte) -1, (byte) 0),
			shorts(1), shorts(0, 0, 1, 2), new byte[60], (byte) 1, (byte) 0,
			shorts(1), (byte) 0, text("Tri", 32), shorts(1, 0), (byte) 0,
			shorts(1), text("Red", 32), new byte[64], 0f, 1f, (byte) 0, new byte[256],
			24f, 0f, 0, shorts(0));
		final Model model = read("tri.ms3d", file);
		check(model, 3, 1, "Red");
		assertEquals("Tri", model.getMeshes().get(0).name);
	}

	@Test
	public void md5MeshFromWeightedJoint() throws IOException {
		// The single joint sits at (0,0,5) with zero orientation, and each vertex takes one weight
		// of 1. Vertex 1's offset (1,0,0) therefore lands at (1,0,5). The shader path's last
		// segment gives the material name.
		final String md5 = "MD5Version 10\ncommandline \"\"\nnumJoints 1\nnumMeshes 1\njoints {\n\t\"origin\" -1 ( 0 0 5 ) ( 0 0 0 )\n}\n"
			+ "mesh {\n\tshader \"models/skin\"\n\tnumverts 3\n\tvert 0 ( 0 0 ) 0 1\n\tvert 1 ( 1 0 ) 1 1\n\tvert 2 ( 0 1 ) 2 1\n"
			+ "\tnumtris 1\n\ttri 0 0 1 2\n\tnumweights 3\n\tweight 0 0 1 ( 0 0 0 )\n\tweight 1 0 1 ( 1 0 0 )\n\tweight 2 0 1 ( 0 1 0 )\n}\n";
		final Model model = read("tri.md5mesh", md5.getBytes(StandardCharsets.UTF_8));
		check(model, 3, 1, "skin");
		// each vertex is its weight's offset placed in the joint, 5 up
		assertEquals(5f, model.getMeshes().get(0).getGeometries().get(0).getVertices().positions.get(1, new Vec3()).z, 1e-6f);
	}

	@Test
	public void mdl7ObjectWithMaterial() throws IOException {
		// Names go through text() because bin would append a terminating zero byte and shift every
		// later field.
		final byte[] file = bin(text("MDL7", 4), 0, 0, 1, 0, 0, 0, shorts(36, 28, 16, 68, 8, 12, 16, 16, 68, 24),
			// object: type, smooth, uv seams, skinned, frame, name, 1 texture, 3 uvs, 1 face, 3 positions, no frames
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, text("Tri", 16), 1, 3, 1, 3, 0,
			// texture without image (1) but with a material (0x10): ambient, diffuse, specular, emissive, shininess
			(byte) 0x11, (byte) 0, (byte) 0, (byte) 0, 0, 0, text("Red", 16), new byte[64], 1f,
			floats("0 0 1 0 0 1"), shorts(0, 1, 2, 0, 1, 2),
			floats("0 0 0"), shorts(0, 0), floats("1 0 0"), shorts(0, 0), floats("0 1 0"), shorts(0, 0));
		final Model model = read("tri.mdl", file);
		check(model, 3, 1, "Red");
	}

	@Test
	public void wrongContentIsRefused() {
		// A 3DS without the main 0x4D4D chunk, an MS3D of version 3, an MD5 of version 4, a file
		// with the MDL5 magic, and a COLLADA document cut off after 200 bytes.
		final Object[][] cases = {
			{ "bad.3ds", chunk(0x3D3D) },
			{ "bad.ms3d", bin(text("MS3D000000", 10), 3) },
			{ "bad.md5mesh", "MD5Version 4\n".getBytes(StandardCharsets.UTF_8) },
			{ "bad.mdl", bin(text("MDL5", 4)) },
			{ "bad.dae", Arrays.copyOf(dae(""), 200) } };
		for (final Object[] c : cases) {
			try {
				read((String) c[0], (byte[]) c[1]);
				fail(c[0] + " was read");
			} catch (final IOException e) {
				assertNotNull(e.getMessage());
			}
		}
	}
}
