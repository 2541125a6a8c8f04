/*
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.GlobalManager, which MicroEmulator lacks.
 * getControl hands out one global equalizer that keeps its settings in memory; no sound is changed.
 */
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

public class GlobalManager {

	private static EqualizerControl equalizer;

	public static synchronized Control getControl(String controlType) {
		if (!"javax.microedition.amms.control.audioeffect.EqualizerControl".equals(controlType))
			return null;
		if (equalizer == null)
			equalizer = new Equalizer();
		return equalizer;
	}

	/** An equalizer of five bands, -12..+12 dB in millibels, bass and treble 0..100. */
	static final class Equalizer implements EqualizerControl {

		private final int[] bandLevels = new int[5];
		private int bass = 50;
		private int treble = 50;
		private boolean enabled;

		public void setEnabled(boolean enable) {
			enabled = enable;
		}

		public int getNumberOfBands() {
			return bandLevels.length;
		}

		public int getMinBandLevel() {
			return -1200;
		}

		public int getMaxBandLevel() {
			return 1200;
		}

		public int getBandLevel(int band) {
			return bandLevels[band];
		}

		public void setBandLevel(int level, int band) {
			if (level < getMinBandLevel() || level > getMaxBandLevel())
				throw new IllegalArgumentException("level " + level);
			bandLevels[band] = level;
		}

		public int getBass() {
			return bass;
		}

		public int setBass(int level) {
			return bass = Math.max(0, Math.min(100, level));
		}

		public int getTreble() {
			return treble;
		}

		public int setTreble(int level) {
			return treble = Math.max(0, Math.min(100, level));
		}

	}

}
