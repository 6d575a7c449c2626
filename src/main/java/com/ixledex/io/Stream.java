package com.ixledex.io;

import com.ixledex.io.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A named source of bytes: a file, a classpath resource, or an in-memory stream. A path names a
 * file when that file exists; otherwise, when the classpath holds it, a resource (a leading '/' is
 * optional, "/theme/a.xml" and "theme/a.xml" name the same resource); otherwise a file that does
 * not exist yet. Both '/' and '\' separate path parts.
 */
public final class Stream
{
	private final String path;
	private final ByteArrayInputStream source;
	private InputStream stream;
	private OutputStream out;
	private Stream real;
	
	public Stream(final String path)
	{
		this.path = path;
		this.source = null;
	}
	
	public Stream(final String location, final String name)
	{
		this(appendsSeparator(location) + name);
	}
	
	/**
	 * The name gives the path, whose extension tells readers the format; open() rewinds the bytes.
	 */
	public Stream(final ByteArrayInputStream source, final String name)
	{
		this.path = name;
		this.source = source;
	}
	
	public final String getPath()
	{
		return this.path;
	}
	
	/**
	 * The part before the last separator, "" without one: "a/b/c.png" gives "a/b", "/c.png" gives "/".
	 */
	public final String getLocation()
	{
		final int index = lastSeparator(this.path);
		return (index < 0) ? "" : (index == 0) ? this.path.substring(0, 1) : this.path.substring(0, index);
	}
	
	public final String getName()
	{
		return this.path.substring(lastSeparator(this.path) + 1);
	}
	
	/**
	 * The name part after its last dot, without the dot; "" when the name has no dot.
	 */
	public final String getExtension()
	{
		final String name = getName();
		final int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}
	
	/**
	 * Replaces the extension, or appends one when the name has none: "a/b.tga" with "png" gives
	 * "a/b.png".
	 */
	public final Stream withExtension(final String extension)
	{
		final String ext = getExtension();
		final String stem = (getName().indexOf('.') < 0) ? this.path : this.path.substring(0, this.path.length() - ext.length() - 1);
		return new Stream(stem + "." + extension);
	}
	
	/**
	 * Removes "." parts and resolves ".." against the part before it, joining with separator:
	 * "a/b/../c/./d" gives "a/c/d". A ".." with nothing before it stays in a relative path and is
	 * dropped at the root of an absolute one.
	 */
	public final Stream flattenRelativePath(final char separator)
	{
		final String[] parts = this.path.split("[/\\\\]", -1);
		final boolean absolute = (parts.length > 1 && parts[0].isEmpty());
		final ArrayList<String> kept = new ArrayList<>(parts.length);
		for(final String part: parts)
		{
			if(part.isEmpty() || part.equals("."))
				continue;
			if(part.equals(".."))
			{
				if(!kept.isEmpty() && !kept.get(kept.size() - 1).equals(".."))
				{
					kept.remove(kept.size() - 1);
					continue;
				}
				if(absolute)
					continue;
			}
			kept.add(part);
		}
		return new Stream((absolute ? String.valueOf(separator) : "") + String.join(String.valueOf(separator), kept));
	}
	
	/**
	 * The path of this stream relative to base, which is the reverse of Path.relativize: "a/b/c.png"
	 * relativized against "a" gives "b/c.png".
	 */
	public final Stream relativize(final Stream base)
	{
		return new Stream(Paths.get(base.path).relativize(Paths.get(this.path)).toString());
	}
	
	public final boolean exists()
	{
		return this.source != null || new File(this.path).exists() || resource() != null;
	}
	
	public final InputStream open() throws IOException
	{
		return open(false);
	}
	
	/**
	 * Closes what this stream had open and opens it again. With anyExtension, a missing file is
	 * replaced by a file of the same folder and base name with another extension, if one exists;
	 * getRealStream then tells which one was opened.
	 */
	public final InputStream open(final boolean anyExtension) throws IOException
	{
		close();
		Stream opened = this;
		if(anyExtension && !exists())
		{
			final Stream other = findOtherExtension();
			if(other != null)
				opened = other;
		}
		this.stream = opened.openInput();
		this.real = opened;
		return this.stream;
	}
	
