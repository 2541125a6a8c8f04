package app.ui;

import static app.ui.Phone.home;
import static app.ui.Phone.s;
import static app.ui.Phone.waitRows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The player's jobs, each from the home menu: the player screen, its menu, the visualizer, the equalizer and
 * the skins. The library holds three songs in jt4/ (file names "artist - title"): Ann - Alpha 40 s,
 * Bob - Beta 1 s, Cid - Gamma 20 s; the folder has a cover.png of 96 x 64 red pixels.
 */
public class PlayerJobsTest {

	private static final String DIR = "/c/jt4/";

	@BeforeClass
	public static void library() throws Exception {
		Phone.start();
		String[] songs = {"Ann - Alpha.wav", "Bob - Beta.wav", "Cid - Gamma.wav"};
		int[] seconds = {40, 1, 20};
		for (int i = 0; i < songs.length; i++) {
			Phone.put("jt4/" + songs[i], Phone.wav(seconds[i]));
			songs[i] = DIR + songs[i];
		}
		Phone.app.library.addSongs(songs); // as a scan of the music folder does
		new SaveData().saveEntryGroups(Phone.app.library);
		BufferedImage red = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 64; y++)
				red.setRGB(x, y, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		Phone.put("jt4/cover.png", png.toByteArray());
	}

	private static PlaybackController p() {
		return Phone.app.playback;
	}

	/** Waits for an info screen with this header, and gives its lines joined with "|" ("<" starts a label). */
	private static String info(String header) throws Exception {
		Phone.waitFor(header, () -> !Phone.app.playbackView.inputLocked
				&& header.equals(Phone.label(Phone.app.playbackView.headerLabel)));
		return String.join("|", Phone.lines());
	}

	/** Plays a song from All tracks, and waits for the player. */
	private static void play(String title) throws Exception {
		home();
		Phone.row(s(11));
		Phone.press(Phone.FIRE);
		waitRows(s(11), "Alpha", "Beta", "Gamma");
		Phone.row(title);
		Phone.press(Phone.FIRE);
		loaded(title, true);
		assertEquals(2, AppController.mainCanvas.mode);
	}

	/** Waits until the player has loaded the song of this title, started or not. */
	private static void loaded(String title, boolean started) throws Exception {
		Phone.waitFor(title, () -> p().path != null && p().path.endsWith(title + ".wav")
				&& !(Boolean) Phone.field(p(), "busy") && p().isStarted() == started);
	}

	@Test
	public void playerScreen() throws Exception {
		home();
		Phone.menu(s(23)); // Settings, Display: album art from the folder's cover image
		Phone.row(s(133));
		Phone.press(Phone.FIRE);
		((SettingsForm2) Phone.current()).lcdGroup.setSelectedIndex(1, true);
		Phone.command(s(74));
		int open = Phone.openConnections();
		play("Alpha");
		MenuScreen m = Phone.app.menuScreen;
		Phone.waitFor("labels", () -> "1/3".equals(Phone.label(m.infoLabel)) && "00:40".equals(Phone.label(m.durationLabel))
				&& s(4).equals(Phone.label(m.centerKeyLabel)));
		assertArrayEquals(new String[] {"Ann", "Alpha", "", "Ann - Alpha"},
				new String[] {Phone.label(m.itemLabel1), Phone.label(m.itemLabel2), Phone.label(m.itemLabel3), Phone.label(m.itemLabel4)});
		Image cover = (Image) Phone.field(m.coverArt, "scaledImage"); // scaled to the skin's 48 px wide frame
		assertEquals(48, cover.getWidth());
		assertEquals(32, cover.getHeight());
		int[] pixel = new int[1];
		cover.getRGB(pixel, 0, 1, 20, 10, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);

		Phone.press(Phone.FIRE); // pause
		Phone.waitFor("paused", () -> !p().isStarted() && s(3).equals(Phone.label(m.centerKeyLabel)));
		Phone.press(Phone.SOFT2); // stop
		assertEquals(0, p().player.getMediaTime());
		Phone.hold(Phone.RIGHT, 6); // seeks on the 3rd repeat, then steps 1 s, 1.1 s, 1.2 s
		Phone.waitFor("00:03", () -> "00:03".equals(Phone.label(m.timeLabel)));
		Phone.release(Phone.RIGHT);
		assertEquals(3300000, p().player.getMediaTime());

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP); // volume 10 - 3 + 1
		assertEquals(8, p().volume);
		assertEquals(80, ((VolumeControl) p().player.getControl("VolumeControl")).getLevel());

