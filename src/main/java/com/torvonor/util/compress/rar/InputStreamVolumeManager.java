/*
 * Gives a junrar archive exactly one volume, read from an InputStream supplied by the caller. A
 * call to nextArchive with a null last volume wraps the stream in an InputStreamVolume, whose
 * ReadOnlyRandomAccessInputStream gives junrar positioned, seekable reads. Any call with a
 * non-null last volume returns null, so no second volume is ever offered.
 */
package com.torvonor.util.compress.rar;

import java.io.IOException;
import java.io.InputStream;

import junrar.Archive;
import junrar.Volume;
import junrar.VolumeManager;
import junrar.io.IReadOnlyAccess;

/**
 * <p>
 * A single-volume {@link VolumeManager} backed by an {@link InputStream}.</p>
 */
public final class InputStreamVolumeManager
        implements VolumeManager {

    private final InputStream firstVolume;

    public InputStreamVolumeManager(InputStream inputStream) {
        this.firstVolume = inputStream;
    }

    @Override
    public Volume nextArchive(Archive archive, Volume last)
            throws IOException {
        // A non-null last means the single volume has already been handed out. Each call with last
        // set to null builds a new volume around the same stream.
        return last == null
                ? new InputStreamVolume(archive, firstVolume)
                : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + firstVolume + ')';
    }

    private static class InputStreamVolume implements Volume {

        private final Archive archive;
        private final IReadOnlyAccess readOnlyAccess;

        public InputStreamVolume(Archive archive, InputStream inputStream) {
            this.archive = archive;
            // The reader is built once for each volume, so every getReadOnlyAccess call returns
            // the same reader and position.
            this.readOnlyAccess = new ReadOnlyRandomAccessInputStream(inputStream);
        }

        @Override
        public IReadOnlyAccess getReadOnlyAccess()
                throws IOException {
            return readOnlyAccess;
        }

        @Override
        public long getLength() {
            // No size is read from the stream, so the reported length is fixed at
            // Integer.MAX_VALUE (2147483647).
            return Integer.MAX_VALUE;
        }

        @Override
        public Archive getArchive() {
            return archive;
        }
    }
}
