package app.ui;

import static app.ui.Phone.s;
import static app.ui.Phone.waitRows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the lists, each from the home menu: favourites, playlists, track lists, M3U import, smart playlists.
 * The library holds four songs (file names "artist - title"): Ann - Blue 3 s, Bob - Red 5 s, Cid - Green 2 s,
 * Dee - Gold 4 s.
 */
public class ListJobsTest {

	private static final String DIR = "/c/jt3/";

	@BeforeClass
	public static void library() throws Exception {
		Phone.start();
		String[] songs = {"Ann - Blue.wav", "Bob - Red.wav", "Cid - Green.wav", "Dee - Gold.wav"};
		int[] seconds = {3, 5, 2, 4};
		for (int i = 0; i < songs.length; i++) {
			Phone.put("jt3/" + songs[i], Phone.wav(seconds[i]));
			songs[i] = DIR + songs[i];
		}
		Phone.app.library.addSongs(songs); // as a scan of the music folder does
		new File(Phone.CARD, "saved").mkdirs();
	}

	/** From the browser or the player to the home menu, and into a row. */
	private static void open(String homeRow) throws Exception {
		Phone.home();
		Phone.row(homeRow);
		Phone.press(Phone.FIRE);
	}

	private static void waitRow(String title) throws Exception {
		Phone.waitFor("the row " + title,
				() -> !Phone.app.playbackView.inputLocked && Arrays.asList(Phone.rows()).contains(title));
	}

	/** The lines of an info screen, joined with "|": a line that starts with "<" is a label. */
	private static String text() {
		return String.join("|", Phone.lines());
	}

	/** The current text box shows this text: types another and runs the command with this label. */
	private static void type(String before, String text, String ok) throws Exception {
		TextBox box = (TextBox) Phone.current();
		assertEquals(before, box.getString());
		box.setString(text);
		Phone.command(ok);
	}

	/** In the file picker: up to the roots (right soft key), then into each folder. */
	private static void folder(String... names) throws Exception {
		for (int i = 0; i < 5 && !"/".equals(Phone.app.menuController.currentPath); i++)
			Phone.press(Phone.SOFT2);
		for (String name : names) {
			Phone.row(name);
			Phone.press(Phone.FIRE);
		}
	}

