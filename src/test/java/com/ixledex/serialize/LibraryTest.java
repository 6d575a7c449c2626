/*
 * Round-trips engine libraries and models through their writers and readers and checks what comes
 * back. Texture, model-settings, material-graph and animation-graph libraries are written into
 * byte arrays and handed to the matching parser through parse. The 3DS tests build a model with
 * quad and write it inside main and edit chunks that the test opens itself. They read it back with
 * read3ds, and one of them also writes an MTL file and converts the model's texture to DDS. The
 * files the tests write go under the TemporaryFolder rule's folder.
 */
package com.ixledex.serialize;

import app.render.AnimGraphLibraryParser;
import app.render.ChunkReader;
import app.render.ChunkWriter;
import app.render.MaterialGraphLibraryParser;
import app.render.Model3dsExporter;
import app.render.Model3dsReader;
import app.render.ModelLibrarySerializer;
import app.render.MtlReader;
import app.render.ObjMaterialWriter;
import app.render.TextureLibraryParser;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.ITagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec2Array;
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
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

public class LibraryTest {
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the PNG, 3DS and
	 * MTL files written under it do not outlive the test.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** Parses bytes written as XML, or as JSON. */
	private static <P extends ITagParser> P parse(final P parser, final byte[] bytes, final boolean xml) throws IOException {
		// The parser is filled in place by whichever reader the flag picks, so the flag must match
		// the one the writer was given.
		if (xml) {
			XmlTagParser.parse(parser, new ByteArrayInputStream(bytes));
		} else {
			JsonTagParser.parse(parser, new ByteArrayInputStream(bytes));
		}
		// Returning the filled parser lets callers reach its result field in one expression, such
		// as .textureLibrary or .library.
		return parser;
	}

	@Test
	public void librariesReadBackEqualFromXmlAndJson() throws Exception {
		final TextureLibraryIO textures = new TextureLibraryIO("tex");
		// Only a.png has settings changed from a new TextureParam, so its read-back value shows
		// whether non-default fields survive.
		textures.add(new XmlEntry<>("a.png", new TextureParam().setWrapS(33071).setMipmap(false)));
		textures.add(new XmlEntry<>("b.png", new TextureParam()));
		final ModelLibraryIO models = new ModelLibraryIO("models");
		final ModelReaderSettings s = new ModelReaderSettings();
		s.id = "ship";
		s.stream = new Stream("/data/ship.3ds");
		// The null element is kept on purpose; assertArrayEquals below compares element by
		// element, so the null has to come back in the same slot.
		s.animationAdditional = new Stream[] {new Stream("/data/a.md5anim"), null};
		s.lighting = LightingMode.values()[LightingMode.values().length - 1];
		s.heightmapHeight = 4;
		s.options.readerObjNormals = false;
		// A nested settings object, checked through heightmapOctreeMaxFaces, shows that the writer
		// recurses into lod1.
		s.lod1 = new ModelReaderSettings();
		s.lod1.heightmapOctreeMaxFaces = 7;
		models.add(s);
		// Two formats are tried, XML first. Within each format, the texture library is
		// round-tripped twice (binary off, then on) and the model library once.
		for (final boolean xml : new boolean[] {true, false}) {
			for (final boolean binary : new boolean[] {false, true}) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The binary flag goes to both of the writer's trailing boolean parameters, so
				// each texture library is written once with both off and once with both on.
				TextureLibraryParser.writeTextureLibrary(out, xml, textures, binary, binary);
				final TextureLibraryIO back = parse(new TextureLibraryParser(), out.toByteArray(), xml).textureLibrary;
				final TextureParam p = back.getEntries().get(0).value;
				assertEquals("b.png", back.getEntries().get(1).name);
				assertEquals(33071, p.getWrapS());
				assertFalse(p.isMipmap());
				// a.png never had a min filter set, so this value can only come from the
				// TextureParam that the reader builds before applying the stored fields.
				assertEquals(9987, p.getMinFilter());
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			ModelLibrarySerializer.writeLibrary(out, xml, models);
			// Default values are left out, and read back from a new object
			assertFalse(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("heightmapGridWidth"));
			final ModelReaderSettings r = parse(new ModelLibrarySerializer(), out.toByteArray(), xml).library.getEntries().get(0);
			assertEquals("ship", r.id);
			assertEquals(s.stream, r.stream);
			assertArrayEquals(s.animationAdditional, r.animationAdditional);
			assertEquals(s.lighting, r.lighting);
			assertEquals(4, r.heightmapHeight, 0);
			assertEquals(1, r.heightmapGridWidth, 0);
			assertFalse(r.options.readerObjNormals);
			// Only readerObjNormals was turned off, so readerDaeNormals being true shows that one
			// option in options can change without its neighbour changing.
			assertTrue(r.options.readerDaeNormals);
			assertEquals(7, r.lod1.heightmapOctreeMaxFaces);
		}
	}

