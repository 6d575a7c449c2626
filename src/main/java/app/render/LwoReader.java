/*
 * Reads big-endian binary values from a stream and counts every byte against a Chunk. The Chunk's
 * offset counts the bytes consumed, and its size, once positive, limits how far reads may go.
 * readFormHeader reads the outer form header, which has a four-byte size, and readSubChunkHeader
 * reads nested headers, which have a two-byte size. Each returns a fresh Chunk whose offset
 * already includes the header bytes. Since each chunk keeps its own count, a parent's offset stays
 * put while a sub-chunk is read, and advance adds the sub-chunk's consumed bytes back to the
 * parent.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

public final class LwoReader implements Closeable
{

    public final ByteInputStream input;

    /**
     * size and offset both include the header bytes; a size of 0 means checkSpace enforces no
     * limit.
     */
    public static final class Chunk
    {
        public String chunkId;
        int size = 0;
        int offset = 0;

        Chunk()
        {

        }
    }

    public LwoReader(final Stream stream)
    {
        this.input = new ByteInputStream(stream, ByteOrder.BIG_ENDIAN);
    }

    /**
     * The mask turns a signed byte into 0 to 255, just as readUShort's mask gives 0 to 65535.
     */
    private int readUByte(final Chunk chunk) throws IOException
    {
        checkSpace(chunk, 1);

        chunk.offset += 1;
        return (input.readByte() & 0xFF);
    }

    public final int readUShort(final Chunk chunk) throws IOException
    {
        checkSpace(chunk, 2);

        chunk.offset += 2;
        return (input.readShort() & 0xFFFF);
    }

    public final int readInt(final Chunk chunk) throws IOException
    {
        checkSpace(chunk, 4);

        chunk.offset += 4;
        return input.readInt();
    }


    public final float readFloat(final Chunk chunk) throws IOException
    {
        // Reinterprets the four bytes' bits as an IEEE 754 float, so the offset moves by 4 through
        // readInt.
        return Float.intBitsToFloat(readInt(chunk));
    }


    /**
     * Consumes exactly four bytes into the start of buffer, which suits the four-character chunk
     * ids.
     */
    public final void readBytes(final Chunk chunk, final byte[] buffer) throws IOException
    {
        checkSpace(chunk, 4);

        chunk.offset += 4;
        input.readBytes(buffer, 0, 4);
    }


    /**
     * Reads a two-byte index, or a four-byte one when the first byte is 0xFF. In the long form,
     * the low byte of the first short becomes bits 16 to 23 and the next short gives the low 16
     * bits. For example, 0x0123 returns 291 after two bytes, while 0xFF01 followed by 0x0002
     * returns 0x010002, that is 65538, after four.
     */
    public final int readVariableIndex(final Chunk chunk) throws IOException
    {
        int index = readUShort(chunk);
        if ((index & 0xFF00) == 0xFF00)
        {
            index = (index & 0xFF) << 16;
            index = index | (readUShort(chunk)  & 0xFFFF);
        }
        return index;
    }


    /**
     * Reads bytes up to a zero terminator and keeps the total length even. When the zero lands at
     * an even index, one pad byte is read and must be zero. So "ab" takes 'a', 'b', 0 and a pad, 4
     * bytes, while "abc" takes 'a', 'b', 'c', 0, also 4 bytes. With no zero in 256 bytes, all 256
     * are returned.
     */
    public final String readPaddedString(final Chunk chunk) throws IOException
    {
        final byte[] buffer = new byte[256];

        for (int i = 0; i < buffer.length; ++i)
        {
            buffer[i] = (byte) readUByte(chunk);
            if (buffer[i] == 0)
            {
                if (i % 2 == 0)
                {
                    if (readUByte(chunk) != 0)
                    {
                        throw new RuntimeException("The byte read should be 0.");
                    }
                }
                return new String(buffer, 0, i);
            }
        }

        return new String(buffer);
    }


    public final String readChunkId(final Chunk chunk) throws IOException
    {
        final byte[] id = new byte[4];
        readBytes(chunk, id);

        return new String(id);
    }


    /**
     * Discards one byte at a time until offset reaches size, which leaves the stream at the
     * chunk's end. It reads nothing if offset already equals or passes size.
     */
    public final void skipRest(final Chunk chunk) throws IOException
    {
        final int diff = chunk.size - chunk.offset;
        for (int i = 0; i < diff; ++i)
        {
            readUByte(chunk);
        }
    }

    public static void advance(final Chunk chunk, final Chunk subChunk)
    {
        chunk.offset += subChunk.offset;
    }

    /**
     * The new chunk has size 0, so the id and size reads are unbounded. A RuntimeException in
     * either read is logged and leaves chunkId null or size 0. The stored size adds the 8 header
     * bytes: a declared size of 1000 gives size 1008 with offset 8, which leaves 1000 bytes.
     */
    public final Chunk readFormHeader() throws IOException
    {
        final Chunk chunk = new Chunk();
        try {
            chunk.chunkId = readChunkId(chunk);
        }
        catch (RuntimeException e){
            Log.printStack(e);
        }
        try {
            chunk.size = readInt(chunk) + 8;
        }
        catch (RuntimeException e)
        {
            Log.printStack(e);
        }
        chunk.offset = 8;

        return chunk;
    }

    /**
     * Works like readFormHeader but with a two-byte unsigned size and a 6-byte header, so a
     * declared 20 gives size 26 and offset 6.
     */
    public final Chunk readSubChunkHeader() throws IOException
    {
        final Chunk chunk = new Chunk();
        try {
            final byte[] b = new byte[4];
            readBytes(chunk, b);
            chunk.chunkId = new String(b);
        }
        catch (RuntimeException e){
            Log.printStack(e);
        }
        try {
            chunk.size = readUShort(chunk) + 6;
        }
        catch (RuntimeException e)
        {
            Log.printStack(e);
        }
        chunk.offset = 6;
        return chunk;
    }

    /**
     * Throws before any byte is read if the read would pass size.
     */
    private static void checkSpace(final Chunk chunk, final int bytes)
    {
        if (chunk.size > 0)
        {
            if (chunk.offset + bytes > chunk.size)
            {
                throw new RuntimeException("Chunk space exceed");
            }
        }
    }

    @Override
    public final void close()
    {
        input.close();
    }
}
