/*
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.audioeffect.EqualizerControl,
 * which MicroEmulator lacks. GlobalManager hands out the implementation.
 */
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

public interface EqualizerControl extends EffectControl {

	int getNumberOfBands();

	int getMinBandLevel();

	int getMaxBandLevel();

	int getBandLevel(int band);

	void setBandLevel(int level, int band);

	int getBass();

	int setBass(int level);

	int getTreble();

	int setTreble(int level);

}
