package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skin file (.kds): its "* name: value" header and its <tag value> entries, as SkinLoader reads them. */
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
	public void headerAndTagsAreRead() throws Exception {
		assertNull(load("test", "kdskin\r\n* name: Test Skin\r\n* copyright: Someone\r\n* version:  2.1\r\n"
				+ "* display: 240x320\r\n* info:\tSmall one\r\n<visual1_color1 1,2,300>\r\n<visual1_color2 40,50,60>\r\n"
				+ "<soft_player 17>\r\n<artist_text T,L,7,33,0>\r\n<artist_font 2,10,20,30>\r\n"));
		assertArrayEquals(new String[] {"Test Skin", "Someone", "2.1", null, "240x320", null, null, "Small one"},
				SkinLoader.readSkinInfo());
		assertArrayEquals(new short[] {1, 2, 255}, SpectrumVisualizer.bckgrndColor);
		assertArrayEquals(new short[] {40, 50, 60}, SpectrumVisualizer.barColor);
		assertEquals(17, app.menuScreen.barOffset);
		assertEquals(7, app.menuScreen.itemLabel1.x);
		assertEquals(33, app.menuScreen.itemLabel1.y);
		assertArrayEquals(new short[] {10, 20, 30}, app.menuScreen.itemLabel1.color);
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
