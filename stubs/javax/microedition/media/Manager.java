/*
 * Stand-in for MMAPI javax.microedition.media.Manager. It shadows MicroEmulator's Manager, whose players
 * need a sound device and keep no state. These players play no sound, but they keep the MMAPI state
 * machine, take their duration from the stream (WAV header, or MPEG frame bitrate and stream length),
 * let the media time run with the clock while started, send the player events, and have a VolumeControl.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

	private Manager() {
	}

	/** No protocol is opened by locator: the program hands over streams. */
	public static String[] getSupportedProtocols(String contentType) {
		// No protocol is reported and every locator below is refused, unlike MMAPI, where a device
		// lists the protocols it supports and opens players for them; here a player only comes
		// from a stream.
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		throw new MediaException("locator not supported: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null)
			throw new IllegalArgumentException("stream is null");
		if ("".equals(type))
			throw new MediaException("unsupported content type");
		return new SilentPlayer(stream, type);
	}

	/** Works out the duration in microseconds from the start of a stream and its whole length. */
	static long durationOf(byte[] head, int headLength, long length) {
		if (headLength >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F')
			return wavDuration(head, headLength, length);
		int pos = 0;
		if (headLength >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3')
			pos = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f);
		for (; pos + 4 <= headLength; pos++) {
			int bitrate = mpegBitrate(head, pos);
			if (bitrate > 0)
				return (length - pos) * 8000000L / bitrate;
		}
		return Player.TIME_UNKNOWN;
	}

	private static long wavDuration(byte[] head, int headLength, long length) {
		long byteRate = 0;
		for (int pos = 12; pos + 8 <= headLength; ) {
			long size = le32(head, pos + 4);
			if (head[pos] == 'f' && head[pos + 1] == 'm' && head[pos + 2] == 't' && pos + 16 <= headLength)
				byteRate = le32(head, pos + 16);
			else if (head[pos] == 'd' && head[pos + 1] == 'a' && head[pos + 2] == 't' && head[pos + 3] == 'a') {
				long data = Math.min(size, length - pos - 8);
				return byteRate > 0 ? data * 1000000L / byteRate : Player.TIME_UNKNOWN;
			}
			pos += 8 + size + (size & 1);
		}
		return Player.TIME_UNKNOWN;
	}

	private static long le32(byte[] b, int pos) {
		return (b[pos] & 0xffL) | (b[pos + 1] & 0xffL) << 8 | (b[pos + 2] & 0xffL) << 16 | (b[pos + 3] & 0xffL) << 24;
	}

	private static final int[][] BITRATES = {
		{32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
		{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
		{32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
		{32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 layer I
		{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}          // MPEG-2/2.5 layers II, III
	};

	/** The bitrate in bits per second of an MPEG audio frame header at pos, or 0 when there is none. */
	private static int mpegBitrate(byte[] b, int pos) {
		if ((b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xe0) != 0xe0)
			return 0;
		int version = (b[pos + 1] >> 3) & 3;
		int layer = (b[pos + 1] >> 1) & 3;
		int index = (b[pos + 2] >> 4) & 15;
		if (version == 1 || layer == 0 || index == 0 || index == 15 || ((b[pos + 2] >> 2) & 3) == 3)
			return 0;
		int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
		return BITRATES[table][index - 1] * 1000;
	}

	/** A player that plays no sound. */
	static final class SilentPlayer implements Player, VolumeControl {

		private final InputStream stream;
		private final String type;
		private final Vector listeners = new Vector();
		private Timer timer;
		private TimerTask endTask;
		private int state = UNREALIZED;
		private long duration = TIME_UNKNOWN;
		private long mediaTime;
		private long startedAt;
		private int level = 100;
		private boolean muted;

		SilentPlayer(InputStream stream, String type) {
			this.stream = stream;
			this.type = type;
		}

		public synchronized void realize() throws MediaException {
			check();
			if (state != UNREALIZED)
				return;
			byte[] head = new byte[65536];
			int headLength = 0;
			long length = 0;
			try {
				int n;
				while ((n = stream.read(head, headLength, head.length - headLength)) > 0 && (headLength += n) < head.length)
					;
				length = headLength;
				byte[] skip = new byte[8192];
				while (n > 0 && (n = stream.read(skip)) > 0)
					length += n;
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			duration = durationOf(head, headLength, length);
			state = REALIZED;
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state == REALIZED)
				state = PREFETCHED;
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (state == STARTED)
				return;
			state = STARTED;
			startedAt = System.currentTimeMillis();
			if (duration != TIME_UNKNOWN) {
				endTask = new TimerTask() {
					public void run() {
						reachEnd(this);
					}
				};
				timer().schedule(endTask, Math.max(0, (duration - mediaTime) / 1000));
			}
			send(PlayerListener.STARTED, new Long(mediaTime));
		}

		public synchronized void stop() throws MediaException {
			check();
			if (state != STARTED)
				return;
			pause();
			send(PlayerListener.STOPPED, new Long(mediaTime));
		}

		private void pause() {
			mediaTime = getMediaTime();
			state = PREFETCHED;
			if (endTask != null)
				endTask.cancel();
			endTask = null;
		}

		private void reachEnd(TimerTask task) {
			synchronized (this) {
				if (task != endTask || state != STARTED)
					return;
				pause();
				mediaTime = duration;
			}
			listen(PlayerListener.END_OF_MEDIA, new Long(duration));
		}

		public synchronized void deallocate() {
			if (state == CLOSED)
				return;
			if (state == STARTED)
				pause();
			if (state == PREFETCHED)
				state = REALIZED;
		}

		public synchronized void close() {
			if (state == CLOSED)
				return;
			if (state == STARTED)
				pause();
			state = CLOSED;
			send(PlayerListener.CLOSED, null);
			timer().schedule(new TimerTask() {
				public void run() {
					timer.cancel();
				}
			}, 0);
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

		public synchronized long setMediaTime(long now) throws MediaException {
			check();
			if (state == UNREALIZED)
				throw new IllegalStateException("unrealized");
			boolean running = state == STARTED;
			if (running)
				pause();
			mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
			if (running)
				start();
			return mediaTime;
		}

		public synchronized long getMediaTime() {
			if (state != STARTED)
				return mediaTime;
			long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
			return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
		}

		public synchronized int getState() {
			return state;
		}

		public synchronized long getDuration() {
			return duration;
		}

		public String getContentType() {
			return type;
		}

		/**
		 * The loop count is ignored, so a player always ends after one pass; MMAPI plays the media
		 * that many times and rejects a count of 0 with IllegalArgumentException.
		 */
		public void setLoopCount(int count) {
		}

		public synchronized void addPlayerListener(PlayerListener listener) {
			check();
			if (listener != null)
				listeners.addElement(listener);
		}

		public synchronized void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control getControl(String name) {
			return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		/**
		 * Neither this method nor setMute sends a VOLUME_CHANGED event, unlike MMAPI's
		 * VolumeControl, which notifies the player's listeners when the level changes.
		 */
		public synchronized int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public synchronized int getLevel() {
			return level;
		}

		public synchronized void setMute(boolean mute) {
			muted = mute;
		}

		public synchronized boolean isMuted() {
			return muted;
		}

		private void check() {
			if (state == CLOSED)
				throw new IllegalStateException("closed");
		}

		private Timer timer() {
			if (timer == null)
				timer = new Timer(true);
			return timer;
		}

		/** Hands an event to the listeners on the player's own thread, in the order the events happen. */
		private void send(final String event, final Object data) {
			timer().schedule(new TimerTask() {
				public void run() {
					listen(event, data);
				}
			}, 0);
		}

		private void listen(String event, Object data) {
			PlayerListener[] all;
			synchronized (this) {
				all = new PlayerListener[listeners.size()];
				listeners.copyInto(all);
			}
			for (int i = 0; i < all.length; i++)
				all[i].playerUpdate(this, event, data);
		}

	}

}