	private InputStream openInput() throws IOException
	{
		if(this.source != null)
		{
			this.source.reset();
			return this.source;
		}
		final File file = new File(this.path);
		if(file.exists())
			return new FileInputStream(file);
		final URL url = resource();
		if(url == null)
			throw new FileNotFoundException(this.path);
		return url.openStream();
	}
	
	private Stream findOtherExtension()
	{
		final String name = getName();
		final int dot = name.lastIndexOf('.');
		final String stem = (dot < 0 ? name : name.substring(0, dot)) + ".";
		final File parent = new File(this.path).getAbsoluteFile().getParentFile();
		final File[] files = (parent == null) ? null : parent.listFiles();
		if(files == null)
			return null;
		// Sorted so the choice does not depend on the order of the directory listing.
		Arrays.sort(files);
		for(final File file: files)
		{
			if(file.isFile() && file.getName().startsWith(stem) && file.getName().indexOf('.', stem.length()) < 0)
				return new Stream(getLocation(), file.getName());
		}
		return null;
	}
	
	private URL resource()
	{
		final String name = this.path.startsWith("/") ? this.path.substring(1) : this.path;
		return name.isEmpty() ? null : Stream.class.getClassLoader().getResource(name);
	}
	
	/**
	 * Creates missing parent folders and opens the file for writing; close() closes it.
	 */
	public final OutputStream openOut() throws IOException
	{
		final File file = new File(this.path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		this.out = new FileOutputStream(file);
		return this.out;
	}
	
	/**
	 * Closes the input and output streams opened by this stream; failures are only logged.
	 */
	public final void close()
	{
		try
		{
			if(this.stream != null)
				this.stream.close();
			if(this.out != null)
				this.out.close();
		}
		catch(IOException exc)
		{
			Log.printStack(exc, "while closing " + this.path);
		}
		this.stream = null;
		this.out = null;
	}
	
	/**
	 * The input stream opened last, null when closed.
	 */
	public final InputStream getStream()
	{
		return this.stream;
	}
	
	/**
	 * The stream that the last open() really opened: this one or, after open(true), one with
	 * another extension; null before the first open.
	 */
	public final Stream getRealStream()
	{
		return this.real;
	}
	
	/**
	 * Opens, reads every byte and closes.
	 */
	public final byte[] readFully() throws IOException
	{
		try
		{
			return ByteInputStream.readFully(open());
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Opens, copies every byte to output and closes this stream; output stays open.
	 */
	public final void copyTo(final OutputStream output) throws IOException
	{
		try
		{
			open().transferTo(output);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Streams are equal when they name the same normalized absolute path and share the in-memory
	 * source, if any.
	 */
	@Override
	public final boolean equals(final Object other)
	{
		return other instanceof Stream that && that.source == this.source && that.key().equals(this.key());
	}
	
	@Override
	public final int hashCode()
	{
		return key().hashCode();
	}
	
	private Path key()
	{
		return Paths.get(this.path).toAbsolutePath().normalize();
	}
	
	private static int lastSeparator(final String path)
	{
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}
	
	/**
	 * Adds a '/' unless the path is empty or already ends with a separator; null gives "".
	 */
	public static String appendsSeparator(final String path)
	{
		if(path == null || path.isEmpty())
			return "";
		final char last = path.charAt(path.length() - 1);
		return (last == '/' || last == '\\') ? path : path + "/";
	}
	
	/**
	 * The whole content decoded as UTF-8.
	 */
	public static String streamToString(final Stream stream) throws IOException
	{
		return new String(stream.readFully(), StandardCharsets.UTF_8);
	}
	
	/**
	 * Copies the file from over the file to, replacing it; into it, under its own name, when to is a folder.
	 */
	public static void copy(final File from, final File to) throws IOException
	{
		Files.copy(from.toPath(), (to.isDirectory() ? new File(to, from.getName()) : to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	public static void writeBytes(final OutputStream output, final byte[] bytes) throws IOException
	{
		output.write(bytes);
	}
	
	public static byte[] readBytes(final File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}
}