	@Test
	public void materialGraphsKeepSharedNodesAndMalformedDocumentsFail() throws Exception {
		final MaterialGraphLibraryIO library = new MaterialGraphLibraryIO("graphs");
		// The single tex node is wired into both graphs, so the writer sees the same object three
		// times across two library entries.
		final Texture2d tex = new Texture2d(Map.MapType.Diffuse, new PixelUv());
		final MaterialGraph a = new MaterialGraph(), b = new MaterialGraph();
		a.setFragColor(MathFunction.multiply.create(tex, new ConstantFloat(0.5f)));
		b.setFragColor(tex);
		b.setPositionModifier(new FieldGetter(tex, "xyz"));
		b.setScreenSpace(true);
		library.add(new XmlEntry<>("a", a));
		library.add(new XmlEntry<>("b", b));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes JSON; the bytes in out are reused further down to build the document with a
		// renamed class.
		MaterialGraphLibraryParser.writeLibrary(out, false, library);
		final MaterialGraphLibraryIO back = parse(new MaterialGraphLibraryParser(), out.toByteArray(), false).library;
		final MaterialGraph a2 = back.getEntries().get(0).value, b2 = back.getEntries().get(1).value;
		assertTrue(b2.isScreenSpace());
		// The texture node is one object in both graphs, and its uv input is connected
		assertSame(b2.getFragDatas()[0], a2.getFragDatas()[0].getInput(0).getConnection());
		assertSame(b2.getFragDatas()[0], b2.getPositionModifier().getInput(0).getConnection());
		// The uv node after reading is a new object, so it is compared through toString instead of
		// by identity.
		assertEquals(tex.getInput(0).getConnection().toString(), b2.getFragDatas()[0].getInput(0).getConnection().toString());
		// Input 1 of the multiply node is the 0.5 constant, again compared through toString.
		assertEquals(a.getFragDatas()[0].getInput(1).getConnection().toString(), a2.getFragDatas()[0].getInput(1).getConnection().toString());
		// Two graphs playing one animation read back sharing it, its list of morph motions included
		final Animation clip = new Animation();
		clip.name = "run";
		clip.morphMotions.add("smile");
		final AnimGraphLibraryIO anims = new AnimGraphLibraryIO("anims");
		// Both graphs wrap the same clip object, the case that assertSame checks after the XML
		// round trip.
		anims.add(new XmlEntry<>("a", new AnimGraph(clip)));
		anims.add(new XmlEntry<>("b", new AnimGraph(clip)));
		final ByteArrayOutputStream animOut = new ByteArrayOutputStream();
		AnimGraphLibraryParser.writeLibrary(animOut, true, anims);
		final AnimGraphLibraryIO animsBack = parse(new AnimGraphLibraryParser(), animOut.toByteArray(), true).library;
		final Animation clipBack = animsBack.getEntries().get(0).value.getKeyFrameNode().getTrack();
		assertSame(clipBack, animsBack.getEntries().get(1).value.getKeyFrameNode().getTrack());
		assertEquals("run", clipBack.name);
		assertEquals(Arrays.asList("smile"), clipBack.morphMotions);
		// A document that names a class outside the engine makes nothing of it
		final String outside = new String(out.toByteArray(), "UTF-8").replace(ConstantFloat.class.getName(), "probe.LoadedProbe");
		// An IOException here is accepted as well as a normal return; any other exception fails
		// the test.
		try {
			parse(new MaterialGraphLibraryParser(), outside.getBytes("UTF-8"), false);
		} catch (final IOException e) {
			// the node is left out
		}
		// The only check is that the probe.loaded property is still unset, so the test passes
		// whether the node is dropped or the parse fails.
		assertNull(System.getProperty("probe.loaded"));
		try {
			// The JSON stops right after a name key, so the parser must throw IOException; fail()
			// is reached only if parse returns.
			parse(new MaterialGraphLibraryParser(), "[\"materialGraphs\",{\"name\":1".getBytes(), false);
			fail();
		} catch (final IOException e) {
			// expected
		}
	}

