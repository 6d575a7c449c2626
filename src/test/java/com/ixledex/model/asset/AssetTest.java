/*
 * Covers helpers used while reading models: name derivation in ModelReaderSettings, FileTokenizer,
 * TextureLibrary recording through TextureList, normal-map generation, polygon triangulation and
 * KeyFramer track merging. Each test builds its input in memory, either as strings, a byte stream,
 * small textures or position lists, and checks values traced by hand. No state is shared between
 * tests.
 */
package com.ixledex.model.asset;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.Array;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import thirdparty.NormalMapGenerator;

import static org.junit.Assert.*;

public class AssetTest {
	@Test
	public void settingsNamesComeFromFilePaths() {
		// Trims spaces and quotes and strips the directory for either separator; with the last
		// flag only the final extension goes, so the dot in "old.v2" is kept.
		assertEquals("wood", ModelReaderSettings.materialName(" \"maps\\old.v2/wood.tga\" ", true, true));
		// The directory is stripped but the extension is kept.
		assertEquals("wood.tga", ModelReaderSettings.materialName("C:\\maps\\wood.tga", true, false));
		assertEquals("my mat", ModelReaderSettings.materialName("\"my mat\""));
		// With the directory kept, the dot in "maps.d" is not read as an extension.
		assertEquals("maps.d/wood", ModelReaderSettings.materialName("maps.d/wood", false, true));
		final ModelReaderSettings settings = new ModelReaderSettings();
		// With no stream set there is no extension.
		assertNull(settings.getFormatExtension());
		// Trims, turns backslashes into slashes and keeps the "#DOT3#" suffix.
		assertEquals("textures/skin.png#DOT3#", settings.textureName(" textures\\skin.png#DOT3# "));
		settings.stream = new Stream("models/walk.Cycle.BVH");
		// The extension follows the last dot and keeps its case.
		assertEquals("BVH", settings.getFormatExtension());
		assertEquals("walk.Cycle.BVH", settings.getId());
		// Only the last extension is removed.
		assertEquals("walk.Cycle", settings.getDefaultSkinAnimName());
		settings.id = "hero";
		// An explicit id overrides the name from the stream.
		assertEquals("hero", settings.getId());
	}

