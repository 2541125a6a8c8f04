/*
 * Holds what is known about one audio file: its path, file type, duration, title, artist, album,
 * content type and three error flags. load resets everything and classifies the file by suffix.
 * Depending on AppController.tagSource, it then either takes tags from the file name only, or
 * builds a Player from the file and reads duration and tags. With tagSource 2, probe tags from
 * ProbeResult replace the player's tags. readPlayerInfo can also be called on a player the caller
 * already prefetched. fillTagsFromFilename is the last step of each path that sets tags, filling
 * gaps from the file name.
 */
package app.ui;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

public final class TrackInfo
{
	public String filePath;
	
	/**
	 * Whole seconds from the player's duration; 0 when nothing was read.
	 */
	public int durationSeconds;
	
	public String title;
	public String artist;
	public String album;
	
	public String contentType;
	
	/**
	 * Value from fileTypeOf; only type 0 gets tags read from player metadata.
	 */
	public byte fileType;
	
	/**
	 * failed is set on a SecurityException or a failed probe. playbackError is set on any other
	 * exception during load. deviceError is set as well when that exception's message ends with
	 * one of two fixed texts.
	 */
	public boolean failed;
	public boolean playbackError;
	public boolean deviceError;
	
	/**
	 * Parallel to mimeTypes by index; ".m4a" at index 5 maps to "audio/mp4". The array is public
	 * and can be replaced, so cleanup restores it, and a replacement must keep the same order.
	 */
	public static String[] extensions =
		new String[] {".mp3", ".aac", ".wma", ".wav", ".amr", ".m4a", ".mid", ".midi", ".awb", ".au", ".mp4", ".xmf", ".rhz", ".ra", ".rm", ".m3u"};
	public static final String[] mimeTypes =
		new String[] {"audio/mpeg", "audio/aac", "audio/ms-wma", "audio/x-wav", "audio/amr", "audio/mp4", "audio/midi", "audio/midi", "audio/amr-wb", "audio/basic", "audio/mp4", "audio/mobile-xmf", "audio/rhz", "audio/vnd.rn-realaudio", "audio/vnd.rn-realaudio", ""};

	/**
	 * Clears only the tag values, leaving path and flags, so readPlayerInfo and the failure path
	 * can start from empty tags.
	 */
	private void resetTags()
	{
		durationSeconds = 0;

		title = null;
		artist = null;
		album = null;
		
		contentType = null;
	}
	
	private void reset()
	{
		filePath = null;
		
		fileType = 0;
		
		resetTags();
		
		failed = false;
		playbackError = false;
		deviceError = false;
	}
	
	public static String mimeTypeFor(String filePath)
	{
		String result;

		result = null;
		if (filePath == null)
		{
			return result;
		}
		// Lowercasing lets "SONG.M4A" match ".m4a"; the first matching suffix decides, and no
		// match returns null.
		filePath = filePath.toLowerCase();
		for (int i = 0; i < extensions.length; i++)
		{
			if (filePath.endsWith(extensions[i]))
			{
				result = mimeTypes[i];
				break;
			}
		}
		return result;
	}
	
	//0 for most files, 1 for AMR, 2 when no path is given
	public static byte fileTypeOf(String filePath)
	{
		byte result;

		result = (byte)2;
		if (filePath == null)
		{
			return result;
		}
		filePath = filePath.toLowerCase();
		if (filePath.endsWith(".amr"))
		{
			result = (byte)1;
		}
		else
		{
			result = (byte)0;
		}
		return result;
	}
	
	/**
	 * Runs only when AppController.titlesFromFileNames is set. Empty artist or title strings count
	 * as missing.
	 */
	private void fillTagsFromFilename(String fpath)
	{
		if (!AppController.titlesFromFileNames)
		{
			return;
		}
		
		String fname;

		fname = TextUtil.fileBaseName(fpath);
		if ((artist != null) && (artist.length() < 1))
		{
			artist = null;
		}
		if ((title != null) && (title.length() < 1))
		{
			title = null;
		}
		if ((title == null) & (artist == null))
		{
			int dashIndex;
			
			// "_-_" is tried before " - ". For the base name "Some_Artist_-_Some_Song", artist
			// becomes "Some_Artist" and title "Some_Song"; the underscores become spaces below.
			dashIndex = fname.indexOf("_-_");
			if (dashIndex == -1)
			{
				dashIndex = fname.indexOf(" - ");
			}
			if (dashIndex != -1)
			{
				artist = fname.substring(0, dashIndex);
				title = fname.substring(dashIndex + 3, fname.length());
			}
		}
		// When only the artist or the album is known, the whole base name becomes the title.
		if ((title == null) & (artist != null))
		{
			title = fname;
		}
		if ((title == null) & (album != null))
		{
			title = fname;
		}
		if (artist != null)
		{
			artist = artist.replace('_', ' ');
		}
		if (title != null)
		{
			title = title.replace('_', ' ');
		}
		if (album != null)
		{
			album = album.replace('_', ' ');
		}
		return;
	}
	