		Phone.press(Phone.FIRE, Phone.RIGHT); // play, next: Beta ends after a second, then Gamma plays
		loaded("Gamma", true);
		assertEquals(3, p().index);
		Phone.press('9'); // repeat all
		assertEquals(2, p().repeatMode);
		Phone.hold(Phone.RIGHT, 25); // seeks to 0.2 s before the end, then Alpha follows
		Phone.release(Phone.RIGHT);
		loaded("Alpha", true);
		Phone.press(Phone.FIRE, Phone.LEFT); // previous of the first: the last
		loaded("Gamma", false);
		Phone.press('9', Phone.LEFT); // repeat the track, previous: Beta
		assertEquals(3, p().repeatMode);
		loaded("Beta", false);
		long start = System.currentTimeMillis();
		Phone.press(Phone.FIRE);
		Phone.waitFor("Beta again", () -> System.currentTimeMillis() - start > 1500 && p().index == 2
				&& p().isStarted() && p().player.getMediaTime() < 400000);
		Phone.press(Phone.FIRE, '9'); // pause, repeat off
		assertEquals(1, p().repeatMode);

		Phone.press('7'); // shuffle: the current song first
		assertTrue(p().shuffle);
		Vector order = p().shuffleOrder;
		assertEquals(Integer.valueOf(2), order.elementAt(0));
		assertEquals(1 + 3, ((Integer) order.elementAt(1)).intValue() + ((Integer) order.elementAt(2)).intValue());
		int next = ((Integer) order.elementAt(1)).intValue();
		Phone.press(Phone.RIGHT);
		loaded(new String[] {"Alpha", "Beta", "Gamma"}[next - 1], false);
		assertEquals(next, p().index);
		Phone.press('7');
		assertFalse(p().shuffle);
		assertNull(p().shuffleOrder);
		assertEquals(open, Phone.openConnections()); // no song loaded keeps its file connection

