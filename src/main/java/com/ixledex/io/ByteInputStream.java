/*
 * Decodes bytes, primitives and strings from an input in a fixed byte order, native unless given,
 * and counts consumed bytes in position. In streaming mode each multibyte value is read into
 * scratch and built up by shifts. In preload mode open() copies the whole input into a direct
 * ByteBuffer set to the same order, and reads use its getters. Preload mode needs open() before
 * any read, because buffer is only filled there. A Stream source lets the input be reopened, which
 * close/open and backward seek rely on.
 */
package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public final class ByteInputStream implements Closeable
{
	public static final int READ_IN_MEMORY_THRESHOLD = 1024 * 1024 * 4;
	/**
	 * 128 KiB; used for the BufferedInputStream wrapper and as the minimum chunk size when
	 * preloading.
	 */
	public static final int BUFFER_SIZE              = 1024 * 128;
	
	private final Stream source;
	private InputStream stream;
	private final ByteOrder order;
	/**
	 * Bytes consumed since open. In preload mode the bulk reads copy it back into buffer's
	 * position, so the two must stay equal.
	 */
	private long position;
	private boolean preload;
	
	private boolean inMemory;
	private ByteBuffer buffer;
	/**
	 * Holds the bytes of one 2- or 4-byte value during streaming decoding; readLong fills it
	 * twice.
	 */
	private final byte[] scratch = new byte[4];
	
	public ByteInputStream(Stream source)
	{
		this(source, ByteOrder.nativeOrder());
	}
	
	public ByteInputStream(Stream source, ByteOrder order)
	{
		this.source = source;
		this.order = order;
		this.position = 0L;
		// Preload is always off with a Stream source, so these instances read in streaming mode.
		this.preload = false;
		
		// get input stream
		this.setStream(source.getStream());
	}
	
	public ByteInputStream(InputStream inputStream, boolean preload)
	{
		this(inputStream, ByteOrder.nativeOrder(), preload);
	}
	
	public ByteInputStream(InputStream inputStream, ByteOrder order, boolean preload)
	{
		this.source = null;
		this.order = order;
		this.position = 0L;
		this.preload = preload;
		
		// get input stream
		this.setStream(inputStream);
	}
	
	public final void open() throws IOException
	{
		// A closed instance can be reopened only through its Stream source; one built on a plain
		// InputStream throws IllegalStateException instead.
		if(stream == null)
		{
			if(source != null)
			{
				close(); // reset
				setStream(source.open()); // open (again)
			}
			else
				throw new IllegalStateException();
		}
		if(inMemory)
		{
			// Reads to end of stream into chunks of at least BUFFER_SIZE bytes while counting the
			// total, then copies them into one direct buffer of exactly that size.
			Array<byte[]> chunks = new Array<>(20);
			int totalSize = 0;
			byte[] chunk = null;
			int chunkIndex = 0;
			int readed;
			while(true)
			{
				if(chunk == null || chunkIndex == chunk.length)
				{
					// Only full chunks are stored here; the last, partly filled chunk is copied
					// separately below using its fill count.
					if(chunk != null)
						chunks.add(chunk);
					chunk = new byte[MathFunc.max(BUFFER_SIZE, stream.available())];
					chunkIndex = 0;
				}
				if((readed = stream.read(chunk, chunkIndex, chunk.length - chunkIndex)) == -1)
					break;
				if(readed > 0)
				{
					totalSize += readed;
					chunkIndex += readed;
				}
			}
			buffer = ByteBuffer.allocateDirect(totalSize);
			// The buffer gets the same order as the streaming decoder, so getShort, getInt and the
			// rest give the same values.
			buffer.order(this.order);
			
			for(int i=0;i<chunks.size();++i)
			{
				byte[] content = chunks.get(i);
				buffer.put(content, 0, content.length);
			}
			if(chunkIndex > 0)
				buffer.put(chunk, 0, chunkIndex);
			
			// The puts leave the position at the end, so it is moved back to 0 before any read.
			buffer.rewind();
		}
		position = 0L;
	}
	
	private final void setStream(InputStream inputStream)
	{
		// In preload mode the stream is left unwrapped because open() reads it in large blocks;
		// streams that are already buffered are not wrapped twice.
		this.inMemory = (this.preload);
		if(inputStream == null || this.inMemory || inputStream instanceof BufferedInputStream)
			this.stream = inputStream;
		else
			this.stream = new BufferedInputStream(inputStream, BUFFER_SIZE);
	}
	
	public final boolean isOpened()
	{
		// Also true when stream was cleared but the Stream source still returns a stream from
		// getStream().
		return (stream != null || (source != null && source.getStream() != null));
	}
	
	@Override
	public final void close()
	{
		// With a source, source.close() does the closing; only a plain stream is closed here, and
		// a failure there is logged, not thrown.
		if(source != null)
		{
			source.close();
		}
		else if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(IOException exc)
			{
				Log.printStack(exc);
			}
		}
		stream = null;
		position = 0L;
		buffer = null;
	}
	
	public final int readByte() throws IOException
	{
		if(inMemory)
		{
			position += 1L;
			int value = (buffer.get()) & 0xff;
			return value;
		}
		else
		{
			int value = stream.read();
			position += 1L;
			return value;
		}
	}
	
	public final int readBytes(byte[] buffer, int index, int count) throws IOException
	{
		if(inMemory)
		{
			// ByteBuffer.get throws BufferUnderflowException when fewer than count bytes remain,
			// so this branch either returns count or fails.
			this.buffer.get(buffer, index, count);
			position += count;
			return count;
		}
		else
		{
			
			int readd;
			int total = count;
			// InputStream.read may deliver fewer bytes than asked, so it repeats until count bytes
			// arrive or the stream ends; at the end the return value is smaller than count.
			while(total > 0)
			{
				if((readd = stream.read(buffer, index, total)) >= 0)
				{
					if(readd > 0)
					{
						position += readd;
						index    += readd;
						total    -= readd;
					}
				}
				else // EOF.
				{
					break;
				}
			}
			return count - total;
		}
	}
	
	public final int readChars(char[] chars, int index, int count) throws IOException
	{
		if(inMemory)
		{
			// The char view starts at buffer's current position but keeps its own position, so
			// buffer is moved forward explicitly, two bytes per char.
			buffer.asCharBuffer().get(chars, index, count);
			position += count << 1;
			buffer.position((int) position);
			return count;
		}
		else
		{
			boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
			int vl, vh;
			for(int i=0;i<count;++i)
			{
				readBytes(scratch, 0, 2);
				vl  = scratch[0] & 0xff;
				vh  = scratch[1] & 0xff;
				// Example: little-endian bytes 0x41, 0x00 give vl 0x41 and vh 0, so the char is
				// 0x0041, 'A'; big-endian would give 0x4100.
				chars[index + i] = (littleEndian) ? (char)(vl | vh << 8) : (char)(vh | vl << 8);
			}
			return count;
		}
	}
	
	public final short readShort() throws IOException
	{
		if(inMemory)
		{
			position += 2L;
			short value = buffer.getShort();
			return value;
		}
		else
		{
			boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
			short value;
			int  vl, vh;
			readBytes(scratch, 0, 2);
			vl  = scratch[0] & 0xff;
			vh  = scratch[1] & 0xff;
			value = (littleEndian) ? (short)(vl | vh << 8) : (short)(vh | vl << 8);
			return value;
		}
	}
	
	public final void readShorts(short[] shorts, int index, int count) throws IOException
	{
		if(inMemory)
		{
			buffer.asShortBuffer().get(shorts, index, count);
			position += count << 1;
			buffer.position((int) position);
		}
		else
		{
			for(int i=0;i<count;++i)
				shorts[index + i] = (short) readShort();
		}
	}
	
	public final int readInt() throws IOException
	{
		if(inMemory)
		{
			position += 4L;
			int value = buffer.getInt();
			return value;
		}
		else
		{
			boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
			int value;
			int vl, vmv, vmh, vh;
			readBytes(scratch, 0, 4);
			vl  = scratch[0] & 0xff;
			vmv = scratch[1] & 0xff;
			vmh = scratch[2] & 0xff;
			vh  = scratch[3] & 0xff;
			// Example: bytes 01 02 03 04 give 0x04030201 in little-endian and 0x01020304 in
			// big-endian.
			value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24) : (vh | vmh << 8 | vmv << 16 | vl << 24);
			return value;
		}
	}
	
	public final void readInts(int[] ints, int index, int count) throws IOException
	{
		if(inMemory)
		{
			buffer.asIntBuffer().get(ints, index, count);
			position += count << 2;
			buffer.position((int) position);
		}
		else
		{
			boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
			int value;
			int vl, vmv, vmh, vh;
			for(int i=0;i<count;++i)
			{
				
				readBytes(scratch, 0, 4);
				vl  = scratch[0] & 0xff;
				vmv = scratch[1] & 0xff;
				vmh = scratch[2] & 0xff;
				vh  = scratch[3] & 0xff;
				value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24) : (vh | vmh << 8 | vmv << 16 | vl << 24);
				ints[index + i] = value;
			}
		}
	}
	
	public final int[] toInts(byte[] data)
	{
		// Uses only the configured order, not the stream. Trailing bytes that do not fill a whole
		// int are ignored, so 10 bytes give 2 ints.
		int count = (data.length / 4);
		int[] ints = new int[count];
		boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
		int value;
		int vl, vmv, vmh, vh;

		int offset = 0;
		for(int i=0;i<count;++i)
		{
			vl  = data[offset++] & 0xff;
			vmv = data[offset++] & 0xff;
			vmh = data[offset++] & 0xff;
			vh  = data[offset++] & 0xff;
			value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24) : (vh | vmh << 8 | vmv << 16 | vl << 24);
			ints[i] = value;
		}
		return ints;
	}
	
	public final float readFloat() throws IOException
	{
		if(inMemory)
		{
			position += 4L;
			float value = buffer.getFloat();
			return value;
		}
		else
		{
			// The int's bits are reinterpreted unchanged, so the float uses the same byte order as
			// readInt.
			return Float.intBitsToFloat(readInt());
		}
	}
	
	public final void readFloats(float[] floats, int index, int count) throws IOException
	{
		if(inMemory)
		{
			buffer.asFloatBuffer().get(floats, index, count);
			position += count << 2;
			buffer.position((int) position);
		}
		else
		{
			boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
			int value;
			int vl, vmv, vmh, vh;
			for(int i=0;i<count;++i)
			{
				
				readBytes(scratch, 0, 4);
				vl  = scratch[0] & 0xff;
				vmv = scratch[1] & 0xff;
				vmh = scratch[2] & 0xff;
				vh  = scratch[3] & 0xff;
				value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24) : (vh | vmh << 8 | vmv << 16 | vl << 24);
				floats[index + i] = Float.intBitsToFloat(value);
			}
		}
	}
	
	public final float[] toFloats(byte[] data)
	{
		int count = (data.length / 4);
		float[] floats = new float[count];
		boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
		int value;
		int vl, vmv, vmh, vh;

		int offset = 0;
		for(int i=0;i<count;++i)
		{
			vl  = data[offset++] & 0xff;
			vmv = data[offset++] & 0xff;
			vmh = data[offset++] & 0xff;
			vh  = data[offset++] & 0xff;
			value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24) : (vh | vmh << 8 | vmv << 16 | vl << 24);
			floats[i] = Float.intBitsToFloat(value);
		}
		return floats;
	}
	
	public final long readLong() throws IOException
	{
		if(inMemory)
		{
			position += 8L;
			long value = buffer.getLong();
			return value;
		}
		else
		{
			boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
			long value;
			// The byte parts are longs so that shifts of 32 and more keep their bits; as ints they
			// would wrap around.
			long vl, vmv, vmh, vh;
			long vl2, vmv2, vmh2, vh2;
			// The eight bytes are read as two groups of four because scratch holds only four.
			readBytes(scratch, 0, 4);
			vl  = scratch[0] & 0xff;
			vmv = scratch[1] & 0xff;
			vmh = scratch[2] & 0xff;
			vh  = scratch[3] & 0xff;

			readBytes(scratch, 0, 4);
			vl2  = scratch[0] & 0xff;
			vmv2 = scratch[1] & 0xff;
			vmh2 = scratch[2] & 0xff;
			vh2  = scratch[3] & 0xff;
			value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24 | vl2 << 32 | vmv2 << 40 | vmh2 << 48 | vh2 << 56) : (vh2 | vmh2 << 8 | vmv2 << 16 | vl2 << 24 | vh << 32 | vmh << 40 | vmv << 48 | vl << 56);
			return value;
		}
	}
	
	public final void readLongs(long[] longs, int index, int count) throws IOException
	{
		if(inMemory)
		{
			buffer.asLongBuffer().get(longs, index, count);
			position += count << 3;
			buffer.position((int) position);
		}
		else
		{
			for(int i=0;i<count;++i)
				longs[index + i] = readLong();
		}
	}
	
	public final long[] toLongs(byte[] data)
	{
		int count = (data.length / 8);
		long[] longs = new long[count];
		boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
		long value;
		long vl, vmv, vmh, vh;
		long vl2, vmv2, vmh2, vh2;

		int offset = 0;
		for(int i=0;i<count;++i)
		{
			vl  = data[offset++] & 0xff;
			vmv = data[offset++] & 0xff;
			vmh = data[offset++] & 0xff;
			vh  = data[offset++] & 0xff;
			vl2  = data[offset++] & 0xff;
			vmv2 = data[offset++] & 0xff;
			vmh2 = data[offset++] & 0xff;
			vh2  = data[offset++] & 0xff;
			value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24 | vl2 << 32 | vmv2 << 40 | vmh2 << 48 | vh2 << 56) : (vh2 | vmh2 << 8 | vmv2 << 16 | vl2 << 24 | vh << 32 | vmh << 40 | vmv << 48 | vl << 56);
			longs[i] = value;
		}
		return longs;
	}
	
	public final double readDouble() throws IOException
	{
		if(inMemory)
		{
			position += 8L;
			double value = buffer.getDouble();
			return value;
		}
		else
		{
			return Double.longBitsToDouble(readLong());
		}
	}
	
	public final void readDoubles(double[] doubles, int index, int count) throws IOException
	{
		if(inMemory)
		{
			buffer.asDoubleBuffer().get(doubles, index, count);
			position += count << 3;
			buffer.position((int) position);
		}
		else
		{
			for(int i=0;i<count;++i)
				doubles[index + i] = readDouble();
		}
	}
	
	public final double[] toDoubles(byte[] data)
	{
		int count = (data.length / 8);
		double[] doubles = new double[count];
		boolean littleEndian = (this.order == ByteOrder.LITTLE_ENDIAN);
		long value;
		long vl, vmv, vmh, vh;
		long vl2, vmv2, vmh2, vh2;

		int offset = 0;
		for(int i=0;i<count;++i)
		{
			vl  = data[offset++] & 0xff;
			vmv = data[offset++] & 0xff;
			vmh = data[offset++] & 0xff;
			vh  = data[offset++] & 0xff;
			vl2  = data[offset++] & 0xff;
			vmv2 = data[offset++] & 0xff;
			vmh2 = data[offset++] & 0xff;
			vh2  = data[offset++] & 0xff;
			value = (littleEndian) ? (vl | vmv << 8 | vmh << 16 | vh << 24 | vl2 << 32 | vmv2 << 40 | vmh2 << 48 | vh2 << 56) : (vh2 | vmh2 << 8 | vmv2 << 16 | vl2 << 24 | vh << 32 | vmh << 40 | vmv << 48 | vl << 56);
			doubles[i] = Double.longBitsToDouble(value);
		}
		return doubles;
	}
	
	public final byte[] readFully() throws IOException
	{
		if(inMemory)
		{
			// In preload mode only the bytes from the current position to the end are returned.
			byte[] data = new byte[this.available()];
			readBytes(data, 0, data.length);
			return data;
		}
		else
		{
			return readFully(stream);
		}
	}
	
	public static final byte[] readFully(InputStream inputStream) throws IOException
	{
		// Blocks until end of stream, collecting BUFFER_SIZE chunks and joining them once at the
		// end.
		ByteArray byteArray = new ByteArray(BUFFER_SIZE);
		byteArray.read(inputStream);
		return byteArray.toArray();
	}
	
	public final String readString(int bytesToRead) throws IOException
	{
		byte[] data = new byte[bytesToRead];
		if(readBytes(data, 0, data.length) != data.length)
			throw new EOFException();
		// Decoded with the platform default charset.
		return new String(data);
	}
	
	public final String readStringNullTerminatedVarLength(int maxLength, Charset charset) throws IOException
	{
		byte[] dataTmp = new byte[maxLength];
		// Stays at maxLength when no zero byte is found, so all maxLength bytes form the string; a
		// zero byte ends reading and is consumed but not included.
		int endPos = dataTmp.length;
		for(int i=0;i<dataTmp.length;++i)
		{
			int value = readByte();
			if(value < 0)
				throw new EOFException();
			dataTmp[i] = (byte) value;
			if(dataTmp[i] == 0) { endPos = i; break; }
		}
		return new String(dataTmp, 0, endPos, charset);
	}
	
	public final String readStringNullTerminatedFixedLength(int length) throws IOException
	{
		byte[] dataTmp = new byte[length];
		// All length bytes are consumed even when the zero comes earlier, so the next read starts
		// after the fixed field. Example: length 8 holding 'a', 'b', 0 and five more bytes gives
		// "ab" and advances 8.
		readBytes(dataTmp, 0, length);
		int strLen = length;
		for(int i=0;i<strLen;++i)
		{
			if((dataTmp[i] & 0xff) == 0)
			{
				strLen = i;
				break;
			}
		}
		return (strLen == 0) ? "" : new String(dataTmp, 0, strLen);
	}
	
	public final void seek(long newPosition) throws IOException
	{
		if(inMemory)
		{
			buffer.position((int) newPosition);
			position = newPosition;
		}
		else
		{
			// A streaming input cannot move back, so it is closed, reopened at 0 and skipped
			// forward; this needs a Stream source, because open() throws IllegalStateException
			// otherwise.
			if(newPosition < position)
			{
				close();
				this.open();
				skip(newPosition);
			}
			else
			{
				skip(newPosition - position);
			}
		}
	}
	
	public final long tell()
	{
		return position;
	}
	
	public final void skip(long bytesToSkip) throws IOException
	{
		if(inMemory)
		{
			position += bytesToSkip;
			buffer.position((int) position);
		}
		else
		{
			long toSkip = bytesToSkip;
			long skipped;
			while(toSkip > 0L)
			{
				// skip may return 0 before the end, so a single read checks whether a byte
				// remains; -1 there means end of stream.
				if((skipped = stream.skip(toSkip)) > 0)
					toSkip -= skipped;
				else if(stream.read() >= 0) // skip made no progress, probe with a single read
					toSkip--;
				else // EOF.
					break;
			}
			// position counts the bytes actually passed before EOFException is thrown, so tell()
			// still matches after a short skip.
			position += bytesToSkip - toSkip;
			if(toSkip != 0L)
				throw new EOFException();
		}
	}
	
	public final int available() throws IOException
	{
		if(inMemory)
		{
			// Zero until open() has loaded the buffer in preload mode.
			return (buffer == null) ? 0 : buffer.remaining();
		}
		else
		{
			return stream.available();
		}
	}
	
	public final ByteOrder getOrder()
	{
		return order;
	}
	
	public final InputStream getInputStream()
	{
		return this.stream;
	}
	
	public static String nullTerminalString(byte[] data)
	{
		int dataLen = data.length;
		for(int i=0;i<dataLen;++i)
		{
			if(data[i] == 0)
			{
				// A zero first byte yields null rather than an empty string; with no zero byte the
				// whole array is decoded, using the default charset.
				if(i==0)
					return null;
				return new String(data, 0, i);
			}
		}
		return new String(data, 0, data.length);
	}
	
}
