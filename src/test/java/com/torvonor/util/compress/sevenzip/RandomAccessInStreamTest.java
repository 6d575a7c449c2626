/*
 * Checks that seeking from the end of a 100-byte stream counts back from its size, and that a read
 * there gets only the remaining bytes.
 */
package com.torvonor.util.compress.sevenzip;

import net.sf.sevenzipjbinding.IInStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.*;

public class RandomAccessInStreamTest {
	@Test
	public void seekFromTheEndCountsFromTheSize() throws Exception {
		final RandomAccessInStream in = new RandomAccessInStream(new ByteArrayInputStream(new byte[100]));
		assertEquals(100, in.seek(0, IInStream.SEEK_END));
		assertEquals(90, in.seek(-10, IInStream.SEEK_END));
		assertEquals(10, in.read(new byte[20]));
	}
}
