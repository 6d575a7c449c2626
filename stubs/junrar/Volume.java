/*
 * Replacement of outside code: the junrar fork that the rar classes call is served by no registry;
 * this small junrar package hands on to com.github.junrar.
 */
package junrar;

import java.io.IOException;

import junrar.io.IReadOnlyAccess;

/**
 * One part of a RAR archive.
 */
public interface Volume
{
	IReadOnlyAccess getReadOnlyAccess() throws IOException;
	
	long getLength();
	
	Archive getArchive();
}
