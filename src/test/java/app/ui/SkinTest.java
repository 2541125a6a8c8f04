package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skin file (.kds) as SkinLoader reads it: its positions, and files it refuses. A skin loaded: PlayerJobsTest. */
public class SkinTest {

	private static AppController app;

	@BeforeClass
	public static void boot() throws Exception {
		app = Phone.start();
	}

	/** Loads a skin of this text (with the built-in image beside it) from the card. */
	private static String load(String name, String text) throws Exception {
		Phone.put("skins/" + name + ".kdi", Files.readAllBytes(Paths.get(SkinTest.class.getResource("/skin/default.kdi").toURI())));
		Phone.put("skins/" + name + ".kds", text.getBytes(StandardCharsets.ISO_8859_1));
		return new SkinLoader(app).load(app, "/c/skins/" + name + ".kds", false);
	}

	@Test
	public void positionsSplitAtCommas() {
		assertArrayEquals(new String[] {"B", "R", "3", "12"}, SkinLoader.splitValues("B,R,3,12", 4));
		assertArrayEquals(new String[] {"T", "C", "", ""}, SkinLoader.splitValues("T,C", 4));
	}

	@Test
	public void badFilesAreRefused() throws Exception {
		assertEquals("Invalid fileformat", load("plain", "skin\r\n<soft_player 3>\r\n"));
		assertEquals("Invalid tagformat", load("broken", "kdskin\r\n<soft_player 3\r\n<visual1_color1 1,2,3>\r\n"));
	}

}
