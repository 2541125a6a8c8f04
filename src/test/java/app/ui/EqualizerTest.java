package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;

import org.junit.Test;

/**
 * The equalizer presets of EqualizerController, on the phone's equalizer of five bands of -1200..1200. Built-in
 * band levels are given in percent of the highest level.
 */
public class EqualizerTest {

	private static final EqualizerControl EQ = (EqualizerControl) GlobalManager
			.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");

	private static void assertLevels(int bass, int treble, int... bands) {
		assertEquals(bass, EQ.getBass());
		assertEquals(treble, EQ.getTreble());
		int[] now = new int[bands.length];
		for (int i = 0; i < now.length; i++)
			now[i] = EQ.getBandLevel(i);
		assertArrayEquals(bands, now);
	}

	@Test
	public void builtInPresets() throws Exception {
		EqualizerController eq = Phone.start().equalizer;
		String[] s = StringTable.strings;
		assertArrayEquals(new String[] {s[197], s[198], s[199], s[200], s[201]}, Arrays.copyOf(eq.getPresetNames(), 5));
		assertNull(eq.selectPreset(s[198]));
		assertLevels(70, 70, 492, 192, 0, 192, 492); // 41, 16, 0, 16, 41 percent
		assertEquals(s[198], EqualizerController.selectedPreset);
		assertEquals(1, eq.getSelectedIndex());
		assertNull(eq.selectPreset(s[201]));
		assertLevels(58, 37, 192, 192, 96, 0, -300); // 16, 16, 8, 0, -25 percent
		assertEquals(s[209], eq.removePreset(s[199]));
		assertEquals(s[209], eq.renamePreset(s[200], "Mine"));
		assertEquals(s[205], eq.addPreset(s[199].toUpperCase())); // a name taken, in any case
	}

}
