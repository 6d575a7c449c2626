/*
 * Tests the low-level IO helpers: binary writing and reading in both byte orders, text parsing and
 * formatting of vectors, numbers, booleans and enums, path arithmetic on Stream, opening streams
 * from files, the classpath or memory, and a seekable input stream with views. Each test builds
 * its own data; the file tests use a temporary folder that JUnit clears after each test.
 */
package com.ixledex.io;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class StreamTest
{
	/**
	 * A fresh directory per test; the file tests create and read files here.
	 */
	@Rule public final TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void byteOutputIsReadBackByByteInputInBothOrdersAndModes() throws IOException
	{
		// Each byte order is written once and then read back in both input modes.
		for(final ByteOrder order: new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN })
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ByteOutputStream out = new ByteOutputStream(bytes, order);
			// 0x01020304 puts 4 first in little-endian and 1 first in big-endian, which the check
			// on data[0] confirms.
			out.writeInt(0x01020304);
			// Read back as 0xfe (254), not -2, so readByte returns the unsigned value.
			out.writeByte(0xfe);
			out.writeShort((short) -2);
			out.writeFloat(-1.5f);
			// Offset 1 and count 2 write only 8 and 7.
			out.writeBytes(new byte[] { 9, 8, 7 }, 1, 2);
			// The euro sign is above 0xff, so this checks that a full char survives and not just
			// its low byte.
			out.writeChars(new char[] { 'x', '\u20ac' }, 0, 2);
			out.writeInts(new int[] { -1, 0x7fff0000 }, 0, 2);
			// JUnit's float array check treats NaN as equal to NaN, so the NaN element must come
			// back as NaN.
			out.writeFloats(new float[] { 0.25f, Float.NaN }, 0, 2);
			out.close();
			final byte[] data = bytes.toByteArray();
			assertEquals(order == ByteOrder.LITTLE_ENDIAN ? 4 : 1, data[0]);
			for(final boolean preload: new boolean[] { false, true })
			{
				// The same bytes must read identically whether or not preloading is on; open() is
				// called first in both modes.
				final ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(data), order, preload);
				in.open();
				assertEquals(0x01020304, in.readInt());
				assertEquals(0xfe, in.readByte());
				assertEquals(-2, in.readShort());
				assertEquals(-1.5f, in.readFloat(), 0f);
				final byte[] two = new byte[2];
				final char[] chars = new char[2];
				final int[] ints = new int[2];
				final float[] floats = new float[2];
				in.readBytes(two, 0, 2);
				in.readChars(chars, 0, 2);
				in.readInts(ints, 0, 2);
				in.readFloats(floats, 0, 2);
				assertArrayEquals(new byte[] { 8, 7 }, two);
				assertArrayEquals(new char[] { 'x', '\u20ac' }, chars);
				assertArrayEquals(new int[] { -1, 0x7fff0000 }, ints);
				assertArrayEquals(new float[] { 0.25f, Float.NaN }, floats, 0f);
			}
		}
	}
	
	@Test
	public void parserUtilsReadsSpaceOrCommaSeparatedValuesAndReadsBackWhatItWrites()
	{
		// Comma, space and tab all separate values, and leading and trailing blanks are ignored.
		final Vec3 v = ParserUtils.parseVec3(" 1, 2.5\t-3 ");
		assertEquals(-3f, v.z, 0f);
		assertArrayEquals(new int[] { 4, -5, 6 }, ParserUtils.parseInts("4,-5 ,6"));
		// A blank string gives an empty array, not an error.
		assertEquals(0, ParserUtils.parseFloats("  ").length);
		// Matching is case-insensitive: "TRUE" reads as true.
		assertTrue(ParserUtils.parseBool("TRUE"));
		// Parse, write, parse again: 0.1 and 3e3 must survive the round trip, and 0.1 + 3000
		// checks x and z together.
		final Vec4 w = ParserUtils.parseVec4(ParserUtils.writeVec4(ParserUtils.parseVec4("0.1 2 3e3 -4")));
		assertEquals(0.1f + 3000f, w.x + w.z, 0f);
		assertArrayEquals(new boolean[] { true, false }, ParserUtils.parseBools(ParserUtils.writeBools(new boolean[] { true, false })));
		final Enum<?>[] units = ParserUtils.parseEnums(TimeUnit.class, ParserUtils.writeEnums(new TimeUnit[] { TimeUnit.DAYS, TimeUnit.SECONDS }));
		assertArrayEquals(new TimeUnit[] { TimeUnit.DAYS, TimeUnit.SECONDS }, units);
		// The returned array has the runtime type TimeUnit[], not Enum[].
		assertEquals(TimeUnit[].class, units.getClass());
	}
	
	@Test
	public void parserUtilsRejectsBadText()
	{
		// Wrong value counts (two for a Vec3, three for a Vec2i), a decimal for an int, a
		// non-number, a word other than true or false, and an enum name TimeUnit lacks must each
		// throw IllegalArgumentException.
		for(final Runnable bad: new Runnable[] {
			() -> ParserUtils.parseVec3("1 2"),
			() -> ParserUtils.parseVec2i("1 2 3"),
			() -> ParserUtils.parseInt("1.5"),
			() -> ParserUtils.parseFloats("1 x"),
			() -> ParserUtils.parseBool("yes"),
			() -> ParserUtils.parseEnums(TimeUnit.class, "DAYS WEEKS") })
		{
			try { bad.run(); fail(); } catch(IllegalArgumentException expected) { /* NumberFormatException too */ }
		}
		final IOException io = new IOException();
		// An IOException comes back unchanged; any other exception is wrapped as the cause.
		assertSame(io, ParserUtils.toIOException(io));
		final IllegalStateException state = new IllegalStateException();
		assertSame(state, ParserUtils.toIOException(state).getCause());
	}
	
	@Test
	public void streamPathParts()
	{
		// The location joins the base with the path's own folders: "models" plus "tex" gives
		// "models/tex".
		final Stream s = new Stream("models", "tex/wood.tar.gz");
		assertEquals("models/tex", s.getLocation());
		assertEquals("wood.tar.gz", s.getName());
		// Only the part after the last dot counts: "gz", not "tar.gz"; withExtension replaces just
		// that part.
		assertEquals("gz", s.getExtension());
		assertEquals("models/tex/wood.tar.png", s.withExtension("png").getPath());
		// Backslash paths split too; a name with no dot has an empty extension, and withExtension
		// then appends one.
		assertEquals("", new Stream("a\\b\\noext").getExtension());
		assertEquals("a\\b\\noext.dds", new Stream("a\\b\\noext").withExtension("dds").getPath());
		// A file at the root keeps "/" as its location instead of an empty string.
		assertEquals("/", new Stream("/x.png").getLocation());
		assertEquals("a/", Stream.appendsSeparator("a"));
		// ".." cancels the folder before it and "." drops out, as does a trailing separator; a
		// ".." with nothing left to cancel is kept, and the result is joined with the separator
		// given.
		assertEquals("c/d", new Stream("a/b/../../c/./d/").flattenRelativePath('/').getPath());
		assertEquals("..\\t\\x.png", new Stream("m/../../t/x.png").flattenRelativePath('\\').getPath());
		// Above an absolute root ".." is dropped, so "/../x" becomes "/x".
		assertEquals("/x", new Stream("/../x").flattenRelativePath('/').getPath());
		// The receiver is made relative to the argument.
		assertEquals("b" + File.separator + "c.png", new Stream("/r/a/b/c.png").relativize(new Stream("/r/a")).getPath());
		// Two streams are equal once ".." is resolved: "a/b/../c" equals "a" plus "c".
		assertEquals(new Stream("a/b/../c"), new Stream("a", "c"));
	}
	
	@Test
	public void streamOpensFilesThenClasspathResourcesThenMemory() throws IOException
	{
		final File file = this.folder.newFile("page.txt");
		Files.write(file.toPath(), "hi".getBytes(StandardCharsets.UTF_8));
		final Stream onDisk = new Stream(file.getPath());
		assertEquals("hi", Stream.streamToString(onDisk));
		
		// A leading-slash path that is not a file on disk resolves as a classpath resource; 0xca
		// is the first byte of every Java class file.
		final Stream resource = new Stream("/com/ixledex/io/StreamTest.class");
		assertTrue(resource.exists());
		assertEquals((byte) 0xca, resource.readFully()[0]);
		
		// Neither the file nor any variant exists yet, so open() without fallback throws
		// FileNotFoundException.
		final Stream missing = new Stream(this.folder.getRoot().getPath(), "none.png");
		assertFalse(missing.exists());
		try { missing.open(); fail(); } catch(FileNotFoundException expected) { }
		
		// open(true) falls back on the same base name with another extension.
		this.folder.newFile("none.jpg");
		missing.open(true);
		// getRealStream reports the stream that was really opened, here the .jpg.
		assertEquals("jpg", missing.getRealStream().getExtension());
		missing.close();
		
		// An in-memory stream is rewound on every open.
		final Stream memory = new Stream(new ByteArrayInputStream(new byte[] { 1, 2 }), "m.bin");
		assertEquals(2, memory.readFully().length);
		assertEquals(2, memory.readFully().length);
		
		// sub/dir does not exist beforehand, yet openOut succeeds, so missing folders get created.
		final Stream out = new Stream(this.folder.getRoot().getPath(), "sub/dir/out.bin");
		// The output is closed before being read back, so the copied bytes are complete.
		onDisk.copyTo(out.openOut());
		out.close();
		assertEquals("hi", Stream.streamToString(out));
	}
	
	@Test
	public void randomAccessStreamSeeksBackAndViewsKeepTheirOwnPosition() throws IOException
	{
		// Wraps a plain input stream so it can be seeked and its size asked for.
		final RandomAccessInputStream in = new RandomAccessInputStream(new ByteArrayInputStream(new byte[] { 10, 11, 12, 13 }));
		assertEquals(10, in.read());
		// The size of 4 is reported even though only one byte has been read.
		assertEquals(4L, in.size());
		in.setPosition(3);
		assertEquals(13, in.read());
		// At the end a bulk read returns -1, as for any InputStream.
		assertEquals(-1, in.read(new byte[2], 0, 2));
		// The view starts at position 0 and reads 10 and 11, while the original stays at 4.
		final RandomAccessInputStream view = in.view();
		final byte[] two = new byte[2];
		assertEquals(2, view.read(two));
		assertArrayEquals(new byte[] { 10, 11 }, two);
		assertEquals(4L, in.getPosition());
	}
}
