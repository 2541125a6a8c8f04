package app.ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Smart-list rules as the rule form adds them (Journal.addRule: operator, field, text; group 0 starts a new group,
 * n adds to group n) and as RuleFilter applies them. Fields: 0 artist, 1 album, 2 title, 3 duration, 4 file type.
 */
public class RuleFilterTest {

	private static Journal library;

	@BeforeClass
	public static void songs() throws Exception {
		Phone.start();
		library = new Journal();
		library.addSongWithDetails("/c/m/a.mp3", false, "ABBA", "Waterloo", "Gold", 170);
		library.addSongWithDetails("/c/m/b.WAV", false, "Abba Tribute", "SOS", "Covers", 200);
		library.addSongWithDetails("/c/m/c.mp3", false, "Queen", "Bohemian", "Opera", 355);
		library.addSongWithDetails("/c/m/d.aac", false, "queen", "waterloo", "Live", 60);
	}

	/** A new smart list holding one group with this one condition. */
	private static int list(int operator, int field, String text) {
		library.addList("list " + library.smartListCount());
		int list = library.smartListCount() - 1;
		library.addRule(list, 0, (byte) operator, (byte) field, text);
		return list;
	}

	@Test
	public void textConditionsTestTheirOwnFieldIgnoringCase() {
		assertArrayEquals(new int[] {0, 1}, library.smartListTracks(list(0, 0, "abba"))); // artist contains
		assertArrayEquals(new int[] {0}, library.smartListTracks(list(1, 1, "gold"))); // album equals
		assertArrayEquals(new int[] {1, 2}, library.smartListTracks(list(2, 2, "WATERLOO"))); // title is not
	}

	@Test
	public void conditionsOfAGroupAllHoldAndGroupsAddTheirSongs() {
		int list = list(0, 0, "queen");
		library.addRule(list, 1, (byte) 1, (byte) 2, "Waterloo");
		assertArrayEquals(new int[] {3}, library.smartListTracks(list));
		library.addRule(list, 0, (byte) 1, (byte) 1, "Gold");
		assertArrayEquals(new int[] {3, 0}, library.smartListTracks(list));
		library.addRule(list, 0, (byte) 0, (byte) 2, "waterloo"); // a song of two groups comes once
		assertArrayEquals(new int[] {3, 0}, library.smartListTracks(list));
	}

	@Test
	public void durationIsComparedWithTheValue() {
		// operator 0: value < length, 1: value == length, 2: value > length
		assertArrayEquals(new int[] {1, 2}, library.smartListTracks(list(0, 3, "180")));
		assertArrayEquals(new int[] {3}, library.smartListTracks(list(1, 3, "60")));
		assertArrayEquals(new int[] {0, 3}, library.smartListTracks(list(2, 3, "180")));
	}

	@Test
	public void fileTypeLooksForTheExtensionInTheList() {
		assertArrayEquals(new int[] {0, 1, 2}, library.smartListTracks(list(0, 4, ".mp3;.wav")));
	}

	@Test
	public void theListIsSortedInItsOrder() {
		int list = list(2, 0, "nobody");
		library.setListType(list, (byte) 1);
		assertArrayEquals(new int[] {1, 0, 3, 2}, library.smartListTracks(list)); // Covers, Gold, Live, Opera
	}

}
