/*
 * Builds small ASE, MD2, MD3, KMZ, BVH and heightmap inputs, in memory or in a temporary folder,
 * and reads each through the shared IxleDex registry with a fresh AssetManager, then checks the
 * meshes, materials, animations, skeletons and callbacks that come out. The read helpers fill
 * ModelReaderSettings. The file helper puts inputs side by side, so a reader can open sibling
 * files such as skins, configs and textures. The bin and shorts helpers lay out little-endian
 * binary headers. Every test uses the single IxleDex instance, so the test that unregisters
 * AseReader re-registers it in a finally block to keep the other tests able to read ASE.
 */
package com.ixledex.model.reader;

import static org.junit.Assert.*;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ase.AseReader;
import com.ixledex.model.reader.md3.Md3Animation;
import com.ixledex.spline.Spline;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ASE, MD2, MD3, KMZ, BVH and heightmap files made here, read through IxleDex, and the rules every reader follows. */
public class MoreReadersTest {

	/**
	 * JUnit gives each test its own empty directory and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One material "Red", a 4-vertex 2-face "Quad", a 3-vertex "Tri" whose NODE_PARENT is Quad,
	 * and a two-knot SHAPEOBJECT "Path". Both ASE tests read this text.
	 */
	private static final String ASE = "*3DSMAX_ASCIIEXPORT 200\n*MATERIAL_LIST {\n *MATERIAL_COUNT 1\n *MATERIAL 0 {\n  *MATERIAL_NAME \"Red\"\n  *MATERIAL_DIFFUSE 1.0 0.0 0.0\n }\n}\n"
		+ "*GEOMOBJECT {\n *NODE_NAME \"Quad\"\n *MESH {\n  *MESH_NUMVERTEX 4\n  *MESH_NUMFACES 2\n  *MESH_VERTEX_LIST {\n   *MESH_VERTEX 0 0 0 0\n   *MESH_VERTEX 1 1 0 0\n"
		+ "   *MESH_VERTEX 2 1 1 0\n   *MESH_VERTEX 3 0 1 0\n  }\n  *MESH_FACE_LIST {\n   *MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 0 *MESH_SMOOTHING 1 *MESH_MTLID 0\n"
		+ "   *MESH_FACE 1: A: 0 B: 2 C: 3 AB: 0 BC: 1 CA: 1 *MESH_SMOOTHING 1 *MESH_MTLID 0\n  }\n }\n *MATERIAL_REF 0\n}\n"
		+ "*GEOMOBJECT {\n *NODE_NAME \"Tri\"\n *NODE_PARENT \"Quad\"\n *MESH {\n  *MESH_NUMVERTEX 3\n  *MESH_NUMFACES 1\n  *MESH_VERTEX_LIST {\n   *MESH_VERTEX 0 0 0 1\n"
		+ "   *MESH_VERTEX 1 1 0 1\n   *MESH_VERTEX 2 0 1 1\n  }\n  *MESH_FACE_LIST {\n   *MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 1 *MESH_SMOOTHING 1 *MESH_MTLID 0\n  }\n }\n *MATERIAL_REF 0\n}\n"
		+ "*SHAPEOBJECT {\n *NODE_NAME \"Path\"\n *SHAPE_LINE 0 {\n  *SHAPE_VERTEXCOUNT 2\n  *SHAPE_VERTEX_KNOT 0 0 0 0\n  *SHAPE_VERTEX_KNOT 1 1 0 0\n }\n}\n";

	/**
	 * Each call gets a new AssetManager, so no textures or materials carry over between reads.
	 */
	private static Model read(final Stream stream, final LightingMode lighting, final IExtraAsset extra) throws IOException {
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = stream;
		settings.lighting = lighting;
		settings.extraAsset = extra;
		return IxleDex.get().read(new AssetManager(), settings);
	}

	/**
	 * Wraps the bytes in a named Stream with lighting None and no extra-asset callbacks.
	 */
	private static Model read(final String name, final byte[] data) throws IOException {
		return read(new Stream(new ByteArrayInputStream(data), name), LightingMode.None, null);
	}

