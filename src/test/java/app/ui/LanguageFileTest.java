package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The language file /lang/text0.lng as StringTable and AboutInfo read it: UTF-8 after a byte order mark, one entry
 * per line, lines ended by CR LF. The program's classes are loaded afresh, with a language file of the test in front.
 */
public class LanguageFileTest {

	@Test
	public void entriesFollowTheByteOrderMarkAndEndAtCrLf() throws Exception {
		File dir = Files.createTempDirectory("lang").toFile();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		text.write(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
		text.write("Play\r\nStop list\r\nЖанр\r\n".getBytes(StandardCharsets.UTF_8));
		new File(dir, "lang").mkdir();
		Files.write(new File(dir, "lang/text0.lng").toPath(), text.toByteArray());

		Class<?> table = new Isolated(dir).loadClass("app.ui.StringTable");
		table.getMethod("loadStrings").invoke(null);
		String[] strings = (String[]) table.getField("strings").get(null);
		assertEquals(226, strings.length);
		assertEquals("Play", strings[0]);
		assertEquals("Stop list", strings[1]);
		assertEquals("Жанр", strings[2]);
		assertNull(strings[3]);
	}

	/**
	 * Loads the program's classes itself, and finds resources in the given folder first. It hands those out as a
	 * phone's resource streams may: a few bytes a read, with none said to be available.
	 */
	private static final class Isolated extends ClassLoader {

		private final File first;

		Isolated(File first) {
			super(LanguageFileTest.class.getClassLoader());
			this.first = first;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("app."))
				return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				try {
					byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
					return defineClass(name, b, 0, b.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			if (!new File(first, name).exists())
				return super.getResourceAsStream(name);
			return new FilterInputStream(super.getResourceAsStream(name)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 5));
				}

				@Override
				public int available() {
					return 0;
				}
			};
		}

		@Override
		public URL getResource(String name) {
			File f = new File(first, name);
			try {
				return f.exists() ? f.toURI().toURL() : super.getResource(name);
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

}
