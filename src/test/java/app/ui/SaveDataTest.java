package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** SaveData's encodings, and string lists and folder names saved to RMS and read back. The library: StartAndSettingsJobsTest. */
public class SaveDataTest {

	@Test
	public void intsAndFlagsAsBytes() {
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, SaveData.intToBytes(0x12345678));
		assertArrayEquals(new byte[] {-1, -1, -1, -2}, SaveData.intToBytes(-2));
		assertEquals(-2, SaveData.bytesToInt(new byte[] {-1, -1, -1, -2}));
		assertEquals(0x01ff80ff, SaveData.bytesToInt(new byte[] {1, -1, -128, -1}));
		assertEquals(1, SaveData.booleanToByte(true));
		assertEquals(0, SaveData.booleanToByte(false));
		assertTrue(SaveData.byteToBoolean((byte) 1));
		assertFalse(SaveData.byteToBoolean((byte) 2));
	}

	@Test
	public void stringListsAndFolderNamesComeBack() throws Exception {
		AppController app = Phone.start();
		Vector strings = new Vector();
		strings.addElement("/c/music/");
		strings.addElement("");
		strings.addElement("Привет, мир");
		SaveData data = new SaveData();
		data.saveVectorRecord(strings);
		Vector back = new Vector();
		data.restoreVector(back);
		assertEquals(strings, back);

		data.saveFolders("/c/Музыка/", null); // no skin folder: read back as the top "/"
		data.loadFolders(app.menuController);
		assertEquals("/c/Музыка/", app.menuController.lastMediaFolder);
		assertEquals("/", app.menuController.lastSkinFolder);

		Journal lists = new Journal(); // smart lists: one with a group of no rules, then another
		lists.addList("one");
		lists.getList(0).children.addElement(new VectorHolder());
		lists.addList("two"); // addList saves the lists
		Journal loaded = new Journal();
		Method load = SaveData.class.getDeclaredMethod("loadEntries", Journal.class);
		load.setAccessible(true);
		load.invoke(data, loaded);
		data.saveEntries(app.library); // the program's own lists back
		assertEquals(2, loaded.smartListCount());
		assertEquals("two", loaded.smartListName(1));
	}

}
