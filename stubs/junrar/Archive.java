/*
 * Replacement of outside code: the junrar fork that the rar classes call is served by no registry;
 * this small junrar package hands on to com.github.junrar.
 */
package junrar;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import com.github.junrar.exception.RarException;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import junrar.rarfile.FileHeader;

/**
 * A RAR archive read from a file or from the volumes of a VolumeManager. All headers are read when
 * it opens; extractions share one reader, so they run one at a time.
 */
public final class Archive implements Closeable
{
	private final com.github.junrar.Archive archive;
	private final List<FileHeader> headers;
	
	public Archive(final File file) throws RarException, IOException
	{
		this.archive = new com.github.junrar.Archive(file);
		this.headers = headersOf(this.archive);
	}
	
	public Archive(final VolumeManager volumes) throws RarException, IOException
	{
		this.archive = new com.github.junrar.Archive(new VolumesOf(volumes, this), null, null);
		this.headers = headersOf(this.archive);
	}
	
	private static List<FileHeader> headersOf(final com.github.junrar.Archive archive)
	{
		final List<FileHeader> headers = new ArrayList<>();
		for(final com.github.junrar.rarfile.FileHeader header: archive.getFileHeaders())
			headers.add(new FileHeader(header));
		return Collections.unmodifiableList(headers);
	}
	
	/**
	 * The entries in archive order.
	 */
	public List<FileHeader> getFileHeaders()
	{
		return this.headers;
	}
	
	/**
	 * Hands each entry to callback in archive order; callback may extract it.
	 */
	public void getAsyncFileHeaders(final Consumer<FileHeader> callback)
	{
		for(final FileHeader header: this.headers)
			callback.accept(header);
	}
	
	public synchronized void extractFile(final FileHeader header, final OutputStream os) throws RarException
	{
		this.archive.extractFile(header.unwrap(), os);
	}
	
	@Override
	public void close() throws IOException
	{
		this.archive.close();
	}
	
	/**
	 * Asks the fork-style manager for each volume and hands its reader on to the library.
	 */
	private static final class VolumesOf implements com.github.junrar.volume.VolumeManager
	{
		private final VolumeManager volumes;
		private final Archive archive;
		
		VolumesOf(final VolumeManager volumes, final Archive archive)
		{
			this.volumes = volumes;
			this.archive = archive;
		}
		
		@Override
		public com.github.junrar.volume.Volume nextVolume(final com.github.junrar.Archive archive, final com.github.junrar.volume.Volume last) throws IOException
		{
			final Volume next = this.volumes.nextArchive(this.archive, (last == null) ? null : ((VolumeOf) last).volume);
			return (next == null) ? null : new VolumeOf(next, archive);
		}
	}
	
	private static final class VolumeOf implements com.github.junrar.volume.Volume
	{
		private final Volume volume;
		private final com.github.junrar.Archive archive;
		
		VolumeOf(final Volume volume, final com.github.junrar.Archive archive)
		{
			this.volume = volume;
			this.archive = archive;
		}
		
		@Override
		public SeekableReadOnlyByteChannel getChannel() throws IOException
		{
			return this.volume.getReadOnlyAccess();
		}
		
		@Override
		public long getLength()
		{
			return this.volume.getLength();
		}
		
		@Override
		public com.github.junrar.Archive getArchive()
		{
			return this.archive;
		}
	}
}
