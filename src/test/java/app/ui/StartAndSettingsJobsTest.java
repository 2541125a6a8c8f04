/*
 * Drives the running program through the emulated phone as a user would. It covers a first start
 * with no record stores, minimizing, resuming and exiting, and settings kept across a restart. It
 * also covers the settings forms and the record they save, the help, read-me and About text pages,
 * and the cleanup dispatcher resetting static fields. Every test assigns the shared static app
 * from Phone.start, startAgain or restart, and the helpers act on whatever screen is current.
 * Screens change on the event thread, so shown waits for a screen before it is used.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.CleanupDispatcher;

/** The jobs of starting, leaving and setting up the program: each goes the user's way, from the home menu. */
public class StartAndSettingsJobsTest {

	/**
	 * Shared by all tests and reassigned by each; title reads its library, so it must point at the
	 * running program before title is called.
	 */
	private static AppController app;

	private static String rows() {
		// Joining the rows with "|" lets a whole menu be compared in one assertEquals, as in the
		// first-start check of the eight home rows.
		return String.join("|", Phone.rows());
	}

	/** The text screen's lines, in one line: labels start with '<'. */
	private static String page() throws Exception {
		// Collapsing every run of whitespace to one space makes a text wrapped over several screen
		// lines compare as one sentence, wherever the lines broke.
		return String.join(" ", Phone.lines()).replaceAll("\\s+", " ");
	}

	/** Selects each row in turn and presses FIRE on it. */
	private static void open(String... rows) throws Exception {
		for (String row : rows) {
			// Each row is looked for on the screen the previous FIRE opened, so open("Smart
			// playlists", "New smart playlist") walks two levels down.
			Phone.row(row);
			Phone.press(Phone.FIRE);
		}
	}

	/** Waits for the system screen of this type (Display.setCurrent takes effect on the event thread). */
	private static <T> T shown(Class<T> type) throws Exception {
		Phone.waitFor("a " + type.getSimpleName(), () -> type.isInstance(Phone.current()));
		return type.cast(Phone.current());
	}

	private static String title(Object track) {
		// Tracks come either as Integer elements of a Vector or as plain ints from an int array;
		// the cast unboxes the first kind, and ints are boxed on the way in.
		return app.library.getTitle(((Integer) track).intValue());
	}

	@Test
	public void start() throws Exception {
		// Starting once and quitting makes sure the folder of record stores exists; listFiles
		// gives null for a missing folder, and the loop below would then fail.
		Phone.start();
		((KDPlayer) MIDletBridge.getCurrentMIDlet()).quit();
		// a phone where the program was just installed: no record stores
		for (File f : new File(Phone.HOME, ".microemulator/suite-null").listFiles())
			f.delete();
		app = Phone.startAgain();
		assertEquals(1, AppController.mainCanvas.mode);
		assertEquals(MenuController.appName, Phone.label(app.playbackView.headerLabel));
		assertEquals("Now playing|Artists|Albums|All tracks|Recordings|Favourites|Playlists|Smart playlists", rows());
		assertEquals("Menu", Phone.label(app.playbackView.leftKeyLabel));
		assertEquals("Select", Phone.label(app.playbackView.centerKeyLabel));
		// settings of a first start on this phone (MicroEmulator: no Nokia, Samsung or Siemens)
		assertEquals(0, AppController.platform);
		assertEquals(1, AppController.tagSource);
		assertTrue(AppController.slideAnimation && AppController.titlesFromFileNames && AppController.scrollingText);
		assertFalse(AppController.showTimeLeft || AppController.startInPlayer);
		// the default skin, /skin/default.kds: <soft_player 17>, <artist_text T,C,0,72,168>
		assertNull(app.skinName);
		assertEquals(17, app.menuScreen.barOffset);
		assertEquals(72, app.menuScreen.itemLabel1.y);
		assertEquals(0, app.library.paths.size());
		// The Menu soft key opens the command menu, whose commands are read in order from its
		// private Vector; SOFT2 then closes it without a choice, which leaves selecting false.
		Phone.press(Phone.SOFT1);
		Vector commands = (Vector) Phone.field(app.commandMenu, "commands");
		String labels = "";
		for (int i = 0; i < commands.size(); i++)
			labels += ((Command) commands.elementAt(i)).getLabel() + "|";
		assertEquals("Minimize|Tools|Update library|Settings|Help|Exit|", labels);
		Phone.press(Phone.SOFT2);
		assertFalse(app.playbackView.selecting);
	}

