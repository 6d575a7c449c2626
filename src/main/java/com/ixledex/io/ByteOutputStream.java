package com.ixledex.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes primitives in a fixed byte order, the counterpart of ByteInputStream: what one writes in
 * an order the other reads back in the same order.
 */
public final class ByteOutputStream implements Closeable
{
	private final Stream source;
	private final OutputStream stream;
	private final ByteOrder order;
	/**
	 * Shared by every multi-byte write, so one instance must not be written from two threads at once.
	 */
	private final byte[] scratch = new byte[4];
	
	public ByteOutputStream(final Stream source) throws IOException
	{
		this(source, ByteOrder.nativeOrder());
	}
	
	/**
	 * Opens the source for writing at once; close() closes it again.
	 */
	public ByteOutputStream(final Stream source, final ByteOrder order) throws IOException
	{
		this.source = source;
		this.order = order;
		this.stream = buffered(source.openOut());
	}
	
	public ByteOutputStream(final OutputStream outputStream)
	{
		this(outputStream, ByteOrder.nativeOrder());
	}
	
	public ByteOutputStream(final OutputStream outputStream, final ByteOrder order)
	{
		this.source = null;
		this.order = order;
		this.stream = buffered(outputStream);
	}
	
	private static OutputStream buffered(final OutputStream outputStream)
	{
		// An already buffered stream is not wrapped twice.
		return (outputStream instanceof BufferedOutputStream) ? outputStream
			: new BufferedOutputStream(outputStream, ByteInputStream.BUFFER_SIZE);
	}
	
	/**
	 * Flushes pending bytes and closes the stream, and the Stream source when there is one.
	 */
	@Override
	public final void close() throws IOException
	{
		try
		{
			this.stream.close();
		}
		finally
		{
			if(this.source != null)
				this.source.close();
		}
	}
	
	public final void writeByte(final int value) throws IOException
	{
		this.stream.write(value);
	}
	
	public final void writeBytes(final byte[] bytes, final int index, final int count) throws IOException
	{
		this.stream.write(bytes, index, count);
	}
	
	public final void writeShort(final short value) throws IOException
	{
		final int v = value;
		if(this.order == ByteOrder.LITTLE_ENDIAN)
		{
			this.scratch[0] = (byte) v;
			this.scratch[1] = (byte) (v >> 8);
		}
		else
		{
			this.scratch[0] = (byte) (v >> 8);
			this.scratch[1] = (byte) v;
		}
		this.stream.write(this.scratch, 0, 2);
	}
	
	public final void writeChars(final char[] chars, final int index, final int count) throws IOException
	{
		for(int i=0;i<count;++i)
			writeShort((short) chars[index + i]);
	}
	
	public final void writeInt(final int value) throws IOException
	{
		// 0x01020304 gives bytes 04 03 02 01 little-endian and 01 02 03 04 otherwise.
		if(this.order == ByteOrder.LITTLE_ENDIAN)
		{
			this.scratch[0] = (byte) value;
			this.scratch[1] = (byte) (value >> 8);
			this.scratch[2] = (byte) (value >> 16);
			this.scratch[3] = (byte) (value >> 24);
		}
		else
		{
			this.scratch[0] = (byte) (value >> 24);
			this.scratch[1] = (byte) (value >> 16);
			this.scratch[2] = (byte) (value >> 8);
			this.scratch[3] = (byte) value;
		}
		this.stream.write(this.scratch, 0, 4);
	}
	
	public final void writeInts(final int[] ints, final int index, final int count) throws IOException
	{
		for(int i=0;i<count;++i)
			writeInt(ints[index + i]);
	}
	
	public final void writeFloat(final float value) throws IOException
	{
		writeInt(Float.floatToRawIntBits(value));
	}
	
	public final void writeFloats(final float[] floats, final int index, final int count) throws IOException
	{
		for(int i=0;i<count;++i)
			writeInt(Float.floatToRawIntBits(floats[index + i]));
	}
}
