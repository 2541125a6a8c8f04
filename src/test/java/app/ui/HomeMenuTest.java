package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HomeMenuTest {

	@Test
	public void startShowsTheHomeMenu() throws Exception {
		AppController app = Phone.start();
		assertEquals(StringTable.strings[8], app.playbackView.listMenu.getTitle(0));
		Phone.press(Phone.DOWN);
		assertEquals(1, app.playbackView.listMenu.getSelectedIndex());
	}

}
