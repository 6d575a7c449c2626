package com.ixledex.io;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds asset files by name: the name itself first, then inside each added folder in the order
 * added, first with its whole (relative) path and then with its file name alone, since models often
 * hold paths from another machine.
 */
public final class Finder
{
	private final CopyOnWriteArrayList<String> folders = new CopyOnWriteArrayList<>();
	
	/**
	 * A folder already added is not added twice.
	 */
	public final void addFolder(final String folder)
	{
		this.folders.addIfAbsent(folder);
	}
	
	/**
	 * The first existing stream for name, or null when none exists.
	 */
	public final Stream find(final String name)
	{
		final Stream direct = new Stream(name);
		if(direct.exists())
			return direct;
		for(final String folder: this.folders)
		{
			Stream stream = new Stream(folder, name);
			if(stream.exists())
				return stream;
			stream = new Stream(folder, direct.getName());
			if(stream.exists())
				return stream;
		}
		return null;
	}
}
