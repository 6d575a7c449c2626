package app.render;

import java.io.IOException;
import java.io.InputStream;

/**
* An input stream for decryption, working on blocks of the key's length.
* Every block is XORed with the key, then its byte order and the bits of each byte are reversed.
* Full blocks after the first are additionally XORed with the previous raw block.
*/
public final class BlockXorInputStream extends InputStream
{
    private final InputStream source;
    
    private final byte[] key;
	private final byte[] block;
	private final byte[] previousBlock;
	private final byte[] outBuffer;
	private int readPos;		// read position in outBuffer
	private int bufferedCount;	// number of buffered bytes
	private int blockCount;
	
	/**
	 * Creates a new InputStream from the provided {@link InputStream} and key.
	 * @param source The {@link InputStream} from which the data will be read. Will be read in blocks
	 * of equal size as the key if possible.
	 * @param key The key used for decryption.
	 */
	public BlockXorInputStream(InputStream source, byte[] key) 
	{
	    this.source = source;
		this.key = key;
		block = new byte[key.length];
		previousBlock = new byte[key.length];
		outBuffer = new byte[key.length];
		readPos = 0;
		bufferedCount = 0;
		blockCount = 0;
	}
	
	@Override
	public final int read() throws IOException 
	{
		decodeBlock();
		if (bufferedCount == 0) return -1;
		
		int result = outBuffer[readPos++] & 0xFF;
		bufferedCount--;
		return result;
	}
	
	@Override
	public final int read(byte[] outArray, int offset, int numBytes) throws IOException
	{
		if (numBytes == 0) return 0;	// nothing to do
		
		int c = 0;
		int transCount = 0; 	// transferred bytes
		
		while (numBytes > 0) 
		{
			decodeBlock();
			if (bufferedCount == 0) break;
			
			transCount = numBytes > bufferedCount ? bufferedCount : numBytes;
			System.arraycopy(outBuffer, readPos, outArray, offset, transCount);
			
			c += transCount;
			numBytes -= transCount;
			offset += transCount;			// update out storage location
			bufferedCount -= transCount;	// update buffer properties
			readPos += transCount;
		}		
		return c == 0 ? -1 : c;
	}
	
	@Override
	public final long skip(long numBytes) throws IOException
	{
		if (numBytes == 0) return 0L;
		
		int transCount = 0, count = 0;
		
		while (numBytes > 0) 
		{
			decodeBlock();
			if (bufferedCount == 0) break;
			
			transCount = numBytes > bufferedCount ? bufferedCount : (int) numBytes;

			count += transCount;
			numBytes -= transCount;
			bufferedCount -= transCount;
			readPos += transCount;
		}		
		return count == 0 ? -1 : count;
	}
	
	@Override
	public final int available() throws IOException 
	{
		int fromBuffer = bufferedCount, fromStream = source.available();
		
		if (fromStream > 0 || fromBuffer > 0)
			return (fromStream > 0 ? fromStream : 0) + (fromBuffer > 0 ? fromBuffer : 0);
		return fromStream;
	}
	
	@Override
	public final void close() throws IOException 
	{
		source.close();
	}
	
	private final void decodeBlock() throws IOException
	{
		if (bufferedCount > 0) 
			return;
		
		// fill buffer
		int read;
		while (bufferedCount < block.length && (read = source.read(block, bufferedCount, block.length - bufferedCount)) >= 0) 
		{
			bufferedCount += read;
		}
		
		// prepare read info
		BlockXorInputStream in = this;
		byte[] f = in.block, cr = in.outBuffer;
		int n = in.bufferedCount;
		
		// read decrypt
		if (blockCount == 0 || n < f.length) //First or last block
		{
			// XOR and reverse bits
			xorBlock(cr, f, in.key, n);
			reverseBlock(cr, cr, n);
		}
		else
		{
			// XOR, reverse bits and XOR with the previous block
			xorBlock(cr, f, in.key, n);
			reverseBlock(cr, cr, n);
			xorBlock(cr, cr, in.previousBlock, n);
		}
		
		System.arraycopy(f, 0, in.previousBlock, 0, n); // preserve for next call
		
		in.readPos = 0;
		in.blockCount++;
	}
	
	private static final void reverseBlock(byte[] out, byte[] in, int length)
	{
		int limit = length/2;
		for (int i = 0; i < limit; i++)
		{
			int j = length - 1 - i;
			byte bi = in[i], bj = in[j];
			byte ri = reverseBits(bi), rj = reverseBits(bj);
			
			out[i] = rj;
			out[j] = ri;
		}
		
		if (length % 2 == 1)
			out[limit] = reverseBits(in[limit]);
	}
	
	private static final byte reverseBits(byte b)
	{
		byte r = 0;
	    r |= (b & 1) << 7;
	    r |= (b & 2) << 5;
	    r |= (b & 4) << 3;
	    r |= (b & 8) << 1;
	    r |= (b & 16) >> 1;
	    r |= (b & 32) >> 3;
	    r |= (b & 64) >> 5;
	    r |= (b & 128) >> 7;
	    return r;
	}
	

	private static final void xorBlock(byte[] out, byte[] in0, byte[] in1, int length)
	{
	    for (int i = 0; i < length; i++)
	    {
	        out[i] = (byte) (in0[i] ^ in1[i]);
	    }
	}
}
