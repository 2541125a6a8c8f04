package app.ui;

import static app.ui.Phone.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library jobs as a user runs them: music folders, library update, clear library, and the artist, album, track
 * and recording lists with their info screens and play commands.
 */
public class LibraryJobsTest {

	private static AppController app;

	@BeforeClass
	public static void boot() throws Exception {
		app = Phone.start();
		// Settings → General → tag reading: read file headers, so that MP3s get their ID3 tags
		Phone.menu(StringTable.strings[23]);
		Phone.press(Phone.FIRE);
		((SettingsForm) Phone.current()).tagSourceGroup.setSelectedIndex(2, true);
		Phone.command(StringTable.strings[74]);
		// the library of the list tests: mp3(n) holds n * 44100 / 1152 frames of 417 bytes at 128 kbit/s, a
		// little under n seconds: mp3(20) 765 frames, 19.9 s; mp3(30) 29.9 s; mp3(40) 39.9 s; mp3(10) 9.96 s
		Phone.put("lib/dawn.mp3", Phone.mp3(20, "TIT2", "Dawn", "TPE1", "Sun Band", "TALB", "Sunrise", "TYER", "2001",
				"TCON", "(8)", "TRCK", "1"));
		Phone.put("lib/noon.mp3", Phone.mp3(30, "TIT2", "Noon", "TPE1", "Sun Band", "TALB", "Sunrise"));
		Phone.put("lib/dusk.mp3", Phone.mp3(40, "TIT2", "Dusk", "TPE1", "Sun Band", "TALB", "Sunset"));
		Phone.put("lib/guest.mp3", Phone.mp3(10, "TIT2", "Guest", "TPE1", "Moon Trio", "TALB", "Sunrise"));
		Phone.put("lib/Moon Trio - Night.wav", Phone.wav(2));
		Phone.put("lib/voice2.amr", amr(20));
		Phone.put("lib/voice1.amr", amr(10));
	}

	/** An AMR recording: the magic line and frames of 32 bytes. */
	private static byte[] amr(int frames) {
		byte[] b = new byte[6 + 32 * frames];
		System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
		for (int i = 6; i < b.length; i += 32)
			b[i] = 0x3c;
		return b;
	}

	/** The songs of lib/ in the library and in RMS, added and saved as the scan of an added folder does. */
	private static void library() {
		if (!app.library.paths.contains("/c/lib/dawn.mp3"))
			app.library.addSongs(new FileBrowser().listFiles("/c/lib/", false, TrackInfo.extensions, true, true));
		new SaveData().saveEntryGroups(app.library);
	}

	/** The titles of the list's rows. */
	private static List<String> rows() {
		return new ArrayList<>(Arrays.asList(Phone.rows()));
	}

	/** A text screen: "<" and a label, then its value, a line each as wrapped to the screen, joined by spaces. */
	private static String text() throws Exception {
		return String.join(" ", Phone.lines());
	}

	/** A text screen with these labels (string numbers) and values. */
	private static String text(Object... labelsAndValues) {
		StringBuilder text = new StringBuilder();
		for (Object o : labelsAndValues)
			text.append(text.length() > 0 ? " " : "")
					.append(o instanceof Integer ? "<" + StringTable.strings[(Integer) o] + ":" : o);
		return text.toString();
	}

	/** Waits until the player screen plays this song, the index-th of its list, and gives the list's paths. */
	private static List<String> playing(String path, int index) throws Exception {
		Phone.waitFor("playback", () -> app.playback.isStarted() && path.equals(app.playback.path));
		assertEquals(2, AppController.mainCanvas.mode);
		assertEquals(index, app.playback.index);
		List<String> paths = new ArrayList<>();
		for (Object song : app.playback.playlist.indices)
			paths.add(app.library.getPath((Integer) song));
		return paths;
	}

	/** Home → command menu → Settings → Music folders. */
	private static void openFolders() throws Exception {
		home();
		Phone.menu(StringTable.strings[23]);
		Phone.row(StringTable.strings[134]);
		Phone.press(Phone.FIRE);
	}

	/** In the folder picker, which starts at the roots: c/, then this folder of it, and Select folder. */
	private static void pick(String folder) throws Exception {
		Phone.row("c/");
		Phone.press(Phone.FIRE);
		Phone.row(folder);
		Phone.menu(StringTable.strings[43]);
	}

	/** The library's title, artist, album and duration of the song with this path. */
	private static String song(String path) {
		int n = app.library.paths.indexOf(path);
		return app.library.getTitle(n) + "/" + app.library.getArtist(n) + "/" + app.library.getAlbum(n) + "/"
				+ app.library.getDuration(n);
	}

