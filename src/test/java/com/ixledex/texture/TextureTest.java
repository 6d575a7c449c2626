/*
 * Round-trips textures through the TextureIO registry and checks each path on exact or near-exact
 * pixel values: PNG, JPEG (with and without the CMYK switch), a registered PSD reader and writer,
 * and DXT1/3/5 DDS files. It also covers direct DXT1 block decoding and the TextureUtils resize,
 * clip and copy helpers. Pixels are set row by row with y counted from the bottom row, and colours
 * hold red in the low byte. TextureIO.JPG_CMYK_SUPPORT is static shared state, so any test that
 * changes it sets it back to false.
 */
package com.ixledex.texture;

import app.render.PsdTextureIO;

import com.ixledex.io.Stream;
import com.ixledex.math.Area;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureDXT5;
import com.ixledex.texture.format.TextureFloat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class TextureTest {
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; file() places its streams
	 * there.
	 */
	@Rule public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 0xf8 is the 5-bit maximum 31 shifted left by 3, which is what a 565 red decodes to, so this
	 * red survives DXT compression exactly.
	 */
	private static final int RED = 0xff0000f8;
	private static final int BLACK = 0xff000000;

	private Stream file(final String name) {
		return new Stream(new File(this.folder.getRoot(), name).getPath());
	}

	/**
	 * Fills pixels in row-major order: colour i goes to x = i % w, y = i / w. Any pixels past the
	 * given colours keep their initial value.
	 */
	private static TextureByte texture(final int ch, final int w, final int h, final int... colors) {
		final TextureByte tex = new TextureByte(ch, w, h, 1);
		for ( int i = 0; i < colors.length; ++i )
			tex.setColor(0, 0, i % w, i / w, 0, colors[i]);
		return tex;
	}

	/**
	 * Writes to the stream and then reads the same path back, so the reader is chosen by the
	 * file's extension. Only the .dds cases pass a format; the others pass null.
	 */
	private static ITexture roundTrip(final Stream stream, final ITexture tex, final Dds.DdsFormat format) throws IOException {
		final TextureWriterParam param = new TextureWriterParam(stream);
		param.ddsFormat = format;
		TextureIO.get().writeTexture(param, tex);
		return TextureIO.get().readTexture(stream);
	}

	@Test
	public void pngKeepsEveryPixelAndJpegKeepsColoursAndOrientation() throws IOException {
		// This is a 3x2 RGBA texture whose alpha values include 0, 0x40 and 0x80. PNG must return
		// every pixel unchanged.
		final TextureByte rgba = texture(4, 3, 2, 0xff0000ff, 0x80ff0000, 0x00000000, 0xff102030, 0x40ffffff, 0xffabcdef);
		final ITexture png = roundTrip(this.file("a.png"), rgba, null);
		for ( int i = 0; i < 6; ++i )
			assertEquals(rgba.getColor(0, 0, i % 3, i / 3, 0), png.getColor(0, 0, i % 3, i / 3, 0));
		// rows run from the bottom: row 0 red, the top rows blue
		final TextureByte rgb = new TextureByte(3, 16, 16, 1);
		// i < 64 covers the first 4 rows of 16, so red fills rows 0 to 3 and blue fills the rest.
		for ( int i = 0; i < 256; ++i )
			rgb.setColor(0, 0, i % 16, i / 16, 0, i < 64 ? 0xff0000ff : 0xffff0000);
		// The JPEG path runs twice, once with the CMYK switch off and once with it on.
		for ( final boolean toolkit : new boolean[] { false, true } ) {
			TextureIO.JPG_CMYK_SUPPORT = toolkit;
			final ITexture jpg = roundTrip(this.file("b.jpg"), rgb, null);
			assertEquals(3, jpg.getNumChannels());
			// Rows 0 and 15 lie far from the colour edge at row 4, so JPEG ringing stays within
			// the tolerance of 12 per channel.
			for ( final int y : new int[] { 0, 15 } ) {
				final int c = jpg.getColor(0, 0, 8, y, 0);
				final int expected = rgb.getColor(0, 0, 8, y, 0);
				// Only the three colour bytes are compared, because the JPEG result has 3
				// channels.
				for ( int shift = 0; shift < 24; shift += 8 )
					assertEquals(expected >> shift & 0xff, c >> shift & 0xff, 12);
			}
		}
		TextureIO.JPG_CMYK_SUPPORT = false;
	}

	@Test
	public void cmykJpegReadTheReadersWayKeepsItsColours() throws IOException {
		// The finally block restores the static switch even when an assertion fails.
		TextureIO.JPG_CMYK_SUPPORT = true;
		try {
			// red above green; rows run from the bottom
			final ITexture jpg = TextureIO.get().readTexture(new Stream(TextureTest.class.getResource("cmyk.jpg").getPath()));
			// y = 2 is near the bottom, where the image is green; y = 13 is near the top, where it
			// is red.
			final int green = jpg.getColor(0, 0, 4, 2, 0), red = jpg.getColor(0, 0, 4, 13, 0);
			// The hex colour is the failure message. The red byte must be high and the green byte
			// low.
			assertTrue(Integer.toHexString(red), (red & 0xff) > 180 && (red >> 8 & 0xff) < 120);
			assertTrue(Integer.toHexString(green), (green >> 8 & 0xff) > 180 && (green & 0xff) < 120);
		} finally {
			TextureIO.JPG_CMYK_SUPPORT = false;
		}
	}

	@Test
	public void registryDispatchesByExtensionAndRefusesUnreadableFiles() throws IOException {
		// The name ends in .png but the content is 4 bytes of junk. The extension alone makes it
		// count as readable, and reading it then yields null instead of throwing.
		final Stream garbage = this.file("bad.png");
		Files.write(new File(garbage.getPath()).toPath(), new byte[] { 1, 2, 3, 4 });
		assertTrue(TextureIO.get().isReadSupported(garbage));
		assertNull(TextureIO.get().readTexture(garbage));
		assertFalse(TextureIO.get().isReadSupported(this.file("a.xyz")));
		try {
			// Writing to an extension with no registered writer throws IOException.
			TextureIO.get().writeTexture(new TextureWriterParam(this.file("a.xyz")), texture(1, 1, 1));
			fail();
		} catch (final IOException expected) {
		}
		final Stream psd = this.file("c.psd");
		// unregister returns true because the PSD handler was registered. register returns true
		// the first time and false for the duplicate.
		assertTrue(TextureIO.get().unregister(PsdTextureIO.class));
		assertFalse(TextureIO.get().isReadSupported(psd));
		assertTrue(TextureIO.get().register(PsdTextureIO.class) && !TextureIO.get().register(PsdTextureIO.class));
		// In this 2x2 texture the third colour lands at x 0, y 1, which is the pixel read back.
		final ITexture read = roundTrip(psd, texture(3, 2, 2, RED, BLACK, 0xff00fc00, 0xffffffff), null);
		assertEquals(0xff00fc00, read.getColor(0, 0, 0, 1, 0));
	}

	@Test
	public void handMadeDxt1BlockDecodesToItsPalette() {
		// colour0 red 565 0xF800, colour1 black; rows use indices 0, 1, 2 and 3
		final byte[] block = { 0x00, (byte) 0xf8, 0x00, 0x00, 0x00, 0x55, (byte) 0xaa, (byte) 0xff };
		final TextureDXT1 dxt = new TextureDXT1(4, 4, 1, 1, block);
		assertEquals(RED, dxt.getColor(0, 0, 3, 0, 0));
		assertEquals(BLACK, dxt.getColor(0, 0, 0, 1, 0));
		assertEquals(0xff0000a0, dxt.getColor(0, 0, 1, 2, 0)); // (2 * 31 + 0) / 3 = 20, << 3
		// (31 + 2 * 0) / 3 = 10, and 10 << 3 = 0x50.
		assertEquals(0xff000050, dxt.getColor(0, 0, 2, 3, 0));
		// The copy is uncompressed but keeps the decoded colours.
		final ITexture copy = TextureUtils.copy(dxt);
		assertEquals(Dds.DdsFormat.NoCompression, TextureUtils.getFormat(copy));
		assertEquals(0xff0000a0, copy.getColor(0, 0, 1, 2, 0));
	}

	@Test
	public void ddsBlockFormatsRoundTripExactColours() throws IOException {
		// 4x12: three block rows, so the flips on writing and reading swap the outer blocks and reverse the rows of all three
		final int[] opaque = new int[48];
		final int[] alpha = new int[48];
		for ( int i = 0; i < 48; ++i ) {
			opaque[i] = i < 8 || (i >= 16 && i < 20) ? RED : BLACK;
			alpha[i] = i % 4 < 2 && i >= 4 ? RED : 0x00000000;
		}
		final ITexture dxt1 = roundTrip(this.file("a.dds"), texture(3, 4, 12, opaque), Dds.DdsFormat.DXT1);
		final ITexture dxt3 = roundTrip(this.file("b.dds"), texture(4, 4, 12, alpha), Dds.DdsFormat.DXT3);
		final ITexture dxt5 = roundTrip(this.file("c.dds"), texture(4, 4, 12, alpha), Dds.DdsFormat.DXT5);
		// The reader keeps DDS data in its compressed form instead of expanding it.
		assertTrue(dxt1 instanceof TextureDXT1 && dxt3 instanceof TextureDXT3 && dxt5 instanceof TextureDXT5);
		for ( int i = 0; i < 48; ++i ) {
			assertEquals(opaque[i], dxt1.getColor(0, 0, i % 4, i / 4, 0));
			assertEquals(alpha[i], dxt3.getColor(0, 0, i % 4, i / 4, 0));
			assertEquals(alpha[i], dxt5.getColor(0, 0, i % 4, i / 4, 0));
		}
	}

	@Test
	public void resizeAveragesBoxesRepeatsWhenEnlargingAndDropsAlpha() {
		final TextureByte src = texture(1, 4, 2, 0, 10, 20, 30, 40, 50, 60, 70);
		// Each target pixel averages a 2x2 box: (0 + 10 + 40 + 50) / 4 = 25 and (20 + 30 + 60 +
		// 70) / 4 = 45.
		final TextureByte half = TextureUtils.resize(new TextureByte(1, 2, 1, 1), 0, 0, src, 0, 0);
		assertEquals(25, half.getChannel(0, 0, 0, 0, 0, 0));
		assertEquals(45, half.getChannel(0, 0, 0, 1, 0, 0));
		final ITexture wide = TextureUtils.resize(texture(1, 2, 1, 7, 9), 4, 1, 1);
		// Enlarging from 2 to 4 wide repeats each value instead of blending between them.
		assertArrayEquals(new byte[] { 7, 7, 9, 9 }, wide.getRaw());
		// Resizing into a 3-channel target drops the 0x80 alpha, and the pixel reads back as
		// opaque 0xff.
		final TextureByte rgb = TextureUtils.resize(new TextureByte(3, 1, 1, 1), 0, 0, texture(4, 1, 1, 0x80102030), 0, 0);
		assertFalse(rgb.hasAlpha());
		assertEquals(0xff102030, rgb.getColor(0, 0, 0, 0, 0));
	}

	@Test
	public void clipCopiesTheAreaCountedFromTheBottomRow() {
		final int[] values = new int[16];
		for ( int i = 0; i < 16; ++i )
			values[i] = i;
		final TextureByte src = texture(1, 4, 4, values);
		// The area starts at x 1, y 2 and is 2 by 2. Row 2 holds 8 to 11 and row 3 holds 12 to 15,
		// which gives 9, 10, 13, 14.
		assertArrayEquals(new byte[] { 9, 10, 13, 14 }, TextureUtils.clip(src, new Area(1, 2, 2, 2)).getRaw());
		try {
			// x 3 plus width 2 runs past the width of 4, so clip throws.
			TextureUtils.clip(src, new Area(3, 0, 2, 1));
			fail();
		} catch (final IllegalArgumentException expected) {
		}
	}

	@Test
	public void halfFloatTextureTakesOneFloatPerComponent() {
		final TextureFloat half = new TextureFloat(16, 2, 2, 1, true, 1, 1);
		// Four floats fill the 2x2 texture row by row: (0,0) = 0.5, (1,0) = 1, (0,1) = 0.25, (1,1)
		// = 0.
		half.set(new float[] { 0.5f, 1, 0.25f, 0 });
		assertEquals(0.25f, half.getChannelF(0, 0, 0, 1, 0), 0);
		assertEquals(1, half.getChannelF(0, 0, 1, 0, 0), 0);
	}
}
