/*
 * Holds one equalizer setting, namely bass, treble, per-band levels and a preset name, and copies
 * it between itself and an AMMS EqualizerControl. apply writes the stored values to a control and
 * readFrom loads the control's current values back. Both skip a null control. The band array is
 * sized from EqualizerController.bandCount when an instance is made and again in readFrom.
 */
package app.ui;

import javax.microedition.amms.control.audioeffect.EqualizerControl;

public final class EqualizerState {

    public int[] bandLevels;
    /**
     * Static, shared by all instances; cleanup restores it to 30.
     */
    public static byte maxNameLength = 30;
    public int bassLevel;
    public int trebleLevel;
    public String presetName;

    public EqualizerState() {
        // New settings start with bass and treble at 45 and every band at 0.
        this.bassLevel = 45;
        this.trebleLevel = 45;
        this.presetName = null;
        this.bandLevels = new int[EqualizerController.bandCount];
        for (int ctr = 0; ctr < EqualizerController.bandCount; ctr++) {
            this.bandLevels[ctr] = 0;
        }
    }

    // Pushes the stored levels to the control; bass and treble keep the values it accepted.
    public final void apply(EqualizerControl eqControl) {
        if (eqControl != null) {
            // The setters return the level the control actually applied, which replaces the stored
            // value.
            this.bassLevel = eqControl.setBass(this.bassLevel);
            this.trebleLevel = eqControl.setTreble(this.trebleLevel);
            for (int idx = 0; idx < this.bandLevels.length; idx++) {
                // AMMS takes the level first and the band index second.
                eqControl.setBandLevel(this.bandLevels[idx], idx);
            }
        }
    }

    public final void setPresetName(String name) {
        this.presetName = null;
        this.presetName = name;
    }

    public final void readFrom(EqualizerControl eqControl) {
        if (eqControl != null) {
            this.bandLevels = null;
            // The array is rebuilt at the current band count, so its length follows
            // EqualizerController.bandCount even if it changed since construction.
            this.bandLevels = new int[EqualizerController.bandCount];
            for (int idx = 0; idx < this.bandLevels.length; idx++) {
                this.bandLevels[idx] = eqControl.getBandLevel(idx);
            }
            this.bassLevel = eqControl.getBass();
            this.trebleLevel = eqControl.getTreble();
        }
    }

    /**
     * Resets the shared static field to its initial value.
     */
    public static void cleanup() {
        maxNameLength = 30;
    }
}