	@Test
	public void folders() throws Exception {
		Phone.put("fold1/one.wav", Phone.wav(1));
		Phone.put("fold2/two.wav", Phone.wav(1));
		Phone.put("fold3/three.wav", Phone.wav(1));
		openFolders();
		List<String> folders = rows(); // those that other tests added
		Phone.menu(StringTable.strings[153]); // Add folder
		pick("fold1/");
		Phone.menu(StringTable.strings[153]);
		pick("fold2/");
		folders.addAll(Arrays.asList("/c/fold1/", "/c/fold2/"));
		assertEquals(folders, rows());
		assertTrue(app.library.paths.contains("/c/fold1/one.wav")); // a folder is scanned when it is added
		Phone.row("/c/fold1/");
		Phone.press(Phone.FIRE); // Edit: fold1 becomes fold3
		pick("fold3/");
		folders.set(folders.indexOf("/c/fold1/"), "/c/fold3/");
		assertEquals(folders, rows());
		assertTrue(app.library.paths.contains("/c/fold3/three.wav"));
		Phone.row("/c/fold2/");
		Phone.menu(StringTable.strings[67]); // Remove
		folders.remove("/c/fold2/");
		assertEquals(folders, rows());
		Vector saved = new Vector();
		new SaveData().restoreVector(saved);
		assertEquals(folders, saved);
	}

	@Test
	public void updateLibrary() throws Exception {
		Phone.put("scan/a.wav", Phone.wav(1));
		Phone.put("scan/big.wav", Phone.wav(1));
		openFolders();
		Phone.menu(StringTable.strings[153]);
		pick("scan/");
		// big.wav grows to a sparse 1 GB, which holds the scan for a while; two new files come
		try (RandomAccessFile f = new RandomAccessFile(new File(Phone.CARD, "scan/big.wav"), "rw")) {
			f.setLength(1L << 30);
		}
		Phone.put("scan/Scan Band - Fresh.wav", Phone.wav(2));
		Phone.put("scan/tagged.mp3", Phone.mp3(4, "TIT2", "Tagged", "TPE1", "Tag Band", "TALB", "Tag Album")); // 3.98 s
		home();
		Phone.menu(StringTable.strings[27]); // Update library
		Phone.press(Phone.SOFT1); // Start
		Phone.waitFor("the scan at big.wav", () -> "big".equals(Phone.label(app.playbackView.sliderLabel)));
		assertEquals(2, app.playbackView.viewMode);
		assertEquals(StringTable.strings[155], Phone.label(app.playbackView.headerLabel));
		assertEquals(app.library.paths.indexOf("/c/scan/big.wav"), app.playbackView.sliderValue);
		assertEquals(app.library.getCount(), app.playbackView.sliderRange);
		Thread scan = null; // after a cancel, the scan still ends the file it reads, then shows the home menu again
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getMethodName().equals("syncWithDisk"))
					scan = t.getKey();
		Phone.press(Phone.SOFT2); // Cancel
		assertEquals(0, app.menuController.screenMode);
		scan.join(10000);
		Phone.settle();
		assertFalse(app.library.paths.contains("/c/scan/Scan Band - Fresh.wav")); // the folders were not scanned

