/*
 * Checks FileBrowser against a card filled once before the tests, with lib/ holding mixed-case
 * names, non-audio files and nested folders. The listing tests expect folders first, then the
 * matching files, each group sorted ignoring letter case, with extensions matched in any case. The
 * search is expected to reach files at every folder depth.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Listing the memory card: folders and the files of the wanted extensions (FileBrowser). */
public class FileBrowserTest {

	/**
	 * notes.txt and c.mp3.txt must stay out of every listing, because only the final extension
	 * counts.
	 */
	private static final String[] AUDIO = {".mp3", ".wav"};

	@BeforeClass
	public static void card() throws Exception {
		Phone.start();
		// Each file holds one byte. empty/ holds only a text file, yet it is still expected as a
		// folder.
		for (String f : new String[] {"lib/b.mp3", "lib/A.WAV", "lib/Zed.mp3", "lib/a2.mp3", "lib/notes.txt",
				"lib/c.mp3.txt", "lib/Sub/d.mp3", "lib/old/e.wav", "lib/old/deep/f.mp3", "lib/empty/readme.txt"})
			Phone.put(f, new byte[] {1});
	}

	@Test
	public void foldersFirstThenTheWantedFilesEachSorted() {
		assertArrayEquals(new String[] {"empty/", "old/", "Sub/", "A.WAV", "a2.mp3", "b.mp3", "Zed.mp3"},
				new FileBrowser().listFiles("/c/lib/", true, AUDIO, false, true));
	}

	@Test
	public void filesOnlyWithTheirFullPaths() {
		assertArrayEquals(new String[] {"/c/lib/A.WAV", "/c/lib/a2.mp3", "/c/lib/b.mp3", "/c/lib/Zed.mp3"},
				new FileBrowser().listFiles("/c/lib/", false, AUDIO, true, true));
	}

	@Test
	public void searchGoesIntoEveryFolder() {
		// findFiles gives no order, so the result is sorted with plain String order before the
		// comparison.
		String[] found = new FileBrowser().findFiles("/c/lib/", AUDIO);
		Arrays.sort(found);
		assertArrayEquals(new String[] {"/c/lib/A.WAV", "/c/lib/Sub/d.mp3", "/c/lib/Zed.mp3", "/c/lib/a2.mp3",
				"/c/lib/b.mp3", "/c/lib/old/deep/f.mp3", "/c/lib/old/e.wav"}, found);
	}

	@Test
	public void rootsAndExistence() {
		assertTrue(Arrays.asList(new FileBrowser().listRoots()).contains("/c/"));
		assertEquals("true", new FileBrowser().checkExists("/c/lib/b.mp3"));
		assertEquals("false", new FileBrowser().checkExists("/c/lib/none.mp3"));
	}

}
