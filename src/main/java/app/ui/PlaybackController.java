/*
 * Plays a playlist of library tracks through a Java ME media Player and keeps the playback state
 * that the menu screen displays. playIndex checks a 1-based playlist position and starts run() on
 * a new thread. run() maps that position to a library path and loads it through loadTrack, which
 * builds, realizes and prefetches a Player and reads duration and tags; run() then applies any
 * pending seek and auto-start. Player events move to the next track through playNext, which walks
 * either the playlist or a shuffled order of positions. Seeking is split into seek, repeated
 * beginSeek steps and endSeek, which share seekPosition in player media-time units. The busy flag
 * is shared by these paths, and most navigation calls do nothing while a load holds it.
 */
package app.ui;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class PlaybackController implements Runnable, PlayerListener
{
	// fields
		public AppController app;
		
		// player
		public Playlist playlist;
		/**
		 * 1-based position of the current track in playlist.indices; 0 means no current track, as
		 * set by addSelection, removeTrack and clearPlaylist.
		 */
		public int index;
		public Player player;
		public String path;
		/**
		 * duration and position are in whole seconds on every platform, because media time is
		 * divided by 1000 on platform 4 and by 1000000 elsewhere.
		 */
		public long duration;
		public long position;
		public String bitrateText,sampleRateText;
		public String fileName,artist,album,trackTitle;
		public String durationText;
		public VolumeControl volumeControl;

		// playback modes
		public byte repeatMode; // 1=off 2=on, 3=track
		public boolean shuffle;
		private boolean busy,autoPlay;
		/**
		 * Target in seconds for the next load; run() only applies it when it is greater than 0, so
		 * both -1 and 0 mean no seek.
		 */
		private long pendingSeek = 0;
		public byte volume; // 0..10

		// shuffle
		public int shufflePos;
		/**
		 * Holds 1-based playlist positions in random order, and shufflePos is the slot of the
		 * current track; it must be non-null whenever shuffle is true, which setShuffle and
		 * rebuildShuffle ensure.
		 */
		public Vector shuffleOrder;
		
		
		// seeking
			public int[] seekSteps = {1000000,3000000,5000000,10000000,20000000};
			/**
			 * Indexed by AppController.seekStepMode in step with seekSteps, in player media-time
			 * units. Modes 2 to 4 have a maximum equal to their start step, so their step never
			 * grows.
			 */
			public int[] seekMaxes = {20000000,60000000,5000000,10000000,20000000};
	
			/**
			 * True from seek until endSeek; while it is set, updatePosition reports seekPosition
			 * instead of the player's own time.
			 */
			public boolean seeking = false;
			private boolean seekForward = false;
			private boolean resumePlaying = false;
			/**
			 * seekPosition and seekEnd are in raw media-time units (microseconds, or milliseconds
			 * on platform 4), not seconds.
			 */
			private long seekPosition;
			private long seekEnd;
			private long maxSeekStep = seekMaxes[0];
			private long seekStep = seekSteps[0];
			
		// playback
		public boolean playing = false;
		/**
		 * Last position in seconds that was above zero; on platform 1 a DEVICE_AVAILABLE event
		 * reloads the track at this point.
		 */
		public long lastPosition = 0;

	// constructor
	public PlaybackController(AppController app)
	{
		// initialize privates
			this.app = app;
			busy = false;
			autoPlay = false;
			// Overrides the field initializer, so "no seek" starts out as -1.
			pendingSeek = -1;
			volume = 10;

		// create playlist container
			playlist = new Playlist();

			shufflePos = 0;
			shuffleOrder = null;
		
		// platform 4 uses milliseconds instead of microseconds for media time
		if (AppController.platform == 4)
			for(int i=0;i<seekSteps.length;i++)
			{
				// For example, 1000000 becomes 1000. The field initializers above have already run
				// with microsecond values, but seek() reloads seekStep and maxSeekStep from these
				// arrays before any step is taken.
				seekSteps[i] = seekSteps[i] / 1000;
				seekMaxes[i] = seekMaxes[i] / 1000;
			}
		
	}
	
	/**
	 * Loads, and optionally starts, the track at index; playIndex runs it on its own thread. step
	 * records how far the load got, so the general error alert can report it.
	 */
	public final void run()
	{
		if (busy)
			return;
			
		String path,err;
		int trackNr;
		int step = 0;
		
		try
		{
			// mark busy
				busy = true;
				err = null;

				step = 1;

			// get next track
				try {
					// index is 1-based while the Vector is 0-based. An out-of-range index throws
					// here and ends in an alert; this early return leaves pendingSeek set.
					trackNr = ((Integer)playlist.indices.elementAt(index - 1)).intValue();
					path = app.library.getPath(trackNr);
					
					// When a track was picked directly, it is swapped into the current shuffle
					// slot so the order stays a full permutation.
					selectInShuffle(index);
					
				} catch (Exception nxtErr) {
					AppController.showAlert(StringTable.strings[28],StringTable.strings[29] + "\nException: " + nxtErr.getMessage(),AlertType.ERROR);
					busy = false;
					autoPlay = false;
					return;
				}
			// mark playlist refresh
				app.menuController.updatePlayingMark();
				step = 2;
			// load audio file
				err = loadTrack(path);
			
			// On platform 1 the volume is applied at the end instead, after the seek and start;
			// updateVolumeControl has muted it during the load.
			if (AppController.platform != 1)
				applyVolume();

			if (err == null)
			{
				step = 7;
				// Entry groups are written only when updateSong returns true.
				if (app.library.updateSong(trackNr,trackTitle,artist,album,(int)duration))
				{
					SaveData saveData = new SaveData();
					
					saveData.saveEntryGroups(app.library);
				}
				
				// pendingSeek is in seconds. For example, 90 becomes setMediaTime(90000000), or
				// 90000 on platform 4. Seek errors are swallowed, so the track stays at its start.
				if (pendingSeek > 0 & player != null)
				{
					step = 8;
					try
					{
						position = pendingSeek;
						if (AppController.platform == 4)
							player.setMediaTime(pendingSeek * 1000L);
						else
							player.setMediaTime(pendingSeek * 1000000L);

						// On platform 1 the player is started and, unless autoPlay is set, stopped
						// again. Clearing autoPlay when it is set keeps the block below from
						// calling start a second time.
						if (AppController.platform == 1)
						{
							player.start();
							
							if (!autoPlay)
								player.stop();
							else
								autoPlay = false;
						}

					} catch (Exception seekErr) {

					}

				}
				if (autoPlay)
				{
					step = 9;
					player.start();
					autoPlay = false;
				}

			}
			else
			{
				step = 10;
				autoPlay = false;
				err = StringTable.strings[29] + "\n" + err;
				AppController.showAlert(StringTable.strings[28],err,AlertType.ERROR);
			}

			step = 6;

			if (AppController.platform == 1)
			{
				applyVolume();
			}
		
		} catch (Throwable e) {
			String errorMsg = e.getClass().getName() + ":\n" + e.getMessage();
			
			AppController.showAlert(StringTable.strings[28],"Run error (0.9.6)! (step: " + step + ")\n" + errorMsg,AlertType.ERROR);	
		}
		
		// Runs after both success and load failure, so the next playIndex can proceed and the seek
		// is not reused.
		busy = false;
		pendingSeek = -1;
		

	}

	/**
	 * For repeat mode 3, rewind leaves the player stopped, so togglePlayback starts it again from
	 * zero. On platform 3 rewind deallocates the player, and togglePlayback prefetches it before
	 * starting. Platform 1 tracks playing from STARTED and STOPPED events.
	 */
	public final void playerUpdate(Player player, java.lang.String event, java.lang.Object eventData)
	{
		if (event == PlayerListener.END_OF_MEDIA)
		{
			if (repeatMode != 3)
				playNext(true);
			else
			{
				rewind();
				togglePlayback();
			}
		}
		else
		if (event == PlayerListener.STARTED && AppController.platform == 1)
		{
			playing = true;
		}
		else
		if (event == PlayerListener.STOPPED && AppController.platform == 1)
		{
			playing = false;
		}
		else
		if (event == PlayerListener.DEVICE_AVAILABLE && AppController.platform == 1)
		{
			playFrom(playing,(int)lastPosition);

		}
		
	}

	/**
	 * Returns null on success or the alert text on failure. reset(false) closes the previous
	 * player but keeps the labels; because reset clears busy, busy is set again right after.
	 */
	private String loadTrack(String path)
	{
		String alert = null;
		
		reset(false);
		
		busy = true;
		
		if (path != null)
		{
			try
			{
				InputStream input;
				
				this.path = path;

				ProbeResult mediaInfo = new ProbeResult();
				
				boolean success = false;

				// The file is probed only when the tag source, bitrate display or album art needs
				// it; success then gates each use of the probe.
				if (AppController.tagSource == 2 | AppController.showBitrateInfo | AppController.showAlbumArt)
					success = mediaInfo.read(this.path,AppController.tagSource == 2,AppController.showAlbumArt,false);
				
				StreamConnection connection;
				
				// The locator form depends on the platform: platform 0 lowercases the suffix, and
				// platform 2 uses a single slash after "file:".
				if (AppController.hasFileProtocol)
				{
					if (AppController.platform == 0)
						player = Manager.createPlayer("file://" + TextUtil.lowercaseSuffix(path));
					else
					if (AppController.platform != 2)
						player = Manager.createPlayer("file://" + path);
					else
						player = Manager.createPlayer("file:" + "/" + path);
				}
				else
				{
					connection = (StreamConnection)Connector.open("file://" + path,Connector.READ);
					try {
						input = connection.openInputStream();
					} finally {
						connection.close(); // the stream stays open for the player
					}

					// Without file protocol support, the player reads the opened stream, using a
					// MIME type chosen from the path.
					player = Manager.createPlayer(input,TrackInfo.mimeTypeFor(path));
				}
					
				player.addPlayerListener(this);

				// Both realize and prefetch run before getDuration. An unknown duration of -1
				// divides down to 0 seconds.
				player.realize();
				player.prefetch();
				position = 0;
				
				if (AppController.platform == 4)
					duration = player.getDuration() / 1000L;
				else
					duration = player.getDuration() / 1000000L;
				
				durationText = null;
				durationText = TextUtil.formatTime((int)duration,0);

				TrackInfo trackInfo;
				
				trackInfo = new TrackInfo();
				trackInfo.readPlayerInfo(player,false,path);

				bitrateText = null;
				sampleRateText = null;

				// Probe tags replace the player's tags only when tag source 2 is selected and the
				// probe succeeded.
				if (AppController.tagSource == 2 & success)
					trackInfo.applyProbe(mediaInfo);
				
				if (AppController.showBitrateInfo & success)
					applyStreamInfo(mediaInfo);
				
				fileName = null;
				artist = null;
				album = null;
				trackTitle = null;

				artist = trackInfo.artist;
				album = trackInfo.album;
				trackTitle = trackInfo.title;
				// For example, a base name of "my_song" is shown as "my song".
				fileName = TextUtil.fileBaseName(path).replace('_',' ');
				
				if (AppController.showAlbumArt | AppController.coverFromFolder)
					app.menuScreen.coverArt.setCoverFromSource(mediaInfo.coverImage,TextUtil.parentPath(path));
				else
					app.menuScreen.coverArt.clearScaled();

				updateVolumeControl();
				
			} catch (Exception err) {
				
				duration = 0;
				
				fileName = null;
				artist = null;
				album = null;
				trackTitle = null;
				
				// Matching is case-insensitive. Messages ending in "device error" or "sounds not
				// allowed." map to string 211, those starting with "invalid locator" map to 210,
				// and any other message is prefixed with "Exception: ".
				String errText = err.getMessage();
				if (errText != null)
				{
					if (errText.toLowerCase().endsWith("device error"))
						errText = StringTable.strings[211];
					else
					if (errText.toLowerCase().endsWith("sounds not allowed."))
						errText = StringTable.strings[211];
					else
					if (errText.toLowerCase().startsWith("invalid locator"))
						errText = StringTable.strings[210];
					else
						errText = "Exception: " + errText;
				}
				else
					errText = "Exception: " + err.getClass().getName();
				
				alert = errText;

				if (AppController.showAlbumArt)
					if (!AppController.coverFromFolder)
						app.menuScreen.coverArt.clearScaled();

			}
			
			app.menuScreen.refresh();

		}

		return(alert);
	}

	/**
	 * Stops and closes the player and zeroes the timing fields, ignoring any errors; clearLabels
	 * also blanks the tag and stream text. The player always ends up null and busy ends up false.
	 */
	public final void reset(boolean clearLabels)
	{
		path = null;
		duration = 0;
		position = 0;
		lastPosition = 0;
		durationText = null;
		durationText = TextUtil.formatTime(0,0);

		if (clearLabels)
		{
			bitrateText = null;
			sampleRateText = null;
			
			fileName = null;
			artist = null;
			album = null;
			trackTitle = null;
		}

		try
		{
			if (isStarted())
				player.stop();

			if (player != null)
				player.close();

			volumeControl = null;
		
		} catch (Exception e) { }

		busy = false;

		player = null;

		app.menuScreen.refresh();
	}
	
	private void updateVolumeControl()
	{
		volumeControl = null;
		try
		{
			if (player != null)
			{
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
			}
			
		} catch (Exception e) { }
		
		// Platform 1 starts muted; applyVolume in run() and endSeek restores the level afterwards.
		if (AppController.platform == 1 & volumeControl != null)
			volumeControl.setLevel(0); // mute

	}
	
	private void applyStreamInfo(ProbeResult mediaInfo)
	{
		if (mediaInfo != null)
		{
			if (AppController.showBitrateInfo)
			{
				// For a VBR header or an unknown bitrate, the player's duration in seconds is
				// passed to the probe before the bitrate is read.
				if (mediaInfo.hasVbrHeader | mediaInfo.bitrate < 1)
					mediaInfo.setDuration((int)duration);
				
				if (mediaInfo.sampleRate > 0) sampleRateText = mediaInfo.sampleRate + StringTable.strings[168];
				if (mediaInfo.bitrate > 0) bitrateText = mediaInfo.bitrate + StringTable.strings[167];
			}
		
		}
		
	}
	
	private void applyVolume()
	{
		if (volume > 10) volume = 10;
		if (volume < 0) volume = 0;
		
		if (volumeControl != null)
			try {
				// Maps the 0..10 scale onto the 0..100 level range, so 7 becomes 70.
				volumeControl.setLevel(volume * 10);
				
			} catch (Exception e) { }

	}
	
	/**
	 * Any exception while reading the state counts as not started.
	 */
	public final boolean isStarted()
	{
		boolean started = false;
		
		try
		{
			if (player != null)
				started = (player.getState() == Player.STARTED);

		} catch (Exception e) { started = false;}

		return(started);
	}

	private boolean isPrefetched()
	{
		boolean prefetched = false;
		
		try
		{
			if (player != null)
				prefetched = (player.getState() == Player.PREFETCHED);

		} catch (Exception e) { prefetched = false;}

		return(prefetched);
	}
	
	/**
	 * Does nothing while a redraw is pending or the index is outside 1..size, and alerts if a load
	 * is running. Each call starts a new thread, and run's own busy check drops overlapping loads.
	 */
	public final void playIndex(int index,boolean autoStart)
	{
		if (AppController.redrawPending) return;
		
		if (busy)
		{
			AppController.showAlert(StringTable.strings[30],StringTable.strings[31] + "\n Exception: " + StringTable.strings[32],AlertType.ERROR);
			return;
		}
		
		// create thread
			int maxIndex = playlist.indices.size();

			if (this.index > maxIndex)
				this.index = maxIndex;

			if (index > 0 & index <= maxIndex)
			{
				this.index = index;

				autoPlay = autoStart;

				Thread thread = new Thread(this);
				
				thread.start();

			}
	}

	/**
	 * Stores the seek in seconds, then reloads the current track; run() applies it after loading.
	 */
	public final void playFrom(boolean autoStart,int seconds)
	{
		pendingSeek = seconds;
		playIndex(this.index,autoStart);
	}

	public final void togglePlayback()
	{
		int step = 1;
		try
		{
			// With no player, the current track is loaded and started.
			if (player == null)
			{
				playIndex(index,true);
				return;
			}

			int state = player.getState();
			
			if (state == Player.UNREALIZED | state == Player.REALIZED)
			{
				player.prefetch();
			}

			if (isStarted())
			{
				step = 2;
				player.stop();
			}
			else
			{
				step = 3;
				player.start();
			}

		} catch (Exception e) {
			
			// On platform 3 a failed start is retried once, and a second failure is dropped
			// without an alert.
			if (step == 3 && AppController.platform == 3)
			{
				try {
					player.start();
					return;
					
				} catch (Exception retryErr) { return; }
					
			}
			
			String errText = e.getMessage();
			if (errText != null)
			{
				if (errText.toLowerCase().endsWith("device error"))
					errText = StringTable.strings[211];
				else
				if (errText.toLowerCase().endsWith("sounds not allowed."))
					errText = StringTable.strings[211];
				else
				if (errText.toLowerCase().startsWith("invalid locator"))
					errText = StringTable.strings[210];
				else
					errText = "Exception: " + errText;
			}

			AppController.showAlert(StringTable.strings[30],StringTable.strings[31] + "\n" + errText,AlertType.ERROR);

		}

	}

	public final void rewind()
	{
		try
		{
			if (player == null) return;
			
			// Platform 3 stops and deallocates the player instead of seeking to 0, and does
			// nothing before it is prefetched. Either branch leaves the player stopped.
			if (AppController.platform == 3)
			{
				int state = player.getState();
				
				if (state == Player.UNREALIZED | state == Player.REALIZED)
					return;

				player.stop();
				player.deallocate();

				position = 0;
				lastPosition = 0;

			}
			else
			{
				player.setMediaTime(0);
				player.stop();
				position = 0;
				lastPosition = 0;
			}

		} catch (Exception e) { }
	}

	/**
	 * At the end of the list, a track that finishes wraps only with repeat mode 2, while a manual
	 * skip always wraps. With 5 tracks, index 5, repeat off and end of media, nextIdx is 6 and
	 * nothing is played. The next track auto-starts if the player was playing or the track just
	 * ended.
	 */
	public final void playNext(boolean endOfMedia)
	{
		if (busy) return;
		
		if (shuffle)
		{
			int nextIdx = shufflePos + 1;
			
			if (nextIdx >= shuffleOrder.size() & repeatMode == 2)
				nextIdx = 0;
			
			if (nextIdx >= shuffleOrder.size() & !endOfMedia)
				nextIdx = 0;
			
			if (nextIdx < shuffleOrder.size())
			{
				shufflePos = nextIdx;
				
				playIndex(((Integer)shuffleOrder.elementAt(nextIdx)).intValue(),isStarted() | endOfMedia);
			}

		}
		else
		{
			int nextIdx = index + 1;
			
			if (nextIdx > playlist.indices.size() & repeatMode == 2)
				nextIdx = 1;
			
			if (nextIdx > playlist.indices.size() & !endOfMedia)
				nextIdx = 1;
			
			if (nextIdx <= playlist.indices.size())
				playIndex(nextIdx,isStarted() | endOfMedia);
		}

	}

	/**
	 * Always wraps: going back from the first position selects the last.
	 */
	public final void playPrevious()
	{
		if (busy) return;
		
		if (shuffle)
		{
			int prevIdx = shufflePos - 1;
			
			if (prevIdx < 0)
				prevIdx = shuffleOrder.size() - 1;
			
			if (prevIdx < shuffleOrder.size())
			{
				shufflePos = prevIdx;
				
				playIndex(((Integer)shuffleOrder.elementAt(prevIdx)).intValue(),isStarted());
			}
		}
		else
		{
			int prevIdx = index - 1;
			
			if (prevIdx < 1)
				prevIdx = playlist.indices.size();
			
			if (prevIdx <= playlist.indices.size())
				playIndex(prevIdx,isStarted());
		}

	}

	public final void increaseVolume()
	{
		if (volume < 10)
		{
			volume++;
			applyVolume();
	
		}

	}

	public final void decreaseVolume()
	{
		if (volume > 0)
		{
			volume--;
			applyVolume();
		}
		
	}

	/**
	 * Replaces the playlist and saves it, then points at the first track without starting
	 * playback. With null input the playlist stays empty and index stays 0.
	 */
	public final void addSelection(int[] indices)
	{
		index = 0;

		// generate new playlist
			playlist.indices.removeAllElements();

		if (indices != null)
		{
			for(int i=0;i<indices.length;i++)
				playlist.indices.addElement(new Integer(indices[i]));

			// save
				SaveData saveData = new SaveData();
				saveData.savePlayerRecords(app);
			// start playlist
				index = 1;
				
			// rebuild shuffle
				rebuildShuffle();
				
		}

	}

	public final void appendTracks(int[] indices)
	{
		if (indices != null)
		{
			for(int i=0;i<indices.length;i++)
				playlist.indices.addElement(new Integer(indices[i]));
				
			// save
				SaveData saveData = new SaveData();
				saveData.savePlayerRecords(app);

			// When there is no current track, the first one is loaded without being started.
			if (index < 1 & playlist.indices.size() > 0)
				playIndex(1,false);
				
			rebuildShuffle();
		}

	}

	/**
	 * Takes a 1-based position. If current is 4 and 2 is removed, current becomes 3. If the
	 * current track is removed, index is decremented and playNext(false) loads the track that
	 * moved into its slot, or the next shuffle entry when shuffle is on.
	 */
	public final void removeTrack(int index)
	{
		if (index > 0 & index <= playlist.indices.size())
		{
		// remove from list
			playlist.indices.removeElementAt(index - 1);
		
			// save
				SaveData saveData = new SaveData();
				saveData.savePlayerRecords(app);
			// shuffle list
				if (shuffle)
					removeFromShuffle(index);

			if (index < this.index) 		// track before current: gets 1 playlist pos less
				this.index = this.index - 1;
			else
			if (index == this.index)		// current track removed (play next)
			{
				this.index = this.index - 1;
				playNext(false);
			}
			
			if (playlist.indices.size() < 1)
			{
				this.index = 0;
				reset(true); // playlist empty: stop and clear the player
			}
			
		}

	}

	public final void clearPlaylist()
	{
		if (playlist.indices.size() > 0)
		{
		// reset
			playlist.indices.removeAllElements();
			// save
				SaveData saveData = new SaveData();
				saveData.savePlayerRecords(app);
			// shuffle list
				if (shuffleOrder != null)
				{
					shufflePos = 0;
					shuffleOrder.removeAllElements();
				}
			// menu screen
				app.menuScreen.coverArt.clearScaled();
			// player
				reset(true);
				this.index = 0;
		}

	}

	public final void setRepeatMode(byte repeatMode)
	{
		// Any value outside 1..3 falls back to 1 (off).
		if (repeatMode < 1 | repeatMode > 3)
			repeatMode = 1;
			
		this.repeatMode = repeatMode;
	}
	
	public final void setShuffle(boolean shuffle)
	{
		if (shuffle != this.shuffle)
		{
			this.shuffle = shuffle;
			
			if (this.shuffle)
				rebuildShuffle();
			else
			{
				shuffleOrder = null;
				shufflePos = 0;
			}
			
		}
		
	}
	
	/**
	 * Fills the order with 1..size, swaps each slot with a random one, then moves the current
	 * index to slot 0 so that shufflePos 0 names it. If index is 0, no entry matches and nothing
	 * moves.
	 */
	private void rebuildShuffle()
	{
		int size = playlist.indices.size();
		
		shuffleOrder = null;
		shufflePos = 0;
		
		shuffleOrder = new Vector();
		
		if (size > 0)
		{
			Random random = new Random();
			int value;
			Integer item,itemB = null;
			
			for (int i=0;i<size;i++)
				shuffleOrder.addElement(new Integer(i + 1));
			
			// shuffle
			for (int i=0;i<size;i++)
			{
				// nextInt() % size lies in (-size, size) and is negated into 0..size-1; for size
				// 5, -13 gives -3 and then 3.
				value = random.nextInt() % size;
				
				if (value < 0) value *= -1;
				
				item = (Integer)shuffleOrder.elementAt(i);
				
				shuffleOrder.setElementAt(shuffleOrder.elementAt(value),i);
				shuffleOrder.setElementAt(item,value);
				
			}
			
			// put current track up front
			for (int i=0;i<size;i++)
			{
				item = (Integer)shuffleOrder.elementAt(i);
				
				if (item.intValue() == this.index)
				{
					itemB = (Integer)shuffleOrder.elementAt(0);
					shuffleOrder.setElementAt(new Integer(this.index),0);
					shuffleOrder.setElementAt(itemB,i);
					break;
				}
			}
			
		}
		
		shufflePos = 0;

	}

	/**
	 * Swaps index into slot shufflePos unless it is already there, so the order keeps every
	 * position exactly once.
	 */
	private void selectInShuffle(int index)
	{
		if (shuffle)
		{
			int size = shuffleOrder.size();
			
			Integer item,itemB = null;
			
			item = (Integer)shuffleOrder.elementAt(shufflePos);
			
			if (item.intValue() == index)
				return;
				
			for (int i=0;i<size;i++)
			{
				item = (Integer)shuffleOrder.elementAt(i);
				
				if (item.intValue() == index)
				{
					itemB = (Integer)shuffleOrder.elementAt(shufflePos);
					shuffleOrder.setElementAt(new Integer(index),shufflePos);
					shuffleOrder.setElementAt(itemB,i);
					break;
				}
			}
			
		}
		
		
	}

	/**
	 * Removes the entry and, if it sat at or before shufflePos, steps shufflePos back, then
	 * renumbers higher entries. For example, [3,1,4,2] with 1 removed and shufflePos 2 becomes
	 * [2,3,1] with shufflePos 1, which still names the former track 4.
	 */
	private void removeFromShuffle(int index)
	{
		if (shuffleOrder != null)
		{
			int oldSize = shuffleOrder.size();
			Integer item = null;
			int value = 0;
			
			// shuffle entries hold 1-based playlist positions
			for (int i=0;i<oldSize;i++)
			{
				item = (Integer)shuffleOrder.elementAt(i);
				if ((value = item.intValue()) == index)
				{
					shuffleOrder.removeElementAt(i);
					if (i <= shufflePos)	// index removed before shufflePos, or currently selected track is removed
						shufflePos--;
					break;
				}

			}
			
			oldSize = shuffleOrder.size();
			for(int i=0;i<oldSize;i++)
			{
				item = (Integer)shuffleOrder.elementAt(i);
				if ((value = item.intValue()) > index)
				{
					value--;
					item = new Integer(value);
					shuffleOrder.setElementAt(item,i);
				}

			}

		}

	}
	
	/**
	 * Records the current media time and stops the player if it is playing, so it can resume
	 * later, or just records it if it is prefetched. In any other state seeking stays false and
	 * later steps do nothing.
	 */
	public final void seek(boolean forward)
	{
		if (busy) return;

		if (seeking) return;

		seeking = false;
		seekForward = forward;
		resumePlaying = false;
		
		seekStep = seekSteps[AppController.seekStepMode];
		maxSeekStep = seekMaxes[AppController.seekStepMode];

		if (player != null)
		{
			if (isStarted())
			{
				seeking = true;
				resumePlaying = true;

				try
				{
					seekPosition = player.getMediaTime();
					player.stop();

				} catch (Exception e) { seeking = false; }

			}
			else
			if (isPrefetched())
			{
				seeking = true;
				resumePlaying = false;
				seekPosition = player.getMediaTime();

			}

			if (AppController.platform == 4)
				seekEnd = duration * 1000L;
			else
				seekEnd = duration * 1000000L;
			
		}

	}
	
	/**
	 * Moves seekPosition one step per call. In modes 0 and 1 the step grows by 0.1 s or 0.3 s each
	 * call up to its maximum; for example, 1000000 then 1100000 and so on, up to 20000000 in mode
	 * 0. The result is kept at least 1 and, past the end, is set 0.2 s before it.
	 */
	public final void beginSeek()
	{
		if (busy) return;
		
		if (seeking)
		{
			if (seekForward)
				seekPosition += seekStep;
			else
				seekPosition -= seekStep;

			if (AppController.seekStepMode == 0)
			{
				if (AppController.platform == 4)
					seekStep += 100L;
				else
					seekStep += 100000L;
				
			}
			else
			if (AppController.seekStepMode == 1)
			{
				if (AppController.platform == 4)
					seekStep += 300L;
				else
					seekStep += 300000L;
			}
			
			if (seekStep > maxSeekStep)
				seekStep = maxSeekStep;
			
			if (seekPosition < 1)
				seekPosition = 1;

			if (seekPosition > seekEnd)
				if (AppController.platform == 4)
					seekPosition = seekEnd - 200L;
				else
					seekPosition = seekEnd - 200000L;
					
		}

	}

	public final void endSeek()
	{
		if (busy) return;

		if (seeking)
		{
			try
			{
				player.setMediaTime(seekPosition);
				
				// Platform 1 is muted and started after the seek; resumePlaying then decides
				// whether it keeps playing, and applyVolume restores the level.
				if (AppController.platform == 1)
				{
					try
					{
						volumeControl.setLevel(0); // mute
						player.start();
							
					} catch (Exception noErr) { }
				
				}
				
				if (resumePlaying)
				{
					try { player.start(); } catch (Exception e) {}
				}
				else
				{
					try { player.stop(); } catch (Exception e) {}
				}
				
				applyVolume();

			} catch (Exception e) { }

		}
		
		// Resets the seek fields whether or not a seek was active.
		seekStep = seekSteps[AppController.seekStepMode];
		seekPosition = 1;
		seekEnd = 1;
		seeking = false;
		resumePlaying = false;

	}
	
	public final void updatePosition()
	{
		if (seeking) // get seekpos
		{
			if (AppController.platform == 4)
				position = seekPosition / 1000L;
			else
				position = seekPosition / 1000000L;
		}
		else
		{
			// Reads the player only while it is started, so a paused track keeps its last
			// position.
			if (isStarted())
			{
				try
				{
					if (AppController.platform == 4)
						position = player.getMediaTime() / 1000L;
					else
						position = player.getMediaTime() / 1000000L;
					
					if (position == -1) position = 0;

				} catch (Exception playerErr) {  }

			}
				
		}
		
		// Zero positions are skipped, so lastPosition keeps the last real point for a
		// DEVICE_AVAILABLE reload.
		if (position > 0) lastPosition = position;
		
	}

	public final String getPositionText()
	{
		updatePosition();

		return(TextUtil.formatTime((int)position,(int)duration));
	}

	public final String getRemainingText()
	{
		updatePosition();

		// With duration 200 and position 75, this formats 125 with a leading "-".
		return("-" + TextUtil.formatTime((int)(duration - position),(int)duration));
	}

	public final String getTrackCounter()
	{
		// Gives "index/size", such as "3/12", or "0/0" when the playlist is empty.
		return(index + "/" + playlist.indices.size());

	}


	/**
	 * Maps a 1-based playlist position to its library track number, or -1 when the position is out
	 * of range.
	 */
	public final int getTrackAt(int index)
	{
		if (index > 0 & index <= playlist.indices.size())
		{
			return(((Integer)playlist.indices.elementAt(index - 1)).intValue());
		}
		else
			return(-1);

	}
}
