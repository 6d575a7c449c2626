package app.render;

import java.io.IOException;
import java.io.OutputStream;

public final class ReversingXorOutputStream extends OutputStream {
    private final OutputStream out;
    private final byte[] key;

    private final byte[] buffer;
    private final byte[] scratch;
    private int bufferPos;
    private int blockCount;

    public ReversingXorOutputStream(OutputStream out, byte[] key) {
        this.out = out;
        this.key = key;
        this.buffer = new byte[key.length];
        this.scratch = new byte[key.length];
        this.bufferPos = 0;
        this.blockCount = 0;
    }

    @Override
    public final void write(int b) throws IOException {
        buffer[bufferPos++] = (byte) b;
        flushIfFull();
    }

    @Override
    public final void write(byte[] data, int off, int len) throws IOException {
        while (len > 0) {
            int space = buffer.length - bufferPos;
            int toCopy = len > space ? space : len;
            System.arraycopy(data, off, buffer, bufferPos, toCopy);
            bufferPos += toCopy;
            flushIfFull();
            len -= toCopy;
            off += toCopy;
        }
    }

    @Override
    public final void flush() throws IOException {
        if (bufferPos > 0)
            flushBlock();
        out.flush();
    }

    @Override
    public final void close() throws IOException {
        try {
            flush();
        } finally {
            out.close();
        }
    }

    private void flushIfFull() throws IOException {
        if (bufferPos < buffer.length) return;
        flushBlock();
    }

    private final void flushBlock() throws IOException {
        final int len = bufferPos;

        // ── 1. XOR full blocks with the previous encrypted block ──
        if (blockCount != 0 && len >= buffer.length)
            xorInto(buffer, scratch, buffer, len);

        // ── 2. Reverse block order and the bit order of each byte ─────────────
        final byte[] src = buffer;
        final byte[] dst = scratch;
        final int half = len / 2;
        for (int i = 0; i < half; i++) {
            final int end = len - 1 - i;
            byte bi = src[i];
            byte ei = src[end];
            byte flippedI = reverseBits(bi);
            byte flippedEnd = reverseBits(ei);
            dst[i] = flippedEnd; // mirror source[end] here...
            dst[end] = flippedI; //  ...and source[i] there
        }

        if (len % 2 == 1)
            dst[half] = reverseBits(src[half]);

        // ── 3. XOR with the key, starting at key index 0 for every block ──────
        xorInto(scratch, scratch, key, len);

        // ── 4. Single bulk write ──────────────────────────────────────────────
        out.write(scratch, 0, len);

        // Reset buffer position and increment block counter
        bufferPos = 0;
        blockCount++;
    }

    /** Reverse the bit order in a byte (bit 0 ↔ bit 7, bit 1 ↔ bit 6, …). */
    private static byte reverseBits(byte b) {
        return (byte) ((b & 0x01) << 7
                | (b & 0x02) << 5
                | (b & 0x04) << 3
                | (b & 0x08) << 1
                | (b & 0x10) >> 1
                | (b & 0x20) >> 3
                | (b & 0x40) >> 5
                | (b & 0x80) >> 7);
    }

    /** dst[i] = a[i] ^ b[i] for i in [0, len). */
    private static void xorInto(byte[] dst, byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++)
            dst[i] = (byte) (a[i] ^ b[i]);
    }
}
