/*
 * Adapts a RandomAccessInputStream to junrar's IReadOnlyAccess interface. Position queries, seeks,
 * reads and close pass straight through to the wrapped stream. readFully adds a length check, and
 * view wraps the wrapped stream's own view in a new adapter.
 */
package com.torvonor.util.compress.rar;

import com.ixledex.io.RandomAccessInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import junrar.io.IReadOnlyAccess;

/**
 * <p>
 * A read-only {@link IReadOnlyAccess} implementation based on a
 * {@link RandomAccessInputStream}.</p>
 */
final class ReadOnlyRandomAccessInputStream
        implements IReadOnlyAccess {

    private final RandomAccessInputStream is;

    public ReadOnlyRandomAccessInputStream(InputStream inputStream) {
        // The public constructor wraps a raw InputStream, while the private one lets view wrap an
        // existing random-access stream without wrapping it a second time.
        this(new RandomAccessInputStream(inputStream));
    }

    private ReadOnlyRandomAccessInputStream(RandomAccessInputStream is) {
        this.is = is;
    }

    @Override
    public long getPosition()
            throws IOException {
        return this.is.getPosition();
    }

    @Override
    public void setPosition(long position)
            throws IOException {
        this.is.setPosition(position);
    }

    @Override
    public int read()
            throws IOException {
        return this.is.read();
    }

    @Override
    public int read(byte[] b, int off, int len)
            throws IOException {
        return this.is.read(b, off, len);
    }

    @Override
    public int readFully(byte[] b, int len)
            throws IOException {
        // Only one read call is made, with no retry. Any short result throws EOFException: with
        // len 10, a count of 7 fails, and so does -1 at end of stream.
        int count = read(b, 0, len);
        if (len != count) {
            throw new EOFException();
        }
        return count;
    }

    @Override
    public void close()
            throws IOException {
        is.close();
    }

    @Override
    public IReadOnlyAccess view() {
        // The new adapter wraps is.view() rather than this stream, so its reads and positions come
        // from that view and not from this adapter.
        return new ReadOnlyRandomAccessInputStream(is.view());
    }
}
