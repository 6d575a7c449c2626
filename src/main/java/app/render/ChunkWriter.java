/*
 * Writes little-endian binary chunks to a random-access file, each chunk made of a 2-byte id, a
 * 4-byte length and its contents. beginChunk reserves the length slot, and the write methods count
 * their bytes into the chunk passed to them. endChunk then seeks back and patches in the final
 * length. A parent learns its children's size only through addChildLength, which must be called
 * after the child has ended and before the parent ends.
 */
package app.render;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class ChunkWriter {

	public RandomAccessFile file = null;

	// -----------------------------------------------
	//							Public
	// -----------------------------------------------

	public ChunkWriter(RandomAccessFile file) {
		this.file = file;
	}

    private void writeByte(int b) throws IOException {
    	file.write(b & 0xFF);
    }

    private void writeChunkByte(Chunk chunk, byte b) throws IOException {
    	writeByte(b);
    	chunk.length++;
    }

    public final void writeShort(Chunk chunk, int s) throws IOException {
    	// Low byte first: 0x1234 is written as 34 then 12, and bits above 16 are dropped.
    	writeByte(s & 0xFF);
    	writeByte((s >> 8) & 0xFF);
    	chunk.length += 2;
    }

    public final void writeInt(Chunk chunk, int i) throws IOException {
    	writeByte(i & 0xFF);
    	writeByte((i >> 8) & 0xFF);
    	writeByte((i >> 16) & 0xFF);
    	// The unsigned shift leaves the top byte alone in the low 8 bits.
    	writeByte((i >>> 24));
    	chunk.length += 4;
    }

    public final void writeFloat(Chunk chunk, float q) throws IOException {
    	writeInt(chunk, Float.floatToIntBits(q));
    }

    public final void writeString(Chunk chunk, String s) throws IOException {
        // Bytes come from the platform default charset and are followed by one zero terminator,
        // which is also counted.
        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            writeChunkByte(chunk, bytes[i]);
        }
        writeChunkByte(chunk, (byte) 0);
    }

    public final void beginChunk(Chunk chunk) throws IOException {
    	// The length starts at 0 and is 6 once the header is written, so a chunk's length includes
    	// its own 6-byte header.
    	chunk.length = 0;
    	writeShort(chunk, chunk.id);
    	// Recorded after the id so that endChunk overwrites exactly the 4 placeholder bytes.
    	chunk.lengthPos = file.getFilePointer();
    	writeInt(chunk, chunk.length);
    }

    public static void addChildLength(Chunk parent, Chunk child) {
    	parent.length += child.length;
    }

    public final void endChunk(Chunk chunk) throws IOException {
        long currentPos = file.getFilePointer();
        file.seek(chunk.lengthPos);
        // the length is rewritten in place; with no chunk to count into, the
        // exception thrown after the bytes are written is ignored
        try {
           writeInt(null, chunk.length);
        } catch(NullPointerException e) {
        	
        }
        file.seek(currentPos);
    }

	// -----------------------------------------------
	//						Internal class
	// -----------------------------------------------

    public static final class Chunk {
    	
    	int id;
    	public int length = 0;
    	long lengthPos = 0;

    	public Chunk(int id) {
    		// The cast keeps the low 16 bits as a signed value, e.g. 0xAFFF becomes -20481, and
    		// writeShort still emits the bytes FF AF.
    		this.id = (short) id;
    	}

    }
}
