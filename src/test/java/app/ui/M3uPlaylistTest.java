/*
 * Checks that M3uPlaylistFile writes a playlist to the emulated memory card and reads it back into
 * a fresh Journal. boot starts the phone once and puts the mp3 files that the hand-written lists
 * name, so their paths point to real files. Every test except the last reads through read(), which
 * also checks that the loaded playlist has one index per song. The titlesFromPlaylist flag is set
 * once in boot and holds for every test in the class.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Writing and reading M3U playlists on the memory card (M3uPlaylistFile). */
public class M3uPlaylistTest {

	/**
	 * Shared by the tests: its library numbers the songs that aWrittenPlaylistReadsBack saves.
	 */
	private static AppController app;

	@BeforeClass
	public static void boot() throws Exception {
		app = Phone.start();
		new File(Phone.CARD, "lists").mkdirs();
		Phone.put("lists/z.mp3", Phone.mp3(1));
		Phone.put("lists/last.mp3", Phone.mp3(1));
		Phone.put("music/three.mp3", Phone.mp3(1));
		AppController.titlesFromPlaylist = true; // take artist and title from #EXTINF
	}

	/**
	 * loadFromFile returns null on success and a message otherwise, as the refused file shows. A
	 * new Journal is used each time, so getCount() counts only this file's songs.
	 */
	private static Journal read(String path) {
		M3uPlaylistFile file = new M3uPlaylistFile();
		Journal songs = new Journal();
		assertNull(file.loadFromFile(songs, path));
		assertEquals(songs.getCount(), file.playlist.indices.size());
		return songs;
	}

	@Test
	public void aWrittenPlaylistReadsBack() throws Exception {
		Journal lib = app.library;
		Playlist p = new Playlist();
		// addSongWithDetails returns the song's index in the library; the playlist holds these
		// indices, not paths.
		p.indices.addElement(new Integer(lib.addSongWithDetails("/c/music/one.mp3", false, "Artist", "First", "A", 125)));
		p.indices.addElement(new Integer(lib.addSongWithDetails("/c/music/sub/two.mp3", false, "", "Second", "", 61)));
		p.indices.addElement(new Integer(lib.addSongWithDetails("/c/music/three.mp3", false, "X", "Third", "", 0)));
		// In the expected text, the song with duration 0 gets no #EXTINF line. The empty-artist
		// song is written as the title alone, "61,Second".
		assertNull(new M3uPlaylistFile().save(app, "/c/lists/mix.m3u", p));

		// paths on the playlist's own root are written from that root, with back slashes
		assertEquals("#EXTM3U\r\n#EXTINF:125,Artist - First\r\n\\music\\one.mp3\r\n#EXTINF:61,Second\r\n"
				+ "\\music\\sub\\two.mp3\r\n\\music\\three.mp3\r\n",
				new String(Files.readAllBytes(new File(Phone.CARD, "lists/mix.m3u").toPath()), StandardCharsets.ISO_8859_1));

		Journal back = read("/c/lists/mix.m3u");
		assertEquals(3, back.getCount());
		assertEquals("/c/music/one.mp3", back.getPath(0));
		assertEquals("Artist", back.getArtist(0));
		assertEquals("First", back.getTitle(0));
		assertEquals(125, back.getDuration(0));
		assertEquals("/c/music/sub/two.mp3", back.getPath(1));
		assertEquals("Second", back.getTitle(1));
		assertEquals(61, back.getDuration(1));
		assertEquals("/c/music/three.mp3", back.getPath(2));
	}

	@Test
	public void extinfAndEachKindOfPathAreRead() throws Exception {
		// Five path lines, four songs: the http line adds no song, and the last line has no line
		// end.
		Phone.put("lists/hand.m3u", ("#EXTM3U\r\n#EXTINF:200,Some Artist - Some Title\r\nsub\\x.mp3\r\n"
				+ "#EXTINF:30,Only Title\r\n/abs/y.mp3\r\nc/lists/z.mp3\r\nhttp://host/s.mp3?id=1\r\n#remark\r\nlast.mp3")
				.getBytes(StandardCharsets.ISO_8859_1));
		Journal songs = read("/c/lists/hand.m3u");
		assertEquals(4, songs.getCount());
		assertEquals("/c/lists/sub/x.mp3", songs.getPath(0)); // relative to the playlist's folder
		assertEquals("Some Artist", songs.getArtist(0));
		assertEquals("Some Title", songs.getTitle(0));
		assertEquals(200, songs.getDuration(0));
		assertEquals("/c/abs/y.mp3", songs.getPath(1)); // from the playlist's root
		assertEquals("Only Title", songs.getTitle(1));
		assertEquals("", songs.getArtist(1));
		assertEquals("/c/lists/z.mp3", songs.getPath(2)); // begins with a root of the phone
		assertEquals("/c/lists/last.mp3", songs.getPath(3)); // the last line has no line end
	}

	@Test
	public void lfLineEndsEndALine() throws Exception {
		// "Rock - Thunder Road" splits at " - ", so the title is "Thunder Road". Three songs come
		// from z.mp3, last.mp3 and notes.
		Phone.put("lists/lf.m3u", "#EXTM3U\n#EXTINF:6,Rock - Thunder Road\nz.mp3\nlast.mp3\nnotes\n".getBytes(StandardCharsets.ISO_8859_1));
		Journal songs = read("/c/lists/lf.m3u");
		assertEquals(3, songs.getCount());
		assertEquals("/c/lists/z.mp3", songs.getPath(0));
		assertEquals("Thunder Road", songs.getTitle(0));
		assertEquals("/c/lists/last.mp3", songs.getPath(1));
		assertEquals("notes", songs.getTitle(2)); // a file name without a dot is the title whole
	}

	@Test
	public void aFileWithoutTheHeaderIsRefused() throws Exception {
		Phone.put("lists/plain.m3u", "one.mp3\r\n".getBytes(StandardCharsets.ISO_8859_1));
		M3uPlaylistFile file = new M3uPlaylistFile();
		assertEquals("Invalid M3U file", file.loadFromFile(new Journal(), "/c/lists/plain.m3u"));
		// On refusal the playlist is left null, not empty.
		assertNull(file.playlist);
	}

}
