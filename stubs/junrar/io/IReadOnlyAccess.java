/*
 * Replacement of outside code: the junrar fork that the rar classes call is served by no registry;
 * this small junrar package hands on to com.github.junrar.
 */
package junrar.io;

import com.github.junrar.io.SeekableReadOnlyByteChannel;

/**
 * Random read access to the bytes of a volume.
 */
public interface IReadOnlyAccess extends SeekableReadOnlyByteChannel
{
	/**
	 * Another reader over the same bytes, with a position of its own.
	 */
	IReadOnlyAccess view();
}