	@Test
	public void minimizeResumeAndExit() throws Exception {
		app = Phone.start();
		Phone.menu("Minimize");
		// While minimized, the canvas is held in savedDisplayable; it is cleared again once
		// startApp brings the program back.
		assertSame(AppController.mainCanvas, Phone.field(app, "savedDisplayable"));
		// MicroEmulator keeps the canvas on setCurrent(null); the phone shows its own screen meanwhile
		Form idle = new Form("Phone");
		AppController.display.setCurrent(idle);
		Phone.waitFor("the phone's screen", () -> Phone.current() == idle);
		// startApp is called as the system calls it when the user returns to a paused MIDlet.
		MIDletBridge.getMIDletAccess().startApp(); // the user brings the program back
		Phone.waitFor("the program's screen", () -> Phone.current() == AppController.mainCanvas);
		assertNull(Phone.field(app, "savedDisplayable"));
		assertEquals(0, app.menuController.screenMode);

		open("Now playing");
		// DOWN on the player screen lowers the volume by one step, so the expected value is one
		// below the current volume.
		int volume = app.playback.volume - 1;
		Phone.press(Phone.DOWN); // a volume to keep (the volume keys: PlayerJobsTest)
		assertEquals(volume, app.playback.volume);
		Phone.press('0');
		Phone.press(Phone.SOFT1);
		// The bound of six stops the loop if Exit is never selected; FIRE then runs whatever is
		// selected and the assertions below fail instead of hanging.
		for (int i = 0; i < 6 && !"Exit".equals(app.commandMenu.selectedCommand().getLabel()); i++)
			Phone.press(Phone.DOWN);
		// the last key by hand: after Exit there is no program left for Phone.press to wait on
		DisplayCanvas canvas = AppController.mainCanvas;
		canvas.onKeyPressed(Phone.FIRE);
		canvas.onKeyReleased(Phone.FIRE);
		// Exit clears the static canvas and the player, which shows the program really shut down
		// before it is started again.
		assertNull(AppController.mainCanvas);
		assertNull(app.playback);
		app = Phone.startAgain();
		// The lowered volume comes back after the new start, so it was saved on exit.
		assertEquals(volume, app.playback.volume);
	}

	@Test
	public void stateKeptAcrossRestart() throws Exception {
		// The file name gives this track the title "First Song" and the artist "The Band"; the
		// smart playlist built later matches on that artist alone.
		Phone.put("music/The Band - First Song.wav", Phone.wav(30));
		Phone.put("music/second.wav", Phone.wav(20));
		Phone.put("music/sun.mp3", Phone.mp3(4));
		app = Phone.start();
		Phone.menu("Settings");
		open("Display");
		shown(SettingsForm2.class).seekStepGroup.setSelectedIndex(3, true); // seek step 10 s
		Phone.command("Save");
		open("Music folders");
		Phone.menu("Add folder");
		// The root "c/" is opened, but "music/" is only selected, so that Select folder picks it
		// rather than entering it.
		open("c/");
		Phone.row("music/");
		Phone.menu("Select folder");
		Phone.press(Phone.SOFT2, Phone.SOFT2);

		open("All tracks");
		Phone.row("sun");
		Phone.menu("Add to...");
		open("Favourites");
		Phone.row("First Song");
		Phone.menu("Add to...");
		open("New playlist");
		shown(TextBox.class).setString("Mix");
		Phone.command("OK");
		open("second");
		// The position only moves when updatePosition is called, so the wait polls it until two
		// seconds have been counted.
		Phone.waitFor("two seconds played", () -> {
			app.playback.updatePosition();
			return app.playback.position >= 2;
		});
		Phone.press(Phone.FIRE); // pause
		// The position is taken after the pause, so it no longer changes and must come back
		// unchanged after the restart.
		long position = app.playback.position;
		Phone.press('0');

		open("Smart playlists", "New smart playlist");
		shown(TextBox.class).setString("Band");
		Phone.command("OK");
		Phone.menu("Add rule"); // artist contains ...
		shown(OptionsForm.class).valueField.setString("Band");
		Phone.command("Save");
		Phone.press(Phone.SOFT2, Phone.SOFT2);
		assertEquals(0, app.menuController.screenMode);

		app = Phone.restart();
		assertEquals(3, AppController.seekStepMode);
		Vector playing = app.playback.playlist.indices;
		assertEquals(3, playing.size());
		assertEquals("First Song|second|sun", title(playing.elementAt(0)) + "|" + title(playing.elementAt(1)) + "|"
				+ title(playing.elementAt(2)));
		assertEquals(2, app.playback.index);
		// Polled rather than asserted at once: the restored position and a known duration only
		// appear some time after restart returns.
		Phone.waitFor("the position", () -> app.playback.position == position && app.playback.duration > 0);
		assertArrayEquals(new String[] {"/c/music/"}, app.library.getRecentPaths());
		// All three files were found in the added folder.
		assertEquals(3, app.library.paths.size());
		assertArrayEquals(new String[] {"sun"}, app.library.favoriteNames());
		assertArrayEquals(new String[] {"Mix"}, app.library.getPlaylistNames());
		assertEquals("First Song", title(app.library.playlistTracks(0)[0]));
		assertArrayEquals(new String[] {"Band"}, app.library.getListNames());
		// Only the file named "The Band - First Song" gives an artist containing "Band", so the
		// rule matches exactly one track.
		int[] band = app.library.smartListTracks(0);
		assertEquals(1, band.length);
		assertEquals("First Song", title(band[0]));
	}