		Phone.hold('#', 3); // key lock: the keys do nothing
		Phone.release('#');
		Phone.press(Phone.FIRE);
		assertFalse(p().isStarted());
		Phone.hold('#', 3);
		Phone.release('#');
		Phone.press(Phone.FIRE);
		assertTrue(p().isStarted());
		Phone.press(Phone.FIRE);
	}

	@Test
	public void playerMenu() throws Exception {
		play("Alpha");
		Phone.press(Phone.FIRE);
		Phone.menu(s(24)); // track info
		assertTrue(info(s(24)).startsWith("<File:|c/jt4/Ann - Alpha.wav|<Title:|Alpha|<Artist:|Ann|<Duration:|00:40|"));
		Phone.press(Phone.SOFT2);
		assertEquals(2, AppController.mainCanvas.mode);

		Phone.menu(s(34)); // add to favourites
		waitRows(s(34), s(13), s(125));
		Phone.press(Phone.FIRE);
		assertEquals(Arrays.asList(0), Phone.app.library.favoriteIndices);
		assertEquals(2, AppController.mainCanvas.mode);

		Phone.menu(s(33)); // the now playing list
		waitRows(s(8), "Alpha", "Beta", "Gamma");
		assertEquals("  00:40", Phone.app.playbackView.listMenu.getSuffix(0));
		Phone.press(Phone.SOFT2);
		assertEquals(2, AppController.mainCanvas.mode);

		Phone.menu(s(17)); // minimize, and the phone brings the program back
		assertSame(AppController.mainCanvas, Phone.field(Phone.app, "savedDisplayable"));
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		Phone.waitFor("back", () -> Phone.field(Phone.app, "savedDisplayable") == null);
		assertSame(AppController.mainCanvas, Phone.current());

		home(); // library
		Phone.press('0');
		Phone.menu(s(18)); // exit from the player: the next start shows the player with the same song
		Phone.startAgain();
		assertEquals(2, AppController.mainCanvas.mode);
		loaded("Alpha", false);
		assertEquals(1, p().index);
	}

	@Test
	public void visualizer() throws Exception {
		play("Gamma");
		Phone.menu(s(60));
		SpectrumVisualizer v = Phone.app.visualizer;
		assertSame(v, Phone.current());
		Phone.waitFor("bars", () -> Arrays.stream((int[]) Phone.field(v, "levels")).sum() > 0);
		for (int i = 0; i < 2; i++) { // hold #: the keys locked, then unlocked
			v.onKeyPressed('#');
			for (int j = 0; j < 3; j++)
				v.onKeyRepeated('#');
			v.onKeyReleased('#');
			assertEquals(s(159 + i), Phone.field(v, "message"));
			v.onKeyPressed('0'); // back to the player, once unlocked
			assertEquals(i == 0, Phone.field(v, "running"));
		}
		Phone.waitFor("the player", () -> Phone.current() == AppController.mainCanvas);
		assertNull(Phone.app.visualizer);
		assertEquals(2, AppController.mainCanvas.mode);
		assertFalse((Boolean) Phone.field(v, "running"));
	}

	/** From the browser or the player to the equalizer (the player's menu). */
	private static void openEqualizer() throws Exception {
		if (AppController.mainCanvas.mode == 1)
			Phone.press('0');
		Phone.menu(s(35));
		Phone.waitFor(s(35), () -> s(35).equals(Phone.label(Phone.app.playbackView.headerLabel)));
	}

	@Test
	public void equalizer() throws Exception {
		EqualizerControl eq = (EqualizerControl) GlobalManager
				.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		EqualizerController e = Phone.app.equalizer;
		openEqualizer();
		boolean on = e.enabled;
		for (int i = 0; i < 2; i++) { // on/off, twice
			Phone.menu(s(192));
			on = !on;
			assertEquals(on, Phone.field(eq, "enabled"));
			assertEquals(s(on ? 189 : 190), Phone.label((TextLabel) Phone.field(e, "enabledLabel")));
		}

		Phone.menu(s(193)); // presets
		waitRows(s(202), s(197), s(198), s(199), s(200), s(201));
		Phone.row(s(198)); // Rock: bass and treble 70, first band 41 % of 1200
		Phone.press(Phone.FIRE);
		Phone.waitFor(s(35), () -> s(35).equals(Phone.label(Phone.app.playbackView.headerLabel)));
		assertEquals(s(198), EqualizerController.selectedPreset);
		Phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP); // bass +3, treble -3, band +2400/30
		assertEquals(73, eq.getBass());
		assertEquals(67, eq.getTreble());
		assertEquals(572, eq.getBandLevel(0));
		assertNull(EqualizerController.selectedPreset);

		Phone.menu(s(194)); // new preset
		TextBox box = (TextBox) Phone.current();
		assertEquals(s(207), box.getString());
		box.setString("Mine");
		Phone.command(s(86));
		assertEquals("Mine", EqualizerController.selectedPreset);
		Phone.restart(); // kept, and still chosen
		assertEquals("Mine", EqualizerController.selectedPreset);
		openEqualizer();
		for (String preset : new String[] {s(197), "Mine"}) { // Normal, then Mine again: its levels
			Phone.menu(s(193));
			waitRows(s(202), s(197), s(198), s(199), s(200), s(201), "Mine");
			Phone.row(preset);
			Phone.press(Phone.FIRE);
			Phone.waitFor(s(35), () -> s(35).equals(Phone.label(Phone.app.playbackView.headerLabel)));
		}
		assertEquals(73, eq.getBass());
		assertEquals(67, eq.getTreble());
		assertEquals(572, eq.getBandLevel(0));
		Phone.menu(s(193));
		waitRows(s(202), s(197), s(198), s(199), s(200), s(201), "Mine");
		Phone.menu(s(85)); // rename
		box = (TextBox) Phone.current();
		assertEquals("Mine", box.getString());
		box.setString("Ours");
		Phone.command(s(86));
		waitRows(s(202), s(197), s(198), s(199), s(200), s(201), "Ours");
		assertEquals("Ours", EqualizerController.selectedPreset);
		Phone.press(Phone.SOFT2, Phone.UP); // bass +3 changes the current settings, not the preset
		Phone.menu(s(193));
		Phone.row("Ours");
		Phone.press(Phone.FIRE);
		Phone.waitFor(s(35), () -> s(35).equals(Phone.label(Phone.app.playbackView.headerLabel)));
		assertEquals(73, eq.getBass());
		Phone.menu(s(193));
		waitRows(s(202), s(197), s(198), s(199), s(200), s(201), "Ours");
		Phone.menu(s(67)); // remove
		waitRows(s(202), s(197), s(198), s(199), s(200), s(201));
		assertNull(EqualizerController.selectedPreset);
		Phone.press(Phone.SOFT2);
		Phone.menu(s(195)); // default: Normal, bass 45
		assertEquals(s(197), EqualizerController.selectedPreset);
		assertEquals(45, eq.getBass());
		Phone.press(Phone.SOFT2);
		assertEquals(2, AppController.mainCanvas.mode);
	}

	@Test
	public void skins() throws Exception {
		byte[] image = Files.readAllBytes(Paths.get(PlayerJobsTest.class.getResource("/skin/default.kdi").toURI()));
		Phone.put("jt4skins/blue.kdi", image);
		Phone.put("jt4skins/blue.kds", ("kdskin\r\n* name: Blue\r\n* copyright: Someone\r\n* version:  2.0\r\n"
				+ "* display: 240x320\r\n* info:\tTest\r\n<visual1_color1 1,2,300>\r\n<visual1_color2 40,50,60>\r\n"
				+ "<soft_player 23>\r\n<artist_text T,L,7,33,0>\r\n<artist_font 2,10,20,30>\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		home();
		Phone.menu(s(22)); // Tools, Skins
		Phone.row(s(21));
		Phone.press(Phone.FIRE);
		waitRows(s(57), s(129), s(215), "-", "* " + s(128));
		Phone.press(Phone.FIRE); // load skin: from the card's roots
		for (int i = 0; i < 5 && !"/".equals(Phone.app.menuController.currentPath); i++)
			Phone.press(Phone.SOFT2);
		for (String row : new String[] {"c/", "jt4skins/", "blue.kds"}) {
			Phone.row(row);
			Phone.press(Phone.FIRE);
		}
		assertEquals("<Name:|Blue|<Copyright:|Someone|<Version:|2.0|<Display:|240x320|<Info:|Test", info(s(215)));
		assertEquals(23, Phone.app.menuScreen.barOffset);
		assertArrayEquals(new short[] {1, 2, 255}, SpectrumVisualizer.bckgrndColor);
		assertArrayEquals(new short[] {40, 50, 60}, SpectrumVisualizer.barColor);
		MenuScreen m = Phone.app.menuScreen;
		assertArrayEquals(new int[] {7, 33}, new int[] {m.itemLabel1.x, m.itemLabel1.y});
		assertArrayEquals(new short[] {10, 20, 30}, m.itemLabel1.color);
		Phone.restart(); // kept
		assertEquals("blue", Phone.app.skinName);
		assertEquals(23, Phone.app.menuScreen.barOffset);

		home();
		Phone.menu(s(22));
		Phone.row(s(21));
		Phone.press(Phone.FIRE);
		waitRows(s(57), s(129), s(215), "-", s(128), "* blue");
		Phone.row(s(128)); // back to the default skin
		Phone.press(Phone.FIRE);
		waitRows(s(57), s(129), s(215), "-", "* " + s(128));
		assertNull(Phone.app.skinName);
		assertEquals(17, Phone.app.menuScreen.barOffset);
		Phone.row(s(215)); // its info
		Phone.press(Phone.FIRE);
		assertTrue(info(s(215)).startsWith("<Name:|Default|<Version:|1.0|<Display:|176x220|<Info:|"));
	}

}