		new File(Phone.CARD, "scan/big.wav").delete(); // and a.wav is now 3 s long
		Phone.put("scan/a.wav", Phone.wav(3));
		int open = Phone.openConnections();
		Phone.menu(StringTable.strings[27]);
		Phone.press(Phone.SOFT1);
		Phone.waitFor("the scan", () -> app.menuController.screenMode == 0);
		Phone.settle();
		assertEquals(open, Phone.openConnections()); // no song read, nor the missing big.wav, keeps its file connection
		assertEquals("a///3", song("/c/scan/a.wav")); // no tags, no " - " in the name: the file name is shown
		assertEquals("Fresh/Scan Band//2", song("/c/scan/Scan Band - Fresh.wav"));
		assertEquals("Tagged/Tag Band/Tag Album/3", song("/c/scan/tagged.mp3"));
		assertFalse(app.library.paths.contains("/c/scan/big.wav"));
	}

	@Test
	public void clearLibrary() throws Exception {
		library();
		app.library.addPlaylist(app, "Mix"); // and a playlist and a play queue, to be cleared too
		app.playback.addSelection(new int[] {0, 1});
		String[] folders = app.library.getRecentPaths();
		home();
		Phone.menu(StringTable.strings[22]); // Tools
		Phone.row(StringTable.strings[180]); // Clear library
		Phone.press(Phone.FIRE);
		assertEquals(text(181, StringTable.strings[182]), text());
		Phone.press(Phone.SOFT1);
		assertEquals(0, app.library.getCount());
		assertEquals(null, app.library.getPlaylistNames());
		assertEquals(0, app.playback.playlist.indices.size());
		assertTrue(Arrays.equals(folders, app.library.getRecentPaths())); // the folders stay
		app = Phone.restart();
		assertEquals(0, app.library.getCount());
		assertEquals(null, app.library.getPlaylistNames());
	}

	@Test
	public void artists() throws Exception {
		library();
		home();
		Phone.row(StringTable.strings[9]);
		Phone.press(Phone.FIRE);
		assertTrue(rows().containsAll(Arrays.asList("Moon Trio", "Sun Band")));
		Phone.row("Sun Band");
		Phone.menu(StringTable.strings[24]); // Info: its albums, tracks and length, 19 + 29 + 39 s
		assertEquals(text(52, "Sun Band", 126, "Sunrise", "Sunset", 90, "3", 55, "01:27"), text());
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.FIRE); // its albums
		assertEquals(Arrays.asList(StringTable.strings[123], "Sunrise", "Sunset"), rows());
		Phone.row("Sunrise");
		Phone.menu(StringTable.strings[24]);
		assertEquals(text(54, "Sunrise", 90, "2", 55, "00:48"), text());
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.FIRE); // its tracks, by file name
		assertEquals(Arrays.asList("Dawn", "Noon"), rows());
		Phone.row("Noon");
		Phone.press(Phone.FIRE);
		assertEquals(Arrays.asList("/c/lib/dawn.mp3", "/c/lib/noon.mp3"), playing("/c/lib/noon.mp3", 2));

		home();
		Phone.row(StringTable.strings[9]);
		Phone.press(Phone.FIRE);
		Phone.row("Sun Band");
		Phone.press(Phone.FIRE);
		Phone.row("Sunrise");
		Phone.menu(StringTable.strings[25]); // Play the album: the artist's tracks of it
		assertEquals(Arrays.asList("/c/lib/dawn.mp3", "/c/lib/noon.mp3"), playing("/c/lib/dawn.mp3", 1));

		home();
		Phone.row(StringTable.strings[9]);
		Phone.press(Phone.FIRE);
		Phone.row("Sun Band");
		Phone.menu(StringTable.strings[25]); // Play the artist: by file name
		assertEquals(Arrays.asList("/c/lib/dawn.mp3", "/c/lib/dusk.mp3", "/c/lib/noon.mp3"),
				playing("/c/lib/dawn.mp3", 1));
	}

	@Test
	public void albums() throws Exception {
		library();
		home();
		Phone.row(StringTable.strings[10]);
		Phone.press(Phone.FIRE);
		assertTrue(rows().containsAll(Arrays.asList("Sunrise", "Sunset")));
		Phone.row("Sunrise");
		Phone.menu(StringTable.strings[24]); // Info: the tracks of both artists, 19 + 29 + 9 s
		assertEquals(text(54, "Sunrise", 90, "3", 55, "00:57"), text());
		Phone.press(Phone.SOFT2);
		Phone.menu(StringTable.strings[25]); // Play
		List<String> album = Arrays.asList("/c/lib/dawn.mp3", "/c/lib/guest.mp3", "/c/lib/noon.mp3");
		assertEquals(album, playing("/c/lib/dawn.mp3", 1));

		home();
		Phone.row(StringTable.strings[10]);
		Phone.press(Phone.FIRE);
		Phone.row("Sunrise");
		Phone.press(Phone.FIRE); // its tracks, by file name
		assertEquals(Arrays.asList("Dawn", "Guest", "Noon"), rows());
		Phone.row("Guest");
		Phone.press(Phone.FIRE);
		assertEquals(album, playing("/c/lib/guest.mp3", 2));
	}

	@Test
	public void allTracks() throws Exception {
		library();
		home();
		Phone.row(StringTable.strings[11]);
		Phone.press(Phone.FIRE);
		List<String> titles = rows(); // the titles of every song but the recordings, sorted
		assertTrue(titles.containsAll(Arrays.asList("Dawn", "Dusk", "Guest", "Night", "Noon")));
		Phone.row("Dawn");
		Phone.menu(StringTable.strings[24]);
		long size = new File(Phone.CARD, "lib/dawn.mp3").length();
		String info = text(51, "c/lib/dawn.mp3", 53, "Dawn", 52, "Sun Band", 54, "Sunrise", 173, "2001", 174,
				"Jazz", 55, "00:19", 186, "1", 56, "audio/mpeg", 176, size / 1024 + " " + StringTable.strings[59], 175,
				"MPEG-1 Layer 3", "128kbit 44100Hz", "Joint stereo", "ID3v2: Yes, ID3v1: No", "CRCs: No, Copyrighted: No",
				"Original: Yes"); // the frame header FF FB 90 44 of Phone.mp3
		assertEquals(info, text().substring(0, info.length()));
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.FIRE);
		List<String> queue = playing("/c/lib/dawn.mp3", titles.indexOf("Dawn") + 1);
		List<String> queued = new ArrayList<>();
		for (String path : queue)
			queued.add(app.library.getTitle(app.library.paths.indexOf(path)));
		assertEquals(titles, queued);
	}

	@Test
	public void recordings() throws Exception {
		library();
		home();
		Phone.row(StringTable.strings[12]);
		Phone.press(Phone.FIRE);
		assertEquals(Arrays.asList("voice1", "voice2"), rows());
		Phone.row("voice2");
		Phone.menu(StringTable.strings[24]);
		assertEquals(text(51, "c/lib/voice2.amr", 53, "voice2", 56, "audio/amr", 176, 6 + 20 * 32 + " "
				+ StringTable.strings[58]), text());
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.FIRE);
		assertEquals(Arrays.asList("/c/lib/voice1.amr", "/c/lib/voice2.amr"), playing("/c/lib/voice2.amr", 2));
	}

}
