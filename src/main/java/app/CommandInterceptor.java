/*
 * Static helpers that hand record store, resource, image and class lookups straight to the
 * matching platform call. openResourceStream, loadImage and readResourceBytes go through
 * getResourceAsStream and createImage, so a change to either of those reaches them too.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Plain pass-throughs to the platform. The trailing int arguments are ignored.
 */
public final class CommandInterceptor {

	/**
	 * Taken once, when the class is initialised: it is the PrintStream that System.out held at
	 * that moment.
	 */
	public static final PrintStream out = System.out;

	/**
	 * No instances: every member is static.
	 */
	private CommandInterceptor() {
	}

	public static String[] listRecordStores(int a, int b) {
		// MIDP returns null here when the MIDlet suite owns no record stores.
		return RecordStore.listRecordStores();
	}

	public static void removeRecordStore(String name, int a, int b) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * With create false, a missing store makes the platform throw RecordStoreNotFoundException,
	 * which is a RecordStoreException.
	 */
	public static RecordStore openRecordStore(String name, boolean create, int a, int b) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static InputStream getResourceAsStream(Class cls, String path, int a, int b) {
		return cls.getResourceAsStream(path);
	}

	public static InputStream openResourceStream(Class cls, String path, int a, int b) {
		return getResourceAsStream(cls, path, a, b);
	}

	public static Image createImage(String path, int a, int b) throws IOException {
		return Image.createImage(path);
	}

	public static Image loadImage(String path, int a, int b) throws IOException {
		return createImage(path, a, b);
	}

	/** Returns an Image, as its callers expect. */
	public static Image readResourceBytes(String path, int a, int b) throws IOException {
		return createImage(path, a, b);
	}

	public static Class probe(String name, int a, int b) throws ClassNotFoundException {
		// Throws ClassNotFoundException when the name resolves to no class.
		return Class.forName(name);
	}

	/** Takes over no command. */
	public static boolean intercept(CommandListener listener, Command command, Displayable displayable) {
		return false;
	}

}
