package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.CleanupDispatcher;

/**
 * Boots the real MIDlet app.ui.KDPlayer in MicroEmulator, headless and in-process, on a temporary phone home
 * (memory card file:///c/ and RMS files), and drives it as a user does: keys and the commands of the screen.
 */
final class Phone {

	static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

	static final File HOME;
	/** The memory card, file:///c/ */
	static final File CARD;
	static AppController app;

	static {
		try {
			HOME = File.createTempFile("phone", "");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		HOME.delete();
		CARD = new File(HOME, ".microemulator/filesystem/c");
		CARD.mkdirs();
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("java.awt.headless", "true");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(HOME)));
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	private Phone() {
	}

	/** Starts the program once, and waits for the browser (or the player, when the program was left in it). */
	static synchronized AppController start() throws Exception {
		if (app == null) {
			Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
					"--impl", "org.microemu.cldc.file.FileSystem", "app.ui.KDPlayer"});
			waitFor("the browser", () -> AppController.mainCanvas != null && AppController.mainCanvas.mode != 0
					&& AppController.display.getCurrent() == AppController.mainCanvas);
			app = (AppController) field(MIDletBridge.getCurrentMIDlet(), "player");
			settle();
		}
		return app;
	}

	/** Exits through the program's own quit, resets the statics as outside code does, and starts again. */
	static AppController restart() throws Exception {
		((KDPlayer) MIDletBridge.getCurrentMIDlet()).quit();
		return startAgain();
	}

	/** After the program has ended: resets the statics as outside code does, and starts it again. */
	static AppController startAgain() throws Exception {
		for (int i = 0; i < 11; i++)
			CleanupDispatcher.dispatchCleanup(0x0862, 0, i);
		app = null;
		return start();
	}

	/** Presses and releases each key on the program's canvas, as the phone's keypad does. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			move(key);
			settle();
		}
	}

	/** Waits until the program's worker is idle (or the program has ended). */
	static void settle() throws Exception {
		Thread.sleep(100);
		waitFor("the program to be idle", () -> app.playbackView == null || !app.playbackView.inputLocked);
	}

	/** The titles of the browser list's rows. */
	static String[] rows() {
		ColorUtil list = app.playbackView.listMenu;
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getTitle(i);
		return rows;
	}

	/** The program's string of this number, in its language. */
	static String s(int i) {
		return StringTable.strings[i];
	}

	/** Waits until the browser, idle, shows this header over these rows. */
	static void waitRows(String header, String... titles) throws Exception {
		waitFor(header + Arrays.asList(titles), () -> !app.playbackView.inputLocked
				&& header.equals(label(app.playbackView.headerLabel)) && Arrays.equals(titles, rows()));
	}

	/** From the browser or the player to the home menu: 0 to the player, which the right soft key stops; its menu: Library. */
	static void home() throws Exception {
		if (AppController.mainCanvas.mode == 1)
			press('0');
		press(SOFT2);
		menu(s(36));
		waitRows(MenuController.appName, s(8), s(9), s(10), s(11), s(12), s(13), s(14), s(15));
	}

	static Displayable current() {
		return AppController.display.getCurrent();
	}

	/** Runs the command of the current system screen (a Form, TextBox, Alert or List) that has this label. */
	static void command(String label) throws Exception {
		Displayable d = current();
		Vector commands = (Vector) call(d, Displayable.class, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Opens the command menu of the canvas (SOFT1), moves down to the command with this label and runs it (FIRE). */
	static void menu(String label) throws Exception {
		move(SOFT1);
		if (AppController.mainCanvas.mode == 1 && !app.playbackView.selecting)
			throw new AssertionError("no command menu on this row");
		for (int i = 0; i < 20 && !label.equals(app.commandMenu.selectedCommand().getLabel()); i++)
			move(DOWN);
		if (!label.equals(app.commandMenu.selectedCommand().getLabel()))
			throw new AssertionError("no command " + label + " in the menu");
		press(FIRE);
	}

	/** Moves the selection of the browser's list down to the row with this title. */
	static void row(String title) throws Exception {
		ColorUtil list = app.playbackView.listMenu;
		for (int i = 0; i < list.size() && !title.equals(list.getTitle(list.getSelectedIndex())); i++)
			move(DOWN);
		if (!title.equals(list.getTitle(list.getSelectedIndex())))
			throw new AssertionError("no row " + title);
	}

	/**
	 * Presses and releases a key on the display's event thread, between two paints, as the phone delivers keys
	 * (the canvas drops keys that come while it paints). Alone, for keys that start no worker.
	 */
	private static void move(int key) throws Exception {
		serially(key, () -> {
			AppController.mainCanvas.onKeyPressed(key);
			AppController.mainCanvas.onKeyReleased(key);
		});
	}

	/** Holds a key down: pressed, then repeated as the keypad repeats a held key (release lets it go). */
	static void hold(int key, int repeats) throws Exception {
		serially(key, () -> {
			AppController.mainCanvas.onKeyPressed(key);
			for (int i = 0; i < repeats; i++)
				AppController.mainCanvas.onKeyRepeated(key);
		});
	}

	static void release(int key) throws Exception {
		serially(key, () -> AppController.mainCanvas.onKeyReleased(key));
		settle();
	}

	/** Runs key events on the display's event thread, between two paints. */
	private static void serially(int key, Runnable events) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				events.run();
			} finally {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("the key " + key + " was not delivered");
	}

	static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				if (check.ok())
					return;
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	interface Check {
		boolean ok();
	}

	static Object field(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalStateException("no field " + name);
	}

	/** The text of a label on the canvas. */
	static String label(TextLabel label) {
		return (String) field(label, "rawText");
	}

	/** The lines of the browser's text screen, as wrapped to the screen; a label's line starts with '<'. */
	static Vector<String> lines() {
		return (Vector<String>) field(app.playbackView.textList, "lines");
	}

	/** How many file connections the program holds open, as MicroEmulator counts them. */
	static int openConnections() throws Exception {
		Connection c = Connector.open("file:///c/");
		try {
			return ((java.util.List) field(field(c, "notifyClosed"), "openConnection")).size() - 1;
		} finally {
			c.close();
		}
	}

	static Object call(Object o, Class c, String name) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	/** Writes a file on the memory card. */
	static File put(String path, byte[] data) throws IOException {
		File f = new File(CARD, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** A mono 8 kHz 8-bit PCM WAV file of the given length. */
	static byte[] wav(int seconds) {
		int n = 8000 * seconds;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write('R'); b.write('I'); b.write('F'); b.write('F');
		le32(b, 36 + n);
		for (char ch : "WAVEfmt ".toCharArray())
			b.write(ch);
		le32(b, 16);
		le16(b, 1);
		le16(b, 1);
		le32(b, 8000);
		le32(b, 8000);
		le16(b, 1);
		le16(b, 8);
		for (char ch : "data".toCharArray())
			b.write(ch);
		le32(b, n);
		for (int i = 0; i < n; i++)
			b.write(128 + (int) (60 * Math.sin(i / 4.0)));
		return b.toByteArray();
	}

	/**
	 * An MPEG-1 layer III stream at 128 kbit/s, 44.1 kHz, of about the given length, behind an ID3v2.3 tag with
	 * these text frames (frame id, text, ...).
	 */
	static byte[] mp3(int seconds, String... frames) {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			for (char ch : frames[i].toCharArray())
				tag.write(ch);
			be32(tag, text.length + 1);
			tag.write(0);
			tag.write(0);
			tag.write(0);
			tag.write(text, 0, text.length);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write('I'); b.write('D'); b.write('3'); b.write(3); b.write(0); b.write(0);
		int size = tag.size();
		b.write(size >> 21 & 0x7f); b.write(size >> 14 & 0x7f); b.write(size >> 7 & 0x7f); b.write(size & 0x7f);
		b.write(tag.toByteArray(), 0, size);
		int frameLength = 144 * 128000 / 44100;
		for (int i = 0; i < seconds * 44100 / 1152; i++) {
			byte[] frame = new byte[frameLength];
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0x44;
			b.write(frame, 0, frameLength);
		}
		return b.toByteArray();
	}

	private static void le16(ByteArrayOutputStream b, int v) {
		b.write(v);
		b.write(v >> 8);
	}

	private static void le32(ByteArrayOutputStream b, int v) {
		le16(b, v);
		le16(b, v >> 16);
	}

	private static void be32(ByteArrayOutputStream b, int v) {
		b.write(v >> 24);
		b.write(v >> 16);
		b.write(v >> 8);
		b.write(v);
	}

}
