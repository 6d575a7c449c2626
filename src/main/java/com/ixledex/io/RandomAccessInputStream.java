package com.ixledex.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Random access over a stream that only reads forward: bytes are kept in memory as they are read
 * from the source, so any position already passed can be read again. Views share those bytes and
 * each has its own position.
 */
public final class RandomAccessInputStream extends InputStream
{
	/**
	 * The bytes read so far from the source, shared by every view; guarded by itself.
	 */
	private static final class Data
	{
		final InputStream source;
		byte[] bytes = new byte[ByteInputStream.BUFFER_SIZE];
		int size;
		boolean ended;
		
		Data(final InputStream source)
		{
			this.source = source;
		}
		
		/**
		 * Reads from the source until it holds more than position bytes or the source ends; returns
		 * whether it does.
		 */
		boolean fill(final long position) throws IOException
		{
			while(this.size <= position && !this.ended)
			{
				if(this.size == this.bytes.length)
					this.bytes = Arrays.copyOf(this.bytes, this.bytes.length * 2);
				final int read = this.source.read(this.bytes, this.size, this.bytes.length - this.size);
				if(read < 0)
					this.ended = true;
				else
					this.size += read;
			}
			return this.size > position;
		}
	}
	
	private final Data data;
	private final boolean root;
	private long position;
	
	public RandomAccessInputStream(final InputStream source)
	{
		this(new Data(source), true);
	}
	
	private RandomAccessInputStream(final Data data, final boolean root)
	{
		this.data = data;
		this.root = root;
	}
	
	/**
	 * A new stream over the same bytes, starting at position 0; closing it leaves the source open.
	 */
	public final RandomAccessInputStream view()
	{
		return new RandomAccessInputStream(this.data, false);
	}
	
	public final long getPosition()
	{
		return this.position;
	}
	
	/**
	 * Any position is accepted; reading past the end gives end of stream.
	 */
	public final void setPosition(final long position)
	{
		this.position = position;
	}
	
	/**
	 * The total byte count; the source is read to its end to learn it.
	 */
	public final long size() throws IOException
	{
		synchronized(this.data)
		{
			this.data.fill(Long.MAX_VALUE);
			return this.data.size;
		}
	}
	
	@Override
	public final int read() throws IOException
	{
		synchronized(this.data)
		{
			if(!this.data.fill(this.position))
				return -1;
			return this.data.bytes[(int) this.position++] & 0xff;
		}
	}
	
	@Override
	public final int read(final byte[] buffer, final int index, final int count) throws IOException
	{
		if(count == 0)
			return 0;
		synchronized(this.data)
		{
			if(!this.data.fill(this.position + count - 1) && this.data.size <= this.position)
				return -1;
			final int read = (int) Math.min(count, this.data.size - this.position);
			System.arraycopy(this.data.bytes, (int) this.position, buffer, index, read);
			this.position += read;
			return read;
		}
	}
	
	@Override
	public final int available()
	{
		synchronized(this.data)
		{
			return (int) Math.max(0L, this.data.size - this.position);
		}
	}
	
	/**
	 * Closing the stream built over the source closes the source; closing a view does nothing.
	 */
	@Override
	public final void close() throws IOException
	{
		if(this.root)
			this.data.source.close();
	}
}
