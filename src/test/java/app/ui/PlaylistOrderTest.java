package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** PlaylistOrder by album, title and file name (modes 1..3, IndexSorter behind them) and shuffled (4); by artist and reversed: ListJobsTest. */
public class PlaylistOrderTest {

	/** Four songs whose artists, albums, titles and file names each sort another way. */
	private static Journal library() {
		Journal j = new Journal();
		j.addSongWithDetails("/c/z/Delta.mp3", false, "beta", "cherry", "Kilo", 10);
		j.addSongWithDetails("/c/y/alpha.mp3", false, "Gamma", "Apple", "echo", 10);
		j.addSongWithDetails("/c/x/Charlie.wav", false, "alpha", "date", "Mike", 10);
		j.addSongWithDetails("/c/w/bravo.mp3", false, "delta", "banana", "lima", 10);
		return j;
	}

	private static Playlist playlist(int... songs) {
		Playlist p = new Playlist();
		for (int s : songs)
			p.indices.addElement(new Integer(s));
		return p;
	}

	private static int[] songs(Playlist p) {
		int[] a = new int[p.indices.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = ((Integer) p.indices.elementAt(i)).intValue();
		return a;
	}

	private static int reorder(Playlist p, int mode, int selected) {
		return new PlaylistOrder().reorder(library(), p, (byte) mode, selected);
	}

	@Test
	public void albumAndTitleOrdersSortByTheirOwnFieldIgnoringCase() {
		// the selected row 2 holds song 2 (album Mike, title date)
		Playlist p = playlist(0, 1, 2, 3);
		assertEquals(3, reorder(p, 1, 2));
		assertArrayEquals(new int[] {1, 0, 3, 2}, songs(p)); // echo, Kilo, lima, Mike

		p = playlist(0, 1, 2, 3);
		assertEquals(3, reorder(p, 2, 2));
		assertArrayEquals(new int[] {1, 3, 0, 2}, songs(p)); // Apple, banana, cherry, date
	}

	@Test
	public void fileNameOrderUsesTheNameWithoutFolder() {
		Playlist p = playlist(0, 1, 2, 3);
		assertEquals(1, reorder(p, 3, 3));
		assertArrayEquals(new int[] {1, 3, 2, 0}, songs(p)); // alpha, bravo, Charlie, Delta
	}

	@Test
	public void shuffleKeepsTheSongsAndFollowsTheSelectedOne() {
		int[] before = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		boolean moved = false;
		for (int selected = 0; selected < 10; selected++) {
			Playlist p = playlist(before);
			int at = reorder(p, 4, selected);
			int[] after = songs(p);
			assertEquals(selected, after[at]);
			moved |= !Arrays.equals(before, after);
			Arrays.sort(after);
			assertArrayEquals(before, after);
		}
		assertTrue(moved);
	}

}
