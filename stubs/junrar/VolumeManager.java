/*
 * Replacement of outside code: the junrar fork that the rar classes call is served by no registry;
 * this small junrar package hands on to com.github.junrar.
 */
package junrar;

import java.io.IOException;

/**
 * Gives the volumes of an archive in order.
 */
public interface VolumeManager
{
	/**
	 * The volume after last (the first one when last is null), or null after the last volume.
	 */
	Volume nextArchive(Archive archive, Volume last) throws IOException;
}
