package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** SaveData's encodings, and the library as it is saved to RMS and read back when the program starts again. */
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
		data.loadNames(app.listScreen);
		assertEquals("/c/Музыка/", app.listScreen.lastMediaFolder);
		assertEquals("/", app.listScreen.lastSkinFolder);
	}

	@Test
	public void theLibraryComesBackAfterARestart() throws Exception {
		AppController app = Phone.start();
		Journal lib = app.library;
		lib.addSongWithDetails("/c/music/one.mp3", false, "Artist", "One", "Album", 61);
		lib.addSongWithDetails("/c/music/Два.amr", false, "", "Два", "", 5);
		lib.addSongWithDetails("/c/music/three.wav", false, "Other", "", "Album", 300);
		new SaveData().saveEntryGroups(lib); // as after a scan
		lib.addPlaylist(app, "Mix");
		lib.addToPlaylist(app, 0, new int[] {2, 0, 2});
		lib.addToQueue(new int[] {1});
		lib.addList("Smart");
		lib.addRule(0, 0, (byte) 2, (byte) 1, "Album");
		lib.addRule(0, 1, (byte) 0, (byte) 4, ".mp3;.amr");
		lib.addRule(0, 0, (byte) 1, (byte) 3, "61");
		lib.setListType(0, (byte) 3);

		Journal back = Phone.restart().library;
		assertEquals(lib.paths, back.paths);
		assertEquals(lib.titles, back.titles);
		assertEquals(lib.artists, back.artists);
		assertEquals(lib.albums, back.albums);
		assertEquals(lib.durations, back.durations);
		assertEquals(lib.plainIndices, back.plainIndices);
		assertEquals(lib.specialIndices, back.specialIndices);
		assertEquals(lib.queueNames, back.queueNames);
		assertEquals(lib.queueIndices, back.queueIndices);
		assertEquals(1, back.playlists.size());
		assertEquals("Mix", back.playlistAt(0).name);
		assertArrayEquals(new int[] {2, 0, 2}, back.playlistTracks(0));
		assertEquals(1, back.lists.size());
		PlaylistItem was = lib.getList(0), is = back.getList(0);
		assertEquals("Smart", is.info.name);
		assertEquals(3, is.kind);
		assertEquals(2, is.children.size());
		for (int g = 0; g < 2; g++) {
			VectorHolder a = (VectorHolder) was.children.elementAt(g), b = (VectorHolder) is.children.elementAt(g);
			assertEquals(a.pending, b.pending);
			assertEquals(a.active, b.active);
			assertEquals(a.done, b.done);
		}
	}

}