	@Test
	public void settingsForms() throws Exception {
		app = Phone.start();
		Phone.menu("Settings");
		open("General");
		SettingsForm general = shown(SettingsForm.class);
		// Each control of the form must start from the current static flag, as the form is built
		// from them.
		assertEquals(AppController.slideAnimation, general.effectsGroup.isSelected(0));
		assertEquals(AppController.tagSource, general.tagSourceGroup.getSelectedIndex());
		assertEquals(AppController.titlesFromPlaylist, general.optionsGroup.isSelected(0));
		assertEquals(AppController.titlesFromFileNames, general.optionsGroup.isSelected(1));
		assertEquals(AppController.alternativeScan, general.optionsGroup.isSelected(2));
		assertEquals(AppController.clockOffset, general.clockGroup.getSelectedIndex());
		general.clockGroup.setSelectedIndex(7, true);
		general.optionsGroup.setSelectedIndex(0, !AppController.titlesFromPlaylist);
		// The expected value is taken before Save, because Save writes the flipped choice back
		// into the static.
		boolean titles = !AppController.titlesFromPlaylist;
		Phone.command("Save");
		assertEquals(7, AppController.clockOffset);
		assertEquals(titles, AppController.titlesFromPlaylist);

		open("Display");
		SettingsForm2 display = shown(SettingsForm2.class);
		assertEquals(AppController.playOnStart, display.interfaceGroup.isSelected(0));
		assertEquals(AppController.showBitrateInfo, display.interfaceGroup.isSelected(1));
		assertEquals(AppController.showTimeLeft, display.interfaceGroup.isSelected(2));
		assertEquals(AppController.scrollingText, display.interfaceGroup.isSelected(3));
		assertEquals(AppController.showAlbumArt, display.lcdGroup.isSelected(0));
		assertEquals(AppController.coverFromFolder, display.lcdGroup.isSelected(1));
		assertEquals(AppController.seekStepMode, display.seekStepGroup.getSelectedIndex());
		display.interfaceGroup.setSelectedIndex(2, true); // show time left
		display.seekStepGroup.setSelectedIndex(4, true); // seek step 20 s
		Phone.command("Save");
		assertTrue(AppController.showTimeLeft);
		assertEquals(4, AppController.seekStepMode);
		shown(DisplayCanvas.class);
		assertEquals(101, app.menuController.screenMode);

		// Reads record 1 of the store "kd_player_2" as saved; the bytes checked match the values
		// set above: clock 7 at offset 1, the titles flag at 3, seek step 4 at 9, and 1 at 10
		// after time-left was switched on.
		byte[] saved = new SaveData().readRecord(1, "kd_player_2");
		assertEquals(7, saved[1]);
		assertEquals(titles ? 1 : 0, saved[3]);
		assertEquals(4, saved[9]);
		assertEquals(1, saved[10]);

		// shown again from the new flags; Cancel keeps them
		open("General");
		general = shown(SettingsForm.class);
		assertEquals(7, general.clockGroup.getSelectedIndex());
		assertEquals(titles, general.optionsGroup.isSelected(0));
		// A change followed by Cancel must leave the static untouched, so the clock offset stays
		// 7.
		general.clockGroup.setSelectedIndex(2, true);
		Phone.command("Cancel");
		assertEquals(7, AppController.clockOffset);
		open("Display");
		display = shown(SettingsForm2.class);
		assertTrue(display.interfaceGroup.isSelected(2));
		assertEquals(4, display.seekStepGroup.getSelectedIndex());
		Phone.command("Cancel");
		Phone.press(Phone.SOFT2);
		assertEquals(0, app.menuController.screenMode);
	}

