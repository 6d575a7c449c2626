/*
 * Reads little-endian values from a stream while charging each read against a chunk's declared
 * byte size. readChunk reads a 2-byte tag and a 4-byte size. The caller then passes that Chunk to
 * the typed read methods, which bound-check and advance chunk.position before touching the stream.
 * A Chunk with size 0 is never bounded.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;

public final class ChunkReader implements Closeable {
	public final ByteInputStream input;
	
	public ChunkReader(Stream stream) {
		input = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
	}
	
	public final int readUByte(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 1);
		chunk.position += 1;
		return input.readByte() & 0xFF;
	}
	
	/**
	 * The mask turns the signed short into 0..65535, so bytes FF FF give 65535 rather than -1.
	 */
	public final int readUShort(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 2);
		chunk.position += 2;
		return input.readShort() & 0xFFFF;
	}
	
	public final void readUShorts(Chunk chunk, int[] out) throws IOException {
		checkChunkSpace(chunk, 2 * out.length);
		chunk.position += 2 * out.length;
		short[] sh = new short[out.length];
		input.readShorts(sh, 0, out.length);
		for (int i=0;i<out.length;i++) {
			out[i] = sh[i] & 0xFFFF;
		}
	}
	
	public final int readInt(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 4);
		chunk.position += 4;
		return input.readInt();
	}
	
	/**
	 * Each signed int is stored in a long without masking, so bytes FF FF FF FF give -1, not
	 * 4294967295.
	 */
	public final void readInts(Chunk chunk, long[] out) throws IOException {
		checkChunkSpace(chunk, 4 * out.length);
		chunk.position += 4 * out.length;
		for (int i=0; i<out.length; i++) {
			out[i] = input.readInt();
		}
	}
	
	public final float readFloat(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 4);
		chunk.position += 4;
		return input.readFloat();
	}
	
	public final void readFloats(Chunk chunk, float[] out) throws IOException {
		checkChunkSpace(chunk, 4 * out.length);
		chunk.position += 4 * out.length;
		input.readFloats(out, 0, out.length);
	}
	
	/**
	 * Reads at most 256 bytes up to a zero terminator, and each byte is bounded by the chunk.
	 * Without a terminator, all 256 bytes become the string, and the next read starts right after
	 * them; decoding uses the platform default charset.
	 */
	public final String readString(Chunk chunk) throws IOException {
		final int max = 256;
		byte[] arr = new byte[max];
		for (int i=0;i<max;i++) {
			arr[i] = (byte) readUByte(chunk);
			if (arr[i] == 0) {
				return new String(arr, 0, i);
			}
		}
		return new String(arr);
	}
	
	public final Chunk readChunk() {
		Chunk chunk = new Chunk();
		chunk.position = 0;
		try {
			// Size 0 lifts the bound while the header is read.
			chunk.tag=readUShort(chunk);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			// After the header, position is already 6 and counts against size: with size 10, one
			// readInt fits, then any further read throws.
			chunk.size = readInt(chunk);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return chunk;
	}
	
	private static void checkChunkSpace(Chunk chunk, int i) throws IOException {
		// Position was not yet advanced when this runs, so a failed check leaves both chunk and
		// stream unchanged.
		if (chunk.size > 0 && chunk.position + i > chunk.size) {
			throw new IOException("Chunk space exceed");
		}
	}
	
	@Override
	public final void close() {
		input.close();
	}
	
	public static final class Chunk {
		public int tag;
		int size = 0;
		int position = 0;
		
		Chunk() {}
	}
}
