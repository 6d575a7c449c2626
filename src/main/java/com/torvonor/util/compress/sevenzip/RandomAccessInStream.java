/*
 * Lets 7-Zip-JBinding read from a plain InputStream by wrapping it in a RandomAccessInputStream
 * and mapping the IInStream calls onto that stream. seek turns the three origin codes into
 * absolute positions and returns the resulting position, and read passes the caller's buffer
 * through. IOExceptions raised by size and read are rethrown as SevenZipException, the checked
 * type those interface methods declare.
 */
package com.torvonor.util.compress.sevenzip;

import com.ixledex.io.RandomAccessInputStream;

import java.io.IOException;
import java.io.InputStream;

import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.SevenZipException;

/**
 * <p>
 * Implementation of {@link IInStream} interface based on
 * {@link RandomAccessInputStream}.</p>
 */
public final class RandomAccessInStream
        implements IInStream {

    private final RandomAccessInputStream is;

    public RandomAccessInStream(InputStream inputStream) {
        is = new RandomAccessInputStream(inputStream);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long seek(long offset, int seekOrigin)
            throws SevenZipException {
        // SEEK_SET treats offset as absolute, and SEEK_CUR adds it to the current position:
        // position 40 with offset -8 moves to 32. An origin code matching no case leaves the
        // position unchanged.
        switch (seekOrigin) {
            case SEEK_SET:
                is.setPosition(offset);
                break;
            case SEEK_CUR:
                is.setPosition(is.getPosition() + offset);
                break;
            case SEEK_END:
                try {
                    // Relative to the end of the stream: size 100 with offset 0 gives position 100.
                    // Only size() declares IOException here.
                    is.setPosition(is.size() + offset);
                } catch (IOException ex) {
                    throw new SevenZipException(ex);
                }
                break;
        }
        // The position is reported whether or not the switch moved it, so an unknown origin simply
        // returns the current position.
        return is.getPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] data)
            throws SevenZipException {
        try {
            // The byte count comes straight from the wrapped stream's read of the whole buffer.
            return is.read(data);
        } catch (IOException ex) {
            throw new SevenZipException(ex);
        }
    }

    @Override
    public void close()
            throws IOException {
        // Unlike seek and read, close lets IOException escape unwrapped, as its throws clause
        // declares.
        this.is.close();
    }
}