	/**
	 * Writes the bytes into the test's temporary folder and returns the file, so later reads by
	 * path find every file written before.
	 */
	private File file(final String name, final byte[] data) throws IOException {
		final File file = new File(this.folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** Vertices and triangles of the mesh's geometries and of its child meshes. */
	private static int[] count(final Mesh mesh) {
		// Slot 0 sums vertex positions and slot 1 sums faces, over this mesh's own geometries.
		// Child meshes are counted by calling it on them, as the ASE test does for Tri.
		final int[] counts = new int[2];
		for (final GeometryData geometry : mesh.getGeometries()) {
			counts[0] += geometry.getVertices().positions.length;
			counts[1] += geometry.getFaceData().getNumFaces();
		}
		return counts;
	}

	/** Little-endian bytes: Short, Integer, Float, Byte, String as a 4-byte magic or zero-padded to 64 or 16 ("name|16"), byte[]. */
	private static byte[] bin(final Object... values) {
		// Fixed 4096-byte buffer. A larger payload throws BufferOverflowException; only the
		// written part is returned.
		final ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		for (final Object v : values) {
			// Type-pattern switch. The guarded String case must come before the plain String case,
			// or "name|16" would be padded to 64.
			switch (v) {
				case Short s -> b.putShort(s);
				case Integer i -> b.putInt(i);
				case Float f -> b.putFloat(f);
				case byte[] a -> b.put(a);
				// "run1|16" becomes the bytes of run1 followed by 12 zeros. A longer name would be
				// cut to 16.
				case String s when s.contains("|") -> b.put(Arrays.copyOf(s.split("\\|")[0].getBytes(StandardCharsets.ISO_8859_1), Integer.parseInt(s.split("\\|")[1])));
				// A 4-character string such as "IDP3" is written as exactly 4 bytes; any other
				// length is padded or cut to 64. For example, "skin.pcx" takes 64 bytes and ""
				// gives 64 zeros.
				case String s -> b.put(Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), s.length() == 4 ? 4 : 64));
				default -> throw new IllegalArgumentException();
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * Each int is cast to short, so values outside the short range wrap. Written little-endian, 2
	 * bytes each.
	 */
	private static byte[] shorts(final int... values) {
		final ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		Arrays.stream(values).forEach(v -> b.putShort((short) v));
		return b.array();
	}

	@Test
	public void aseMaterialMeshUnderItsParentAndSpline() throws IOException {
		final ArrayList<String> splines = new ArrayList<String>();
		// Only spline names are collected. Camera and light callbacks are ignored.
		final Model model = read(new Stream(new ByteArrayInputStream(ASE.getBytes(StandardCharsets.UTF_8)), "scene.ase"), LightingMode.None, new IExtraAsset() {
			public void onReadCamera(final String name, final Transform transform) {}
			public void onReadLight(final String name, final Light light) {}
			public void onReadSpline(final String name, final Spline spline) { splines.add(name); }
		});
		assertEquals("Red", model.getMaterial(0).getName());
		// Tri is attached under Quad through its NODE_PARENT, leaving one top-level mesh.
		assertEquals(1, model.getMeshes().size());
		final Mesh quad = model.getMeshes().get(0);
		assertArrayEquals(new int[] { 4, 2 }, count(quad));
		// Key 0 comes from the object's MATERIAL_REF 0.
		assertEquals(0, quad.getGeometries().get(0).getMaterialKey());
		assertEquals("Tri", quad.getChild(0).name);
		assertArrayEquals(new int[] { 3, 1 }, count(quad.getChild(0)));
		// The shape object reaches the listener as a spline and adds no mesh.
		assertEquals(Arrays.asList("Path"), splines);
	}

	@Test
	public void md2FramesBecomeMorphsAndNamedAnimation() throws IOException {
		// Magic plus 16 ints: version 8, 64x64 skin, frame size 52, 1 skin, 3 vertices, 3 texture
		// coords, 1 triangle, 0 GL commands, 2 frames, then offsets. The offsets follow from the
		// sizes: the header is 4 + 16*4 = 68; one 64-byte skin name ends at 132; 3 coords of 2
		// shorts end at 144; 1 triangle of 6 shorts ends at 156; 2 frames of 52 bytes end at 260.
		final Object[] header = { "IDP2", 8, 64, 64, 52, 1, 3, 3, 1, 0, 2, 68, 132, 144, 156, 260, 260 };
		// Each frame has scale (1,1,1), translate 0, a 16-byte name, and 3 vertices of 4 bytes (x,
		// y, z, normal index), so 12 + 12 + 16 + 12 = 52. Vertex 1 has x = 1 in run1 and x = 2 in
		// run2.
		final byte[] frames = bin(1f, 1f, 1f, 0f, 0f, 0f, "run1|16", new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 },
			1f, 1f, 1f, 0f, 0f, 0f, "run2|16", new byte[] { 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0 });
		// The header goes through bin first because bin takes no Object[] element. "skin.pcx" is
		// padded to 64 bytes. The coords are (0,0), (64,0), (0,64), and the triangle uses vertices
		// 0,1,2 and coords 0,1,2.
		final Model model = read("run.md2", bin(bin(header), "skin.pcx", shorts(0, 0, 64, 0, 0, 64), shorts(0, 1, 2, 0, 1, 2), frames));
		final GeometryData geometry = model.getMeshes().get(0).getGeometries().get(0);
		assertEquals(1, geometry.getFaceData().getNumFaces());
		assertEquals("skin", model.getMaterial(0).getName());
		assertEquals(1, model.getNumAnimations());
		// The frame names run1 and run2 give a single animation named run.
		assertEquals("run", model.getAnimation(0).name);
		assertEquals(0.2f, model.getAnimation(0).end, 1e-6f);
		// each frame is a morph frame of the 3 vertices, the second one twice as wide
		final MorphData morph = geometry.getVertices().morph;
		assertEquals(2, morph.getNumFrames());
		assertEquals(3, morph.getFrameVertexData(1).positions.length);
		// Frame 1 (run2) scales its byte x of 2 by 1, so the widest vertex has x = 2.
		float width = 0;
		for (int i = 0; i < 3; i++) {
			width = Math.max(width, morph.getFrameVertexData(1).positions.get(i, new Vec3()).x);
		}
		assertEquals(2f, width, 0f);
	}

	/** An MD3 with one frame, the given tags (name, z) and one triangle surface. */
	private static byte[] md3(final String surface, final Object... tags) {
		// Tags come as (name, z) pairs, so an odd trailing value is ignored.
		final Object[] tagBytes = new Object[tags.length / 2];
		for (int i = 0; i < tagBytes.length; i++) {
			// Each tag is a 64-byte name, origin (0, 0, z) and an identity 3x3 axis: 64 + 12 + 36
			// = 112 bytes, the stride used in the header offsets.
			tagBytes[i] = bin(tags[2 * i], 0f, 0f, tags[2 * i + 1], 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
		}
		// Header: magic, version 15, 64-byte name, flags, 1 frame, tag count, 1 surface, 0 skins,
		// then offsets. The header is 4 + 4 + 64 + 9*4 = 108 bytes. A frame is min, max and origin
		// (36), radius (4) and a 16-byte name = 56, so tags start at 164. The surface header is
		// also 108 bytes: shader 64+4 ends at 176, one triangle of 3 ints at 188, 24 bytes of zero
		// UVs at 212, and 3 vertices of 4 shorts at 236. MD3 stores coordinates in 1/64 units, so
		// 64 is one unit.
		return bin("IDP3", 15, "part|64", 0, 1, tagBytes.length, 1, 0, 108, 164, 164 + 112 * tagBytes.length, 0,
			bin(0f, 0f, 0f, 1f, 1f, 1f, 0f, 0f, 0f, 1f, "f|16"), bin(tagBytes),
			bin("IDP3", surface, 0, 1, 1, 3, 1, 176, 108, 188, 212, 236), bin("", 0), bin(0, 2, 1), new byte[24], shorts(0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0));
	}

	@Test
	public void md3PlayerPartsTagsSkinAndAnimationConfig() throws IOException {
		// The upper part is written next to lower.md3, so reading lower.md3 can load it and attach
		// it as a child at tag_torso.
		file("upper.md3", md3("u_torso"));
		// Maps surface l_legs to a texture whose file name gives the material name "red". The tag
		// line carries no texture.
		file("lower_default.skin", "l_legs,models/players/x/red.tga\ntag_torso,\n".getBytes(StandardCharsets.UTF_8));
		final StringBuilder config = new StringBuilder("sex m\n");
		// Writes one line per constant up to LEGS_WALKCR: first frame i*10, 10 frames, 0 looping
		// frames and 20 per second, after a "sex m" line.
		for (int i = 0; i <= Md3Animation.LEGS_WALKCR.ordinal(); i++) {
			config.append(i * 10).append(" 10 0 20 // ").append(Md3Animation.values()[i]).append('\n');
		}
		file("animation.cfg", config.toString().getBytes(StandardCharsets.UTF_8));
		// Read by path rather than from bytes, so sibling files in the folder can be found.
		final Model lower = read(new Stream(file("lower.md3", md3("l_legs", "tag_torso", 5f)).getPath()), LightingMode.None, null);
		assertArrayEquals(new int[] { 3, 1 }, count(lower.getMeshes().get(0)));
		assertEquals("red", lower.getMaterial(0).getName());
		final Model upper = lower.getChild(0);
		assertEquals("u_torso", upper.getMeshes().get(0).name);
		// The upper part sits at the tag's origin, z = 5.
		assertEquals(5f, upper.getTransforms().getValueAt(0).getPosition(new Vec3()).z, 1e-6f);
		// both parts get the BOTH lines; legs frames follow the torso ones, so LEGS_WALKCR starts at TORSO_GESTURE's frame
		assertEquals(13, upper.getNumAnimations());
		assertEquals(7, lower.getNumAnimations());
		assertEquals(60f, lower.getAnimation("LEGS_WALKCR").start, 0f);
	}

	@Test
	public void kmzReadsTheModelItsDocumentLinks() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is closed by try-with-resources before its bytes are taken; otherwise the
		// central directory would be missing.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write("<kml><Placemark><Model><Link><href>./models/quad.obj</href></Link></Model></Placemark></kml>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("models/quad.obj"));
			zip.write("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n".getBytes(StandardCharsets.UTF_8));
		}
		final Model model = read("place.kmz", bytes.toByteArray());
		// The linked OBJ becomes a child model named after its file. Its 4-vertex face gives 2
		// triangles.
		assertEquals("quad.obj", model.getChild(0).name);
		assertArrayEquals(new int[] { 4, 2 }, count(model.getChild(0).getMeshes().get(0)));
	}

	@Test
	public void bvhSkeletonAndMotion() throws IOException {
		// Hips has 6 channels and Head has 3, so each motion row holds 9 values. The second row
		// moves Hips to x = 1 and turns Head 90 degrees about Y. Two frames 0.5 apart end at 0.5.
		final String bvh = "HIERARCHY\nROOT Hips\n{\n OFFSET 0 0 0\n CHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
			+ " JOINT Head\n {\n  OFFSET 0 1 0\n  CHANNELS 3 Zrotation Xrotation Yrotation\n  End Site\n  {\n   OFFSET 0 1 0\n  }\n }\n}\n"
			+ "MOTION\nFrames: 2\nFrame Time: 0.5\n0 0 0 0 0 0 0 0 0\n1 0 0 0 0 0 0 90 0\n";
		final Model model = read("walk.bvh", bvh.getBytes(StandardCharsets.UTF_8));
		// Hips, Head, and the End Site, which is named HeadEnd.
		assertEquals(3, model.skeleton.getBindPose().joints.length);
		assertEquals(0, model.skeleton.getBindPose().getJoint("Head").getParent());
		assertNotNull(model.skeleton.getBindPose().getJoint("HeadEnd"));
		assertEquals(0.5f, model.getAnimation(model.getNumAnimations() - 1).end, 0f);
		// The motion takes the file name without its extension.
		assertNotNull(model.skeleton.getMotion("walk"));
	}

	@Test
	public void heightmapPixelsBecomeTerrainVertices() throws IOException {
		// A 3x2 gray image in which only pixel (2,0) is set to 255. Its vertices run x first along
		// row z = 0, so that pixel is vertex 2.
		final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setSample(2, 0, 0, 255);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new ByteArrayInputStream(png.toByteArray()), "terrain.png");
		// White maps to this height. No lighting is set here, so the default builds normals.
		settings.heightmapHeight = 4f;
		final Model model = IxleDex.get().read(new AssetManager(), settings);
		final Mesh terrain = model.getMeshes().get(0);
		// 3x2 pixels give 6 vertices, and the 2x1 cells give 2 triangles each, so 4.
		assertArrayEquals(new int[] { 6, 4 }, count(terrain));
		// the white pixel at the right of the image's top row is the third vertex (x = 2, z = 0)
		assertEquals(4f, terrain.getGeometries().get(0).getVertices().positions.get(2, new Vec3()).y, 0f);
		assertNotNull(terrain.getGeometries().get(0).getVertices().normals);
	}