	@Test
	public void tokenizerSplitsAtWhiteSpaceAndKeepsQuotedNames() throws Exception {
		final String text = "MD5Version 10 // comment \"x\n\tjoints {\n \"left  arm\" -1 ( 0.5 ) \"\" \"one\"\n}";
		final FileTokenizer tokens = new FileTokenizer(new Stream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "a.md5mesh"));
		tokens.open();
		assertEquals("MD5Version", tokens.nextString());
		assertEquals(10, tokens.nextInt());
		// "//" is an ordinary token; ignoreLine then skips the rest of the line, unbalanced quote
		// included.
		assertEquals("//", tokens.nextString());
		tokens.ignoreLine();
		assertEquals("joints", tokens.nextString());
		// Skips "{".
		tokens.ignoreToken();
		// Starting from the token "\"left", reading continues to the closing quote and keeps both
		// inner spaces.
		assertEquals("left  arm", tokens.nextStringWithSpace(tokens.nextString()));
		assertEquals(-1, tokens.nextInt());
		// Skips "(".
		tokens.ignoreToken();
		assertEquals(0.5f, tokens.nextFloat(), 0f);
		tokens.ignoreToken();
		// With null the call reads its own first token; the empty quoted string yields "".
		assertEquals("", tokens.nextStringWithSpace(null));
		assertEquals("one", tokens.nextStringWithSpace(null));
		assertEquals("}", tokens.nextString());
		assertFalse(tokens.hasMoreTokens());
		// Reading past the end throws EOFException.
		assertThrows(EOFException.class, tokens::nextString);
		tokens.close();
	}

	@Test
	public void textureListTakesAndRecordsLibraryParams() {
		final TextureLibrary library = new TextureLibrary();
		final TextureParam known = new TextureParam().setAlphaTestThreshold(77);
		library.add("known.png", known);
		final TextureParam fallback = new TextureParam();
		final TextureList list = new TextureList(null).setDefaultTextureParam(fallback).setTextureLibrary(library);
		final ITexture image = new TextureByte(3, 2, 2, 1);
		list.read(list.use("known.png"), new ITexture[]{image}, null);
		list.read(list.use("new.png"), new ITexture[]{image}, null);
		// A name already in the library keeps its own parameter object.
		assertSame(known, library.get("known.png"));
		assertTrue(library.contains("new.png"));
		// A new name is recorded, with a parameter object that is not the fallback instance
		// itself.
		assertNotSame(fallback, library.get("new.png"));
		assertNull(library.get("other.png"));
	}

	@Test
	public void normalMapOfASlopeLeansAgainstIt() {
		// Both rows ramp by 64 per step in x.
		final TextureByte heights = new TextureByte(1, 4, 2, 1, new byte[]{0, 64, (byte) 128, (byte) 192, 0, 64, (byte) 128, (byte) 192});
		final ITexture normals = NormalMapGenerator.convertToDot3(heights, 0, false);
		// A rise of 64/255 per step in x gives the normal (−64/255, 0, 1); channels store n·0.5 +
		// 0.5 scaled to 255.
		final Vec3 expected = new Vec3(-64 / 255f, 0, 1);
		expected.normalize();
		for(int x = 0; x < 4; x++) {
			assertEquals(Math.round((expected.x * 0.5f + 0.5f) * 255), normals.getChannel(0, 0, 0, x, 1, 0) & 0xff);
			// There is no slope in y, so the middle channel is 128.
			assertEquals(128, normals.getChannel(0, 0, 1, x, 1, 0) & 0xff);
			assertEquals(Math.round((expected.z * 0.5f + 0.5f) * 255), normals.getChannel(0, 0, 2, x, 1, 0) & 0xff);
		}
		// With wrapping, the left edge's neighbour is the 192 on the far side, so its x channel
		// rises above 128.
		final ITexture wrapped = NormalMapGenerator.convertToDot3(heights, 0, true);
		assertTrue((wrapped.getChannel(0, 0, 0, 0, 0, 0) & 0xff) > 128);
	}

	@Test
	public void concavePolygonSplitsIntoTrianglesInside() {
		// An L shape whose normal is +y (z to x runs counter-clockwise); its area is 3.
		final float[][] xz = {{0, 0}, {0, 2}, {1, 2}, {1, 1}, {2, 1}, {2, 0}};
		final Array<Vec3> positions = new Array<Vec3>();
		final VertexIndexed[] polygon = new VertexIndexed[xz.length];
		for(int i = 0; i < xz.length; i++) {
			positions.add(new Vec3(xz[i][0], 0, xz[i][1]));
			// Position index i; the other indices are 0.
			polygon[i] = new VertexIndexed(i, 0, 0, 0, 0, 0);
		}
		final FaceIndexed[] faces = Triangulation.triangulate(polygon, positions);
		// A six-vertex polygon splits into 6 − 2 = 4 triangles.
		assertEquals(4, faces.length);
		float area = 0;
		for(final FaceIndexed face: faces) {
			final Vec3 a = positions.get(face.getPositionID(0)), b = positions.get(face.getPositionID(1)), c = positions.get(face.getPositionID(2));
			// This is the y of (b − a) × (c − a), using (z, x) order; positive means the polygon's
			// own winding, and half of it is the triangle's area.
			final float normalY = (b.z - a.z) * (c.x - a.x) - (b.x - a.x) * (c.z - a.z);
			assertTrue(normalY > 0);
			area += normalY / 2;
		}
		assertEquals(3f, area, 1e-6f);
		// Two vertices make no triangle.
		assertEquals(0, Triangulation.triangulate(new VertexIndexed[]{polygon[0], polygon[1]}, positions).length);
	}

	@Test
	public void keyFramerMergesTracksAtEveryKeyTime() {
		final KeyFramer framer = new KeyFramer();
		// Position keys at 0 and 10 plus a rotation key at 5 merge into frames at times 0, 5 and
		// 10.
		framer.posMap.put(0f, new Vec3(0, 0, 0));
		framer.posMap.put(10f, new Vec3(10, 0, 0));
		framer.rotMap.put(5f, new Quat().setAxisAngle(Vec3.AXIS_Y, 1f));
		final KeyFrame<Transform> frames = framer.buildKeyFrame();
		assertEquals(3, frames.size());
		assertEquals(5f, frames.getTimeAt(1), 0f);
		// The position at time 5 is interpolated to x = 5.
		assertEquals(5f, frames.getValueAt(1).getPosition(new Vec3()).x, 1e-6f);
		final Quat held = frames.getValueAt(2).getRotation(new Quat());
		// At time 10 the rotation is held from its only key.
		assertEquals(new Quat().setAxisAngle(Vec3.AXIS_Y, 1f).y, held.y, 1e-6f);
		// No tracks give no frames.
		assertTrue(new KeyFramer().buildKeyFrame().isEmpty());
	}
}