	@Test
	public void helpAboutReadMe() throws Exception {
		app = Phone.start();
		Phone.menu("Help");
		assertEquals("Help", Phone.label(app.playbackView.headerLabel));
		String help = page();
		// The help text is passed as the message, so a failing check prints the whole page; labels
		// start with '<', so the page begins with a label.
		assertTrue(help, help.startsWith("<Browser keys: Left soft key (F1): the command on the left, usually Menu "));
		assertTrue(help, help.contains("<Support: The program is free to use. R100000000001 U200000000002"));
		assertTrue(help, help.contains("<Contacts: No contact address is given. <Thanks: Thanks to everyone who"));
		Phone.press(Phone.SOFT2);
		assertEquals(0, app.menuController.screenMode);

		Phone.menu("Tools");
		open("Read me");
		assertEquals("Read me", Phone.label(app.playbackView.headerLabel));
		assertTrue(page().startsWith("<Read me: A player for the music files stored on the phone. Getting started:"));
		Phone.press(Phone.SOFT2, Phone.SOFT2);

		open("Now playing");
		Phone.menu("About");
		assertEquals("About", Phone.label(app.playbackView.headerLabel));
		String about = page();
		AboutInfo info = new AboutInfo(); // as the player's About fills it
		info.fill();
		String shown = "";
		for (int i = 0; i < 4; i++) // then the memory, whose figures change
			shown += "<" + info.titles[i] + " " + info.texts[i] + " ";
		// The expected text gets the same whitespace collapsing as page, so wrapping on screen
		// cannot break the comparison.
		assertTrue(about, about.startsWith(shown.replaceAll("\\s+", " ")));
		// The memory line must end the page, and any figures are accepted because they change from
		// run to run.
		assertTrue(about, about.matches(".*<Memory Total: \\d+ bytes Free: \\d+ bytes"));
		Phone.press(Phone.SOFT2);
		assertEquals(2, AppController.mainCanvas.mode);
		Phone.menu("Help");
		// Help opened from the player shows the player's keys instead of the browser's.
		assertTrue(page().startsWith("<Player keys: Left soft key (F1): menu Right soft key (F2): stop"));
		Phone.press(Phone.SOFT2, '0');
		assertEquals(0, app.menuController.screenMode);
	}

	@Test
	public void cleanupDispatcherResetsTheStatics() throws Exception {
		// The program is quit first, so the statics are changed and reset with no running code
		// that could set them again.
		Phone.start();
		((KDPlayer) MIDletBridge.getCurrentMIDlet()).quit();
		// The real name is kept, so the check can prove the cleanup brings it back.
		String name = MenuController.appName;
		// statics as a run leaves them (language, display, key codes) and as a run could leave them
		TrackInfo.extensions[10] = "*MP4 is blocked*";
		SpectrumVisualizer.barColor[0] = 1;
		EqualizerController.selectedPreset = "Rock";
		EqualizerState.maxNameLength = 5;
		AppController.clockOffset = 5;
		TextUtil.leftSoftKey = -21;
		SkinLoader.tagText = "<soft_player 23>";
		MenuController.appName = "Other";
		Theme.bgColor[0] = 9;
		// One check per class number given to the dispatcher; null marks a number whose class has
		// nothing to check.
		Phone.Check[] reset = {() -> ".mp4".equals(TrackInfo.extensions[10]),
				() -> SpectrumVisualizer.barColor[0] == 251 && SpectrumVisualizer.bckgrndColor[2] == 0,
				() -> EqualizerController.selectedPreset == null, () -> StringTable.strings == null,
				() -> EqualizerState.maxNameLength == 30, null,
				() -> AppController.display == null && AppController.clockOffset == 0,
				() -> TextUtil.leftSoftKey == -6, () -> SkinLoader.tagText == null,
				() -> name.equals(MenuController.appName), () -> Theme.bgColor[0] == 0};
		for (int i = 0; i < reset.length; i++) {
			if (reset[i] == null) // M3uPlaylistFile: no static that changes
				continue;
			// Each check must fail before the call, so a passing check afterwards proves the
			// dispatch did the reset.
			assertFalse("class " + i, reset[i].ok());
			CleanupDispatcher.dispatchCleanup(0x0862, 0, i);
			assertTrue("class " + i, reset[i].ok());
			// The next class's check must still fail, which proves a call with number i resets
			// only that class and not the ones after it.
			if (i + 1 < reset.length && reset[i + 1] != null)
				assertFalse("class " + (i + 1), reset[i + 1].ok());
		}
		// Starting again leaves a running program and a valid app for the tests that follow.
		app = Phone.startAgain();
	}

}