	@Test
	public void wrongContentIsRefused() {
		// Each case carries the wrong magic, version or structure for its extension, e.g. an MD3
		// magic in an .md2 file. The kmz is not a zip and the png is not an image.
		final String[][] cases = { { "bad.ase", "*3DSMAX_ASCIIEXPORTX 200" }, { "bad.md2", "IDP3\10\0\0\0" }, { "bad.md3", "IDP2\17\0\0\0" },
			{ "bad.kmz", "<kml/>" }, { "bad.bvh", "HIERARCHY }\n" }, { "bad.png", "PNG" } };
		for (final String[] c : cases) {
			try {
				// ISO_8859_1 keeps the octal escapes as single bytes. The 120 spaces make every
				// input at least that long.
				read(c[0], (c[1] + " ".repeat(120)).getBytes(StandardCharsets.ISO_8859_1));
				fail(c[0] + " was read");
			} catch (final IOException e) {
				// A refusal has to come as an IOException with a message, not as another exception
				// or an empty model.
				assertNotNull(e.getMessage());
			}
		}
	}

	@Test
	public void sharedRulesOfTheReaders() throws IOException {
		// the model's folder is where its textures are looked up; every opened file is reported
		file("wood.png", new byte[1]);
		final Stream ase = new Stream(file("scene.ase", ASE.getBytes(StandardCharsets.UTF_8)).getPath());
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = ase;
		final ArrayList<Stream> opened = new ArrayList<Stream>();
		// Collects every stream the read opens. The ASE file names no other file, so only its own
		// stream is expected.
		settings.streamListeners.add(opened::add);
		final AssetManager assets = new AssetManager();
		final Model model = IxleDex.get().read(assets, settings);
		assertEquals(Arrays.asList(ase), opened);
		assertNotNull(assets.getTextureFinder().find("wood.png"));
		// With a path stream, the model takes the file name with its extension.
		assertEquals("scene.ase", model.name);
		// lighting None builds no normals, the default builds them
		assertNotNull(model.getMeshes().get(0).getGeometries().get(0).getVertices().normals);
		// Reuses the same Stream object for a second read.
		assertNull(read(ase, LightingMode.None, null).getMeshes().get(0).getGeometries().get(0).getVertices().normals);
		// a reader is registered once, and without it its format is refused
		assertFalse(IxleDex.get().registerReader(AseReader.class));
		assertTrue(IxleDex.get().unregisterReader(AseReader.class));
		// IxleDex is shared by all tests, so the finally block must re-register AseReader even
		// when an assertion fails.
		try {
			read(ase, LightingMode.Default, null);
			fail("read without its reader");
		} catch (final IOException e) {
			// The refusal message names the extension that no reader handles.
			assertTrue(e.getMessage().contains("ase"));
		} finally {
			assertTrue(IxleDex.get().registerReader(AseReader.class));
		}
	}
}