	private static String card(String path) {
		try {
			return new String(Files.readAllBytes(new File(Phone.CARD, path).toPath()), StandardCharsets.ISO_8859_1);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** Waits until the player plays this file of the test folder, with these songs in its list. */
	private static void waitPlaying(String file, int... songs) throws Exception {
		PlaybackController p = Phone.app.playback;
		Phone.waitFor("playing " + file, () -> p.isStarted() && (DIR + file).equals(p.path));
		assertEquals(2, AppController.mainCanvas.mode);
		int[] list = new int[p.playlist.indices.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = ((Integer) p.playlist.indices.elementAt(i)).intValue();
		assertArrayEquals(songs, list);
	}

	@Test
	public void favourites() throws Exception {
		open(s(11)); // All tracks, by title
		waitRows(s(11), "Blue", "Gold", "Green", "Red");
		Phone.hold(Phone.RIGHT, 3); // right opens only rows marked " >", held too
		Phone.release(Phone.RIGHT);
		assertEquals(1, AppController.mainCanvas.mode);
		assertFalse(Phone.app.playback.isStarted());
		for (String title : new String[] {"Red", "Blue"}) {
			Phone.row(title);
			Phone.menu(s(34)); // Add to...
			Phone.row(s(13));
			Phone.press(Phone.FIRE);
			waitRows(s(11), "Blue", "Gold", "Green", "Red");
		}
		open(s(13));
		waitRows(s(13), "Bob - Red", "Ann - Blue");

		Phone.row("Ann - Blue");
		Phone.menu(s(24));
		Phone.waitFor("the track info",
				() -> text().startsWith("<File:|c/jt3/Ann - Blue.wav|<Title:|Blue|<Artist:|Ann|<Duration:|00:03|"));
		Phone.press(Phone.SOFT2);
		waitRows(s(13), "Bob - Red", "Ann - Blue");

		Phone.row("Bob - Red");
		Phone.menu(s(122));
		type("Bob - Red", "Best", s(86));
		waitRows(s(13), "Best", "Ann - Blue");

		Phone.row("Ann - Blue");
		Phone.menu(s(67));
		waitRows(s(13), "Best");

		Phone.press(Phone.FIRE);
		waitPlaying("Bob - Red.wav", 1);
	}

	@Test
	public void playlists() throws Exception {
		open(s(14));
		Phone.row(s(83)); // New playlist: a name, then the file picker fills it
		Phone.press(Phone.FIRE);
		type(s(88), "Road", s(86));
		folder("c/", "jt3/");
		Phone.row("Cid - Green.wav");
		Phone.press(Phone.FIRE);
		Phone.menu(s(41));
		waitRows("Road", "Green");

		open(s(11));
		Phone.row("Blue");
		Phone.menu(s(34)); // Add to...: the playlist's row
		Phone.row("Road");
		Phone.press(Phone.FIRE);
		waitRows(s(11), "Blue", "Gold", "Green", "Red");

		open(s(14));
		Phone.row("Road");
		Phone.press(Phone.FIRE);
		waitRows("Road", "Green", "Blue");
		Phone.press(Phone.SOFT2);
		waitRow("Road");

		Phone.row("Road");
		Phone.menu(s(24));
		Phone.waitFor("the playlist info", () -> text().equals("<Name:|Road|<Tracks:|2|<Duration:|00:05"));
		Phone.press(Phone.SOFT2);
		waitRow("Road");

		Phone.row("Road");
		Phone.menu(s(85));
		type("Road", "Trip", s(86));
		waitRow("Trip");
		assertFalse(Arrays.asList(Phone.rows()).contains("Road"));

		Phone.row("Trip");
		Phone.menu(s(25));
		waitPlaying("Cid - Green.wav", 2, 0);

		open(s(14));
		Phone.row("Trip");
		Phone.menu(s(67));
		assertFalse(Arrays.asList(Phone.rows()).contains("Trip"));
		assertFalse(Phone.app.library.hasPlaylistName("Trip"));
	}

	@Test
	public void trackLists() throws Exception {
		open(s(11));
		Phone.row("Red");
		Phone.press(Phone.FIRE); // plays All tracks from Red
		Phone.waitFor("Red to play", () -> Phone.app.playback.isStarted());
		Phone.menu(s(33)); // the player's menu: Playlist
		waitRows(s(8), "Blue", "Gold", "Green", "Red");
		Phone.row("Blue");
		Phone.menu(s(67));
		waitRows(s(8), "Gold", "Green", "Red");

		Phone.menu(s(37)); // Add files: a file from the picker
		folder("c/", "jt3/", "Ann - Blue.wav");
		Phone.menu(s(41));
		waitRows(s(8), "Gold", "Green", "Red", "Blue");
		Phone.menu(s(39));
		Phone.row(s(68)); // by artist
		Phone.press(Phone.FIRE);
		waitRows(s(8), "Blue", "Red", "Green", "Gold");
		assertEquals(Arrays.asList(0, 1, 2, 3), Phone.app.playback.playlist.indices);

		Phone.row("Gold");
		Phone.menu(s(24));
		Phone.waitFor("the track info",
				() -> text().startsWith("<File:|c/jt3/Dee - Gold.wav|<Title:|Gold|<Artist:|Dee|<Duration:|00:04|"));
		Phone.press(Phone.SOFT2);
		waitRows(s(8), "Blue", "Red", "Green", "Gold");

		Phone.menu(s(40)); // Save list: a folder, a name
		folder("c/", "saved/");
		Phone.menu(s(44));
		type("", "np", s(74));
		String m3u = "#EXTM3U\r\n#EXTINF:3,Ann - Blue\r\n\\jt3\\Ann - Blue.wav\r\n"
				+ "#EXTINF:5,Bob - Red\r\n\\jt3\\Bob - Red.wav\r\n";
		String gold = "#EXTINF:4,Dee - Gold\r\n\\jt3\\Dee - Gold.wav\r\n";
		Phone.waitFor("the saved list",
				() -> card("saved/np.m3u").equals(m3u + "#EXTINF:2,Cid - Green\r\n\\jt3\\Cid - Green.wav\r\n" + gold));
		waitRows(s(8), "Blue", "Red", "Green", "Gold");
		Phone.row("Green");
		Phone.menu(s(67));
		Phone.menu(s(40)); // the same name again: overwrite it
		folder("c/", "saved/");
		Phone.menu(s(44));
		type("", "np", s(74));
		Phone.waitFor("the overwrite prompt", () -> s(79).equals(((Alert) Phone.current()).getString()));
		Phone.command(s(80));
		Phone.waitFor("the list saved again", () -> card("saved/np.m3u").equals(m3u + gold));
		waitRows(s(8), "Blue", "Red", "Gold");

		Phone.menu(s(38));
		waitRows(s(8));
		assertEquals(0, Phone.app.playback.playlist.indices.size());
		assertFalse(Phone.app.playback.isStarted());

		open(s(14)); // a playlist's track list
		Phone.row(s(83));
		Phone.press(Phone.FIRE);
		type(s(88), "Box", s(86));
		folder("c/", "jt3/");
		Phone.menu(s(42));
		Phone.menu(s(41));
		waitRows("Box", "Blue", "Red", "Green", "Gold");
		Phone.menu(s(39));
		Phone.row(s(73)); // reverse
		Phone.press(Phone.FIRE);
		waitRows("Box", "Gold", "Green", "Red", "Blue");
		Journal lib = Phone.app.library;
		int box = Arrays.asList(lib.getPlaylistNames()).indexOf("Box");
		assertArrayEquals(new int[] {3, 2, 1, 0}, lib.playlistTracks(box));
		Phone.menu(s(38));
		waitRows("Box");
		assertEquals(0, lib.playlistTracks(box).length);
	}

	@Test
	public void importM3u() throws Exception {
		Phone.put("lists/mix.m3u", "#EXTM3U\r\n#EXTINF:4,Dee - Gold\r\n\\jt3\\Dee - Gold.wav\r\n/jt3/Bob - Red.wav\r\n"
				.getBytes(StandardCharsets.ISO_8859_1));
		Phone.put("lists/bad.m3u", "this is not a playlist".getBytes(StandardCharsets.ISO_8859_1));
		open(s(14));
		Phone.row(s(84));
		Phone.press(Phone.FIRE);
		folder("c/", "lists/", "bad.m3u");
		type("bad", "bad", s(86));
		Theme box = (Theme) Phone.field(AppController.mainCanvas, "overlay"); // the canvas's message box
		Phone.waitFor("the import error", () -> box.visible && Phone.current() == AppController.mainCanvas
				&& String.join(" ", (Vector<String>) Phone.field(box.content, "lines")).contains("Invalid M3U file"));
		Phone.press(Phone.FIRE);
		assertFalse(Phone.app.library.hasPlaylistName("bad"));
		Phone.row(s(84));
		Phone.press(Phone.FIRE);
		folder("c/", "lists/", "mix.m3u"); // one file: its name next
		type("mix", "Mix", s(86));
		waitRows("Mix", "Gold", "Red");
		Journal lib = Phone.app.library;
		assertArrayEquals(new int[] {3, 1}, lib.playlistTracks(Arrays.asList(lib.getPlaylistNames()).indexOf("Mix")));
	}

	/** Fills the rule form (the group only when adding) and saves it. */
	private static void rule(int group, int field, int condition, String value) throws Exception {
		OptionsForm form = (OptionsForm) Phone.current();
		if (group >= 0)
			form.numberGroup.setSelectedIndex(group, true);
		form.fieldGroup.setSelectedIndex(field, true);
		form.fieldGroup.notifyStateChanged();
		form.conditionGroup.setSelectedIndex(condition, true);
		form.valueField.setString(value);
		Phone.command(s(74));
	}

	@Test
	public void smartPlaylists() throws Exception {
		open(s(15));
		Phone.row(s(92)); // New smart playlist: a name, then its rules
		Phone.press(Phone.FIRE);
		type(s(112), "Long", s(86));
		Phone.waitFor("the rules", () -> text().equals("<Conditions|(none)|<Sort order|(none)"));
		Phone.menu(s(108));
		rule(0, 3, 0, "2"); // a new group: duration greater than 2
		Phone.menu(s(108));
		rule(1, 0, 2, "bob"); // in group 1: artist does not equal bob
		assertTrue(text(), text().endsWith("|1. Duration (s) greater than \"2\"|2. Artist does not equal \"bob\"|"
				+ "<Sort order|(none)"));
		Phone.press(Phone.FIRE); // Done: the tracks
		waitRows("Long", "Blue", "Gold");

		Phone.press(Phone.SOFT2, Phone.SOFT2); // home, then Add to... on a playlist adds that playlist's tracks
		Journal lib = Phone.app.library;
		lib.addPlaylist(Phone.app, "Pick");
		int pick = Arrays.asList(lib.getPlaylistNames()).indexOf("Pick");
		lib.addToPlaylist(Phone.app, pick, new int[] {2});
		Phone.row(s(14));
		Phone.press(Phone.FIRE);
		Phone.row("Pick");
		Phone.menu(s(34));
		Phone.row("Pick");
		Phone.press(Phone.FIRE);
		assertArrayEquals(new int[] {2, 2}, lib.playlistTracks(pick));
		lib.removePlaylist(Phone.app, pick);

		open(s(15));
		Phone.row("Long");
		Phone.menu(s(93)); // Edit: the rules again
		Phone.menu(s(109));
		waitRows(s(119), "Group 1");
		Phone.press(Phone.FIRE);
		String duration = "Duration (s) greater than \"2\"";
		waitRows(s(109), duration, "Artist does not equal \"bob\"");
		Phone.row("Artist does not equal \"bob\"");
		Phone.press(Phone.FIRE);
		rule(-1, 0, 2, "ann");
		waitRows(s(109), duration, "Artist does not equal \"ann\"");
		Phone.press(Phone.SOFT1); // Done

		Phone.menu(s(110));
		Phone.press(Phone.FIRE);
		waitRows(s(110), duration, "Artist does not equal \"ann\"");
		Phone.row(duration);
		Phone.press(Phone.FIRE);
		waitRows(s(110), "Artist does not equal \"ann\"");
		Phone.press(Phone.SOFT1);

		Phone.menu(s(118));
		Phone.row(s(73)); // reverse
		Phone.press(Phone.FIRE);
		Phone.waitFor("the rules", () -> text().endsWith("|<Sort order|" + s(73)));
		Phone.press(Phone.FIRE);
		waitRows("Long", "Gold", "Green", "Red");

		Phone.press(Phone.SOFT2);
		Phone.row("Long");
		Phone.menu(s(24));
		Phone.waitFor("the info", () -> text().equals("<Smart playlist:|Long|<Rules:|1|<Tracks:|3|<Duration:|00:11"));
		Phone.press(Phone.SOFT2);
		waitRow("Long");
		Phone.row("Long");
		Phone.menu(s(85));
		type("Long", "Mid", s(86));
		waitRows(s(15), s(92), "-", "Mid");

		Phone.row("Mid");
		Phone.menu(s(25));
		waitPlaying("Dee - Gold.wav", 3, 2, 1);
		open(s(15));
		Phone.row("Mid");
		Phone.menu(s(67));
		waitRows(s(15), s(92));
		assertEquals(0, Phone.app.library.smartListCount());
	}

}
