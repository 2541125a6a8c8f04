package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

	/** Two skins in turn on one loader: the second takes nothing of the first that it does not name itself. */
	@Test
	public void aSkinTakesNothingOfTheOneBefore() throws Exception {
		String plain = new String(Files.readAllBytes(Paths.get(SkinTest.class.getResource("/skin/default.kds").toURI())),
				StandardCharsets.ISO_8859_1);
		byte[] image = Files.readAllBytes(Paths.get(SkinTest.class.getResource("/skin/default.kdi").toURI()));
		Phone.put("skins/turned.kdi", image);
		Phone.put("skins/turned.kds", (plain + "<rot true>\r\n").getBytes(StandardCharsets.ISO_8859_1));
		// a tiled background instead of a colour, and icons of 14x32 out of the 176x64 image
		Phone.put("skins/tiled.kdi", image);
		Phone.put("skins/tiled.kds", (plain.replace("<bkgnd1_color 255,255,255>", "<bkgnd1 0,0,15,15>")
				+ "<icons 0,0,175,63>\r\n").getBytes(StandardCharsets.ISO_8859_1));
		SkinLoader loader = new SkinLoader(app);
		assertNull(loader.load(app, "/c/skins/turned.kds", false));
		assertTrue(AppController.rotated);
		assertNull(loader.load(app, "/c/skins/tiled.kds", false));
		assertFalse(AppController.rotated);
		assertNotNull(app.menuScreen.background);
		assertEquals(32, Phone.field(app.playbackView.listMenu, "itemHeight"));
		assertNull(new SkinLoader(app).load(app, null, false));
	}

	@Test
	public void badFilesAreRefused() throws Exception {
		assertEquals("Invalid fileformat", load("plain", "skin\r\n<soft_player 3>\r\n"));
		assertEquals("Invalid tagformat", load("broken", "kdskin\r\n<soft_player 3\r\n<visual1_color1 1,2,3>\r\n"));
	}

}
