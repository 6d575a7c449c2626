/*
 * Collects a stream's bytes into a growing list of chunk arrays, so content of unknown length can
 * be read without resizing and copying one big array. read drains an InputStream into chunks
 * through appendChunk, which keeps totalSize equal to the sum of the chunk lengths. at and get
 * find bytes by walking the chunk lengths, and toArray joins all chunks into one array.
 */
package com.ixledex.io;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ByteArray
{
	/**
	 * Minimum length of each new read buffer; a chunk can be longer when the stream reports more
	 * bytes available.
	 */
	private final int chunkSize;
	private final Array<byte[]> chunks;
	
	private int totalSize;
	
	public ByteArray(int chunkSize)
	{
		this.chunks = new Array<>(20);
		this.totalSize = 0;
		
		this.chunkSize = chunkSize;
	}
	
	/**
	 * Reads bytes from the given stream until its end (blocking).
	 */
	public final void read(InputStream inputStream) throws IOException
	{
		read(inputStream, -1);
	}
	
	/**
	 * Reads bytes from the given stream until its end (blocking).
	 * 
	 * @param hint  The content size in bytes past which reading can stop (ignored when not positive)
	 */
	public final void read(InputStream inputStream, int hint) throws IOException
	{
		// Checked once before locking so an already full array skips the lock, and again inside it
		// because another thread may have read meanwhile.
		if(hint > 0 && size() > hint)
			return;
		synchronized(this)
		{
			if(hint > 0 && size() > hint)
				return;
			byte[] buffer = null;
			int bufferIndex = 0;
			int readed;
			while(true)
			{
				if(buffer == null || bufferIndex == buffer.length)
				{
					if(buffer != null)
					{
						appendChunk(buffer);
						// Stopping here leaves the rest of the stream unread. The limit is only
						// checked after a whole buffer is stored, so size() can pass hint by up to
						// one buffer.
						if(hint > 0 && size() > hint)
							return;
					}
					buffer = new byte[MathFunc.max(chunkSize, inputStream.available())];
					bufferIndex = 0;
				}
				if((readed = inputStream.read(buffer, bufferIndex, buffer.length - bufferIndex)) == -1)
					break;
				if(readed > 0)
				{
					bufferIndex += readed;
				}
			}
			if(bufferIndex > 0)
			{
				// The last buffer is usually only partly filled, so it is trimmed to bufferIndex
				// bytes and size() counts no unused zeros.
				appendChunk(Arrays.copyOfRange(
					buffer, 0, bufferIndex));
			}
		}
	}
	
	private void appendChunk(byte[] chunk)
	{
		synchronized(chunks)
		{
			this.chunks.add(chunk);
			this.totalSize += chunk.length;
		}
	}
	
	public final int at(int index)
	{
		byte[] chunk = null;
		int chunkOffset = 0;
		for(int i=0;i<chunks.size();++i)
		{
			if(chunk != null)
				chunkOffset += chunk.length;
			chunk = chunks.get(i);
			// Example: with chunks of 4 and 6 bytes and index 5, the second chunk covers 4..9, so
			// the loop stops with chunkOffset 4 and returns chunk[1].
			if(chunkOffset + chunk.length > index)
				break;
		}
		
		if(chunk == null || chunkOffset + chunk.length <= index)
			throw new IndexOutOfBoundsException();
		
		return (chunk[index - chunkOffset] & 0xff);
	}
	
	public final void get(byte[] buffer, int index, int count)
	{
		get(buffer, 0, index, count);
	}
	
	public final void get(byte[] buffer, int bufferIndex, int index, int count)
	{
		int chunkOffset = 0;
		for(int i=0;i<chunks.size();++i)
		{
			byte[] chunk = chunks.get(i);
			
			// Chunks wholly before index give a chunkCount of zero or less and are skipped.
			// Example: chunks of 4 and 4, index 3, count 3: one byte comes from the first chunk,
			// then the other two come from offset 0 of the second.
			int chunkIndex = index - chunkOffset;
			int chunkCount = Math.min(count, chunk.length - chunkIndex);
			if(chunkCount > 0)
			{
				System.arraycopy(chunk, chunkIndex,
					buffer, bufferIndex, chunkCount);
				bufferIndex += chunkCount;
				index       += chunkCount;
				count       -= chunkCount;
			}
			
			chunkOffset += chunk.length;
			if(count == 0)
				break;
		}
		
		if(count != 0)
			throw new IndexOutOfBoundsException();
	}
	
	public final int size()
	{
		return totalSize;
	}
	
	public final byte[] toArray()
	{
		byte[] result;
		int chunksCount, offset;
		// Size and chunk count are read together under the lock, so the copy covers a matching set
		// of chunks and leaves out any chunks appended later.
		synchronized(chunks)
		{
			result = new byte[totalSize];
			chunksCount = this.chunks.size();
			offset = 0;
		}
		for(int i=0;i<chunksCount;++i)
		{
			byte[] chunk;
			System.arraycopy(chunk = this.chunks.get(i),
				0, result, offset, chunk.length);
			offset += chunk.length;
		}
		return result;
	}
}
