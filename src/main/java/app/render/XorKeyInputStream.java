package app.render;

import java.io.IOException;
import java.io.InputStream;

/**
  * Supports reading an xored {@link InputStream} with a cyclic key.
  */
public final class XorKeyInputStream extends InputStream 
{
    private final InputStream source;
    
    private final byte[] key;
    private int keyPos;

    /**
      * Create a new XorKeyInputStream with a stream and key.
      * @param source The source stream from which the data gets read, should be xored with key.
      * @param key The cyclic key used for Xor-decoding.
      */
    public XorKeyInputStream(InputStream source, byte[] key) 
    {
        this.source = source;
        this.key = key;
        this.keyPos = 0;
    }
    
    @Override
    public final int read() throws IOException
    {
        int b = source.read();
        return b >= 0 ? xorByte((byte) b) & 0xFF : b;
    }
    
    @Override
    public final int read(byte[] buffer, int offset, int numBytes) throws IOException
    {
        final int count;
        if ((count = source.read(buffer, offset, numBytes)) > 0)
        {
            final int offs = offset;
            final byte[] buf = buffer;
            final XorKeyInputStream in = this;
            
            for (int i = 0; i < count; i++) 
    			buf[offs + i] = in.xorByte(buf[offs + i]);
            return count;
        }
        return count;
    }

    @Override
    public final long skip(long numBytes) throws IOException 
    {
        final long skipped;
        if ((skipped = source.skip(numBytes)) > 0)
            this.keyPos = (int) ((this.keyPos + skipped) % this.key.length);
        return skipped;
    }

    @Override
    public final int available() throws IOException 
    {
        return this.source.available();
    }

    @Override
    public final void close() throws IOException
    {
        this.source.close();
    }
    
    private final byte xorByte(byte b)
    {
        final byte result = (byte) (b ^ this.key[this.keyPos]);
        this.keyPos = (this.keyPos + 1) % this.key.length;
        return result;
    }
}