	/** A quad of two triangles with a material whose diffuse map is tex.png. */
	private static Model quad(final AssetManager assets) {
		// Four vertices in the z = 0 plane form a unit square, split by faces 0-1-2 and 0-2-3
		// along the diagonal from vertex 0 to vertex 2.
		final Model model = new Model(assets);
		final VertexData v = new VertexData();
		// Positions are flat x, y, z triples: (0,0,0), (1,0,0), (1,1,0), (0,1,0).
		v.positions = new Vec3Array(new float[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0});
		v.texCoords = new Vec2Array(new float[] {0, 0, 1, 0, 1, 1, 0, 1});
		final Faces faces = new Faces(2);
		faces.set(0, new int[] {0, 1, 2});
		faces.set(1, new int[] {0, 2, 3});
		final Mesh mesh = new Mesh();
		mesh.name = "plane";
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), 0));
		model.addMesh(0, mesh);
		final MaterialStandard material = new MaterialStandard("red paint");
		material.getSurfaceDefault().diffuse.set(1, 0, 0);
		final Map map = new Map(Map.MapType.Diffuse);
		// The map holds the file name and the assets; the later 3DS test puts a tex.png into a
		// folder it registers with the texture finder of the assets it passes here.
		map.setTexture(assets, "tex.png");
		material.getSurfaceDefault().getMapList().put(map);
		model.addMaterial(material);
		// The quad moves along x over the "move" clip
		final KeyFrame<Transform> keys = new KeyFrame<>();
		// Keys sit at frames 0 and 10, with x moving from 0 to 5. The 3DS test reads the frame-10
		// key back as index 1, expecting x = 5.
		keys.insert(0, new Transform());
		keys.insert(10, new Transform().setPosition(new Vec3(5, 0, 0)));
		mesh.setTransforms(keys);
		final Animation move = new Animation();
		move.name = "move";
		// The clip ends at 10, the frame of the last transform key.
		move.end = 10;
		model.addAnimation(move);
		model.getAnimationContext().setAnimation(move);
		return model;
	}

	@Test
	public void aSecondGeometryOfAMeshExportsTo3dsOnItsOwnVertices() throws Exception {
		final File ds3 = new File(this.tmp.newFolder(), "two.3ds");
		final AssetManager assets = new AssetManager();
		final Model model = quad(assets);
		final VertexData v = new VertexData(); // a triangle beside the quad, from x 2 to 3
		v.positions = new Vec3Array(new float[] {2, 0, 0, 3, 0, 0, 3, 1, 0});
		v.texCoords = new Vec2Array(new float[] {0, 0, 1, 0, 1, 1});
		final Faces faces = new Faces(1);
		faces.set(0, new int[] {0, 1, 2});
		// Adding to the quad's mesh puts the triangle in as that mesh's second geometry, with its
		// own VertexData.
		model.getMeshes().get(0).addGeometry(new GeometryData(new FaceData(faces, v), 0));
		try (RandomAccessFile file = new RandomAccessFile(ds3, "rw")) {
			final Model3dsExporter exporter = new Model3dsExporter();
			exporter.writer = new ChunkWriter(file);
			// The exporter writes only the contents of edit, so the test opens the surrounding
			// main and edit chunks itself and closes them afterwards.
			final ChunkWriter.Chunk main = new ChunkWriter.Chunk(0x4D4D), edit = new ChunkWriter.Chunk(0x3D3D);
			exporter.writer.beginChunk(main);
			exporter.writer.beginChunk(edit);
			exporter.exportModel(model, edit);
			exporter.writer.endChunk(edit);
			// addChildLength(main, edit) is called after edit is ended and before main is ended;
			// the next 3DS test follows the same order for each child chunk.
			ChunkWriter.addChildLength(main, edit);
			exporter.writer.endChunk(main);
		}
		final Model read = read3ds(assets, ds3);
		// Finds the largest x among the vertices that faces reference, across every geometry the
		// reader produced for the first mesh.
		float maxX = 0;
		// One buffer is reused; faces.get writes the three indices of face i into it.
		final int[] triangle = new int[3];
		for (final GeometryData geometry : read.getMeshes().get(0).getGeometries()) {
			for (int i = 0; i < geometry.getFaceData().faces.getNumFaces(); i++) {
				geometry.getFaceData().faces.get(i, triangle);
				for (final int index : triangle) {
					maxX = Math.max(maxX, geometry.getVertices().positions.get(index, new Vec3()).x);
				}
			}
		}
		// The quad tops out at x = 1 and the triangle at x = 3. If the triangle's indices had been
		// resolved against the quad's positions, indices 0, 1 and 2 would give x = 0, 1 and 1, and
		// the maximum would be 1.
		assertEquals(3, maxX, 1e-5f);
	}

	/**
	 * Uses default reader settings and fills a new model from the file. The stream is opened
	 * before the first chunk is read, and that chunk is passed to readChunks as the root.
	 */
	private static Model read3ds(final AssetManager assets, final File ds3) throws Exception {
		final Model read = new Model(assets);
		final Model3dsReader reader = new Model3dsReader(new ModelReaderSettings());
		reader.chunkStream = new ChunkReader(new Stream(ds3.getPath()));
		reader.chunkStream.input.open();
		reader.readChunks(read, reader.chunkStream.readChunk());
		reader.chunkStream.close();
		return read;
	}

	@Test
	public void modelExportsTo3dsAndMtlAndItsTextureToDds() throws Exception {
		final File dir = this.tmp.newFolder();
		// Writes a black 8 by 4 PNG under the name the quad's diffuse map uses.
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "tex.png"));
		final AssetManager assets = new AssetManager();
		// The folder is added before quad runs, so tex.png is findable through the same assets
		// from the start.
		assets.getTextureFinder().addFolder(dir.getPath());
		final Model model = quad(assets);
		final File ds3 = new File(dir, "quad.3ds");
		try (RandomAccessFile file = new RandomAccessFile(ds3, "rw")) {
			final Model3dsExporter exporter = new Model3dsExporter();
			exporter.writer = new ChunkWriter(file);
			final ChunkWriter.Chunk main = new ChunkWriter.Chunk(0x4D4D), edit = new ChunkWriter.Chunk(0x3D3D);
			exporter.writer.beginChunk(main);
			exporter.writer.beginChunk(edit);
			// The keyframe chunk is opened only after edit is closed, so it becomes a second child
			// of main rather than a child of edit.
			final ChunkWriter.Chunk keyframes = new ChunkWriter.Chunk(0xB000);
			// exportModel returns the node list that writeKeyframes needs to tie the transform
			// keys to the exported meshes.
			final Array<?> nodes = exporter.exportModel(model, edit);
			exporter.writer.endChunk(edit);
			ChunkWriter.addChildLength(main, edit);
			exporter.writer.beginChunk(keyframes);
			exporter.writeKeyframes(model, (Array) nodes, keyframes);
			exporter.writer.endChunk(keyframes);
			ChunkWriter.addChildLength(main, keyframes);
			exporter.writer.endChunk(main);
		}
		final Model read = read3ds(assets, ds3);
		// Four positions means the quad's shared vertices came back as written, not expanded to
		// six per-triangle corners.
		assertEquals(4, read.getMeshes().get(0).getGeometries().get(0).getVertices().positions.length);
		assertEquals("red paint", read.getMaterial(0).getName());
		final KeyFrame<Transform> readKeys = read.getMeshes().get(0).getTransforms();
		assertEquals(2, readKeys.size());
		assertEquals(5, readKeys.getValueAt(1).getPosition(new Vec3()).x, 1e-5f);
		final ModelWriterSettings ws = new ModelWriterSettings();
		ws.stream = new Stream(new File(dir, "out/quad.obj").getPath());
		// The out folder is made before writeMaterials runs, because the MTL stream points inside
		// it.
		new File(dir, "out").mkdir();
		final Stream mtl = new Stream(new File(dir, "out/quad.mtl").getPath());
		ObjMaterialWriter.writeMaterials(ws, model, mtl);
		final Model fromMtl = new Model(assets);
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, "out/quad.mtl")))) {
			final MtlReader mtlReader = new MtlReader();
			mtlReader.settings = new ModelReaderSettings();
			mtlReader.read(fromMtl, in);
		}
		final Color3 diffuse = fromMtl.getMaterial(0).getSurfaceDefault().diffuse;
		assertArrayEquals(new float[] {1, 0, 0}, new float[] {diffuse.r, diffuse.g, diffuse.b}, 0);
		assertEquals("tex.png", fromMtl.getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTextureName());
		// The texture is converted to DDS beside the model, and the map renamed to it
		ws.textureWriterOptions = "-format=dds";
		final TextureWriter textures = TextureWriter.create(ws, model, true, 0);
		// waitAsync blocks until the conversion ends; getTextures and the renamed map are read
		// only after it returns.
		textures.waitAsync();
		final Iterator<java.util.Map.Entry<String, Stream>> written = textures.getTextures().iterator();
		final java.util.Map.Entry<String, Stream> dds = written.next();
		// The model has a single textured map, so exactly one converted texture is expected.
		assertFalse(written.hasNext());
		assertTrue(dds.getKey(), dds.getKey().endsWith(".dds"));
		assertEquals(dds.getKey(), model.getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTextureName());
		// Reading the DDS back and getting 8 by 4 shows the image size was kept through
		// conversion.
		final ITexture texture = TextureIO.get().readTexture(dds.getValue());
		assertEquals(8, texture.getWidth());
		assertEquals(4, texture.getHeight());
	}
}
