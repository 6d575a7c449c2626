/*
 * XORs each written byte with a repeating key and passes the result to the wrapped stream. keyPos
 * carries over between calls, so the output is the same however the writes are split.
 */
package app.render;

import java.io.IOException;
import java.io.OutputStream;

public final class XorOutputStream extends OutputStream {
    private final OutputStream out;
    private final byte[] key;
    /**
     * Index of the next key byte; it wraps modulo key.length after every byte.
     */
    private int keyPos;
    private final byte[] buffer;

    public XorOutputStream(OutputStream out, byte[] key) {
        this.out = out;
        this.key = key;
        this.keyPos = 0;
        // Reusable work buffer: bulk writes are processed in chunks of at most 1024 bytes, so a
        // 2500-byte write goes out as 1024, 1024 and 452.
        this.buffer = new byte[1024];
    }

    @Override
    public final void write(int b) throws IOException {
        out.write(xorByte((byte) b) & 0xFF);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        int remaining = len;
        int pos = off;
        while (remaining > 0) {
            int chunk = remaining > buffer.length ? buffer.length : remaining;
            for (int i = 0; i < chunk; i++)
                buffer[i] = xorByte(b[pos + i]);
            out.write(buffer, 0, chunk);
            remaining -= chunk;
            pos += chunk;
        }
    }

    @Override
    public final void flush() throws IOException {
        out.flush();
    }

    @Override
    public final void close() throws IOException {
        flush();
        out.close();
    }

    private byte xorByte(byte b) {
        byte enc = (byte) (b ^ key[keyPos]);
        keyPos = (keyPos + 1) % key.length;
        return enc;
    }
}
