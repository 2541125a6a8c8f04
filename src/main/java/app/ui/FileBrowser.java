/*
 * Wraps the JSR-75 file API for four jobs: checking that a path exists, listing file system roots,
 * listing one directory filtered by suffix, and recursively collecting matching files. It also
 * holds one open FileConnection for per-file work. When enabled is false, checkExists, listRoots
 * and listFiles return early with "false" or null. findFiles and the recursive collectFiles share
 * the collected, extensions and denied fields, and only findFiles sets and clears them. open must
 * succeed before exists, create, delete, fileSize or the stream methods, because they use
 * connection directly; close sets it back to null.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser
{
	/**
	 * Handle for the per-file methods below; it is null until open and again after close.
	 */
	private FileConnection connection;
	/**
	 * Set when a SecurityException stops a recursive search; every level of collectFiles checks it
	 * before each entry.
	 */
	private boolean denied;
	/**
	 * listFiles sets this to whether the requested directory exists; it stays true for root
	 * listings and for a null start path.
	 */
	public boolean lastExists;
	
	public Vector collected;
	/**
	 * Suffixes are compared against lowercased names, so they must be given in lowercase to match.
	 */
	public String[] extensions;
	/**
	 * When false, checkExists answers "false" and listRoots and listFiles answer null; findFiles
	 * does not check it.
	 */
	public boolean enabled;
	
	public FileBrowser()
	{
		super();
		
		lastExists = true;
		enabled = true;
	}
	
	//returns "true", "false" or an error message
	public final String checkExists(String channel)
	{
		String result;
		FileConnection fconn;

		// Returned when disabled or when the path is null, so callers cannot tell these cases from
		// a missing file.
		result = "false";
		if (!enabled)
		{
			return result;
		}
		if (channel == null)
		{
			//return a default message
			return result;
		}
		try
		{
			fconn = (FileConnection)Connector
				.open("file://" + channel, Connector.READ);
			if (fconn.exists())
			{
				result = "true";
			}
			else
			{
				result = "false";
			}
			fconn.close();
			fconn = null;
		}
		catch (Exception e)
		{
			fconn = null;
			// Any failure returns the exception's message, which may be null, so callers see
			// neither "true" nor "false".
			return e.getMessage();
		}
		return result;
	}

	/**
	* Returns the available file system roots, each prefixed with '/',
	* or null if there are none or listing them fails.
	*/
	public final String[] listRoots()
	{
		Enumeration result;
		String[] rootNames;
		String label;
		int i;
		int j;
		Vector v;

		rootNames = null;
		if (!enabled)
		{
			return rootNames;
		}
		try
		{
			result = javax.microedition.io.file.FileSystemRegistry
				.listRoots();
			v = new Vector();
			while (result.hasMoreElements())
			{
				label = (String)result.nextElement();
				v.addElement(label);
			}
			i = v.size();
			// An empty registry leaves rootNames null rather than returning a zero-length array.
			if (i > 0)
			{
				rootNames = new String[i];
				i = 0;
				while (i < rootNames.length)
				{
					rootNames[i] = (String)v.elementAt(i);
					rootNames[i] = '/' + rootNames[i];
					i++;
				}
			}
			v.removeAllElements();
		}
		catch (Exception e)
		{}
		return rootNames;
	}
	
	/**
	* List all the files (that match the set rule)
	*/
	public final String[] listFiles
	(
		String startChannel,
		boolean listFolders,
		String[] fileSuffixes,
		boolean listFullPaths,
		boolean sorted
	)
	{
		if (!enabled)
		{
			return null;
		}
		// Reset on every call so a missing directory from an earlier listing does not carry over.
		lastExists = true;
		
		Vector vdirs = new Vector();
		Vector vfs = new Vector();
		if (startChannel != null)
		{
			try
			{
				FileConnection fc = null;
				Enumeration enFiles;
				String fname;
				String fnamelw;
				int i;
				boolean add;
				boolean isFolder;
				String path;

				// Paths shorter than two characters, such as "" or "/", list the registry roots
				// instead of opening a connection; these names get no '/' prefix here, unlike
				// listRoots.
				if (startChannel.length() < 2)
				{
					enFiles = javax.microedition.io.file.FileSystemRegistry.listRoots();
				}
				else
				{
					fc = null;
					path = startChannel;
					// Only the connection URL gets the trailing slash. Full paths below join
					// startChannel and fname directly, so startChannel must already end with '/'
					// for them to be well formed.
					if (!path.endsWith("/"))
					{
						path += '/';
					}
					fc = (FileConnection)javax.microedition.io.Connector
						.open("file://" + path, Connector.READ);
					// If list() then throws, the catch below leaves whatever was collected so far,
					// which is nothing at this point.
					lastExists = fc.exists();

					enFiles = fc.list();
					fc.close();
					fc = null;
				}
				if (enFiles != null)
				{
					while (enFiles.hasMoreElements())
					{
						// show the next file
						fname = (String)(enFiles.nextElement());
						if (fname == null)
						{
							continue;
						}
						fnamelw = fname.toLowerCase();
						add = false;
						// A trailing '/' marks a folder only when folders are wanted; otherwise a
						// directory name goes through suffix matching like a file.
						isFolder = listFolders & fnamelw.endsWith("/");
						// With null fileSuffixes, add stays false, so only folders can be listed.
						if (!isFolder & (fileSuffixes != null))
						{
							i = 0;
							while (i < fileSuffixes.length)
							{
								if (fnamelw.endsWith(fileSuffixes[i]))
								{
									add = true;
									break;
								}
								i++;
							}
						}
						if (add)
						{
							if (listFullPaths)
							{
								vfs.addElement(startChannel + fname);
							}
							else
							{
								vfs.addElement(fname);
							}
						}
						else if (isFolder)
						{
							if (listFullPaths)
							{
								vdirs.addElement(startChannel + fname);
							}
							else
							{
								vdirs.addElement(fname);
							}
						}
					}
				} 
			} 
			catch (Exception e)
			{
			} 
		} 

		String[] folders = null;
		String[] files = null;
		int i;
		String str;
		Enumeration enListTemp;
		
		// With listFolders set, folders becomes an array even when empty, while files stays null
		// when nothing matched; the merge below handles both.
		if (listFolders)
		{
			folders = new String[vdirs.size()];
			i = 0;
			enListTemp = vdirs.elements();
			while (enListTemp.hasMoreElements())
			{
				str = (String)enListTemp.nextElement();
				folders[i] = str;
				i++;
			}
			// Each group is sorted on its own, and the merge puts all folders before all files.
			if (sorted)
			{
				IndexSorter sorter;
				
				sorter = new IndexSorter();
				sorter.sortIndices(folders);
			}
		}
		if (vfs.size() > 0)
		{
			files = new String[vfs.size()];
			i = 0;
			enListTemp = vfs.elements();
			while (enListTemp.hasMoreElements())
			{
				str = (String)enListTemp.nextElement();
				files[i] = str;
				i++;
			}
			if (sorted)
			{
				IndexSorter sorter;
				
				sorter = new IndexSorter();
				sorter.sortIndices(files);
			}
		}
		
		//merge directories and files
		int directoriesCount;
		int filesCount;
		int totalCount;
		String[] merged;
		
		directoriesCount = 0;
		if (folders != null)
		{
			directoriesCount = folders.length;
		}
		filesCount = 0;
		if (files != null)
		{
			filesCount = files.length;
		}
		totalCount = directoriesCount + filesCount;
		// Returns null when nothing was found, never an empty array. Example: 2 folders and 3
		// files give 5 entries, with files at indices 2 to 4.
		if (totalCount > 0)
		{
			merged = new String[totalCount];
			if (folders != null)
			{
				for (i = 0; i < folders.length; i++)
				{
					merged[i] = folders[i];
				}
			}
			if (files != null)
			{
				for (i = directoriesCount; i < totalCount; i++)
				{
					merged[i] = files[(i - directoriesCount)];
				}
			}
		}
		else
		{
			merged = null;
		}
		
		return merged;
	} 

	/**
	 * Depth-first search from startChannel that returns full paths of files whose lowercased names
	 * end with one of fileSuffixes, or of every file when fileSuffixes is null. It returns null
	 * when nothing is found.
	 */
	public final String[] findFiles(String startChannel, String[] fileSuffixes)
	{
		String[] result;
		
		if (startChannel == null)
		{
			return null;
		}

		collected = null;
		collected = new Vector();
		result = null;
		extensions = fileSuffixes;
		// Cleared so a denial from an earlier search does not stop this one at its first entry.
		denied = false;
		collectFiles(startChannel);
		// The shared fields are used only while collectFiles runs, so both are released before
		// returning.
		extensions = null;
		result = new String[collected.size()];
		if (result.length < 1)
		{
			result = null;
		}
		else
		{
			for (int i = 0; i < result.length; i++)
			{
				result[i] = (String)collected.elementAt(i);
			}
		}
		collected = null;
		return result;
	} 
	
	/**
	 * Recurses into each name ending in '/'. startChannel is opened as given and child paths are
	 * built as startChannel + name, so it must end with '/'. Subfolder names already end with '/',
	 * so recursive calls keep this rule.
	 */
	private void collectFiles(String startChannel)
	{
		try
		{
			FileConnection fc;
			Enumeration dirList;
			String channelName;
			boolean equals;
			
			dirList = null;
			if (startChannel.length() < 2)
			{
				//root directory listing
				dirList = FileSystemRegistry
					.listRoots();
			}
			else
			{
				fc = (FileConnection)Connector.open("file://" + startChannel,
					Connector.READ);
				dirList = fc.list();
				fc.close();
				fc = null;
			}
			if (dirList != null)
			{
				while (dirList.hasMoreElements())
				{
					// Once any level sets denied, each enclosing loop breaks at its next entry,
					// ending the whole search.
					if (denied)
					{
						break;
					}
					channelName = (String)dirList.nextElement();
					if (channelName == null)
					{
						continue;
					}
					if (channelName.endsWith("/"))
					{
						//looking for a folder
						try
						{
							// Waits 30 ms before descending into each subfolder.
							Thread.sleep(30);
						}
						catch (Exception e)
						{}
						collectFiles(startChannel + channelName);
						continue;
					}
					//looking for a file
					if (extensions != null)
					{
						equals = false;
						for (int i = 0; i < extensions.length; i++)
						{
							if (channelName.toLowerCase().endsWith(extensions[i]))
							{
								equals = true;
								break;
							}
						}
					}
					else
					{
						equals = true;
					}
					if (equals)
					{
						collected.addElement(startChannel + channelName);
					}
				}
			}
		}
		catch (java.lang.SecurityException e)
		{
			// Other exceptions only abandon this directory; the caller's loop carries on with its
			// remaining entries.
			denied = true;
		}
		catch (Exception e)
		{
		}
	}

	
	public final void open(String path, int mode) throws IOException
	{
		connection = (FileConnection)Connector.open(path, mode);
	}

	public final void close() throws IOException
	{
		connection.close();
		connection = null;
	}

	public final boolean exists()
	{
		return connection.exists();
	}

	public final void create() throws IOException
	{
		connection.create();
	}

	public final void delete() throws IOException
	{
		connection.delete();
	}

	public final long fileSize() throws IOException
	{
		return connection.fileSize();
	}

	public final InputStream openInputStream() throws IOException
	{
		return connection.openInputStream();
	}

	public final OutputStream openOutputStream() throws IOException
	{
		return connection.openOutputStream();
	}
}