	public final void load(String fpath, boolean loadTags)
	{
		reset();
		this.filePath = fpath;
		fileType = fileTypeOf(filePath);
		// Any nonzero tagSource forces tag loading, so the loadTags argument matters only when
		// tagSource is 0.
		if (AppController.tagSource != 0)
		{
			loadTags = true;
		}
		if (!loadTags)
		{
			fillTagsFromFilename(fpath);
			return;
		}
		
		Player testPlayer;

		testPlayer = null;
		try
		{
			boolean read;
			ProbeResult probeResult;
			
			probeResult = new ProbeResult();
			read = false;
			if (AppController.tagSource == 2)
			{
				read = probeResult.read(fpath, true, false, false);
			}
			// Stops here only when the probe did not read and reports failure; otherwise a player
			// is still built, for the duration.
			if (!read & probeResult.failed)
			{
				failed = true;
				return;
			}
			
			// The URL form depends on AppController.platform, with a single slash for platform 2.
			// Without file protocol support, the player gets an input stream and the MIME type
			// chosen by suffix.
			if (AppController.hasFileProtocol)
			{
				if (AppController.platform == 0)
				{
					testPlayer = Manager.createPlayer(
						"file://" + TextUtil.lowercaseSuffix(filePath));
				}
				else if (AppController.platform == 2) 
				{
					testPlayer = Manager.createPlayer("file:/" + filePath);
				}
				else
				{ 
					testPlayer = Manager.createPlayer("file://"
						+ filePath);
				}
			}
			else
			{
				StreamConnection c;
				InputStream in;
				
				c = (StreamConnection)Connector
					.open("file://" + filePath,
						Connector.READ);
				try
				{
					in = c.openInputStream();
				}
				finally
				{
					c.close(); // the stream stays open for the player
				}
				testPlayer = Manager.createPlayer(in,
					mimeTypeFor(this.filePath));
			}

			if (testPlayer != null)
			{
				// Both steps are needed because readPlayerInfo returns at once unless the player
				// is PREFETCHED.
				testPlayer.realize();
				testPlayer.prefetch();

				// Passing true makes readPlayerInfo deallocate and close the player. Probe tags
				// are applied after it, so they replace any metadata tags.
				readPlayerInfo(testPlayer, true, fpath);
				if (read)
				{
					applyProbe(probeResult);
				}
			}
		}
		catch (java.lang.SecurityException e)
		{
			failed = true;
		}
		catch (Exception e)
		{
			// The player is closed here only because on success readPlayerInfo already closed it.
			String errorMessage;
			
			errorMessage = e.getMessage();
			if (errorMessage != null)
			{
				if (errorMessage.toLowerCase().endsWith("device error"))
				{
					deviceError = true;
				}
				else if (errorMessage.toLowerCase()
					.endsWith("sounds not allowed."))
				{
					deviceError = true;
				}
			}
			playbackError = true;
			resetTags();
			if (testPlayer != null)
			{
				testPlayer.close();
			}
		}
	}
	
	/**
	 * Needs a PREFETCHED player and otherwise leaves all fields as they were. With deallocate
	 * true, the player is released even when reading fails.
	 */
	public final void readPlayerInfo(Player player,
		boolean deallocate, String fpath)
	{
		if ((player == null) || (player.getState() != Player.PREFETCHED))
		{
			return;
		}
		
		MetaDataControl mc;
		boolean gettingTags;
		String testTag;
		
		resetTags();
		try
		{
			if (AppController.platform == 4)
			{
				durationSeconds = (int)(player.getDuration() / 1000);
			}
			else
			{
				// getDuration reports microseconds, so 215000000 gives 215. An unknown duration of
				// -1 truncates to 0. Platform 4 divides by 1000 instead.
				durationSeconds = (int)(player.getDuration() / 1000000l);	
			}
			contentType = player.getContentType();
			// AMR and unnamed files keep only duration and content type; no tags and no file name
			// fallback.
			if (fileType == 0)
			{
				//read tags from the player's metadata
				mc = null;
				mc = (MetaDataControl)player.getControl("MetaDataControl");
				gettingTags = (mc != null);
				// Metadata keys are read only when tagSource is 1.
				gettingTags = gettingTags & (AppController.tagSource == 1);
				if (gettingTags)
				{
					// Each key has its own try, so one failing key does not lose the others.
					try
					{
						testTag = mc.getKeyValue("title");
						if (testTag != null)
						{
							title = TextUtil.fromCp1251(testTag.trim());
						}
					}
					catch (Exception e)
					{}
					try
					{
						testTag = mc.getKeyValue("author");
						if (testTag != null)
						{
							artist = TextUtil.fromCp1251(testTag.trim());
						}
					}
					catch (Exception e)
					{}
					try
					{
						testTag = mc.getKeyValue("album");
						if (testTag != null)
						{
							album = TextUtil.fromCp1251(testTag.trim());
						}
					}
					catch (Exception e)
					{}
					if ((title != null) && (title.length() < 1))
					{
						title = null;
					}
					if ((artist != null) && (artist.length() < 1))
					{
						artist = null;
					}
					if ((album != null) && (album.length() < 1))
					{
						album = null;
					}
				}
				// Runs for every type 0 file, so with other tag sources the file name is the only
				// tag source here.
				fillTagsFromFilename(fpath);
			}
		}
		catch (java.lang.SecurityException e)
		{
			failed = true;
		}
		catch (Exception e)
		{}
		
		if (deallocate)
		{
			try
			{
				player.deallocate();
			}
			catch (Exception e)
			{}
			try
			{
				player.close();
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Replaces all three tags with the probe's values, converted by TextUtil.fromCp1251, then
	 * fills gaps from the probe's file path.
	 */
	public final void applyProbe(ProbeResult probeResult)
	{
		try
		{
			title = TextUtil.fromCp1251(probeResult.title);
			artist = TextUtil.fromCp1251(probeResult.artist);
			album = TextUtil.fromCp1251(probeResult.album);
			fillTagsFromFilename(probeResult.filePath);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Restores the default suffix list after the public static array has been replaced.
	 */
	public static void cleanup()
	{
		extensions =
			new String[] {".mp3", ".aac", ".wma", ".wav", ".amr", ".m4a", ".mid", ".midi", ".awb", ".au", ".mp4", ".xmf", ".rhz", ".ra", ".rm", ".m3u"};
	}
}
