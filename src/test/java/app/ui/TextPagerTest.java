package app.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text screen's pager (TextPager): its lines, and its size when empty. Its text on screen: ListJobsTest. */
public class TextPagerTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	@Test
	public void linesEndAtCrLfOrALoneCr() {
		TextPager pager = new TextPager(200, 100);
		assertEquals(0, pager.getPreferredSize()[1]); // empty, as new and after clear
		pager.addEntry("Note", "one\r\ntwo\rthree");
		assertEquals(Arrays.asList("<Note", "one", "two", "three"), Phone.field(pager, "lines"));
	}

}
