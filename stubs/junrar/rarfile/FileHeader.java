/*
 * Replacement of outside code: the junrar fork that the rar classes call is served by no registry;
 * this small junrar package hands on to com.github.junrar.
 */
package junrar.rarfile;

/**
 * An entry of a RAR archive.
 */
public final class FileHeader
{
	private final com.github.junrar.rarfile.FileHeader header;
	
	public FileHeader(final com.github.junrar.rarfile.FileHeader header)
	{
		this.header = header;
	}
	
	/**
	 * The entry path inside the archive, from its Unicode form when the archive stores one.
	 */
	public String getFileNameString()
	{
		return this.header.getFileName();
	}
	
	public boolean isDirectory()
	{
		return this.header.isDirectory();
	}
	
	/**
	 * The library entry, for Archive.extractFile.
	 */
	public com.github.junrar.rarfile.FileHeader unwrap()
	{
		return this.header;
	}
}
