package app.ui;

import javax.microedition.amms.control.audioeffect.EqualizerControl;

public final class EqualizerState {

    public int[] bandLevels;
    public static byte maxNameLength = 30;
    public int bass;
    public int treble;
    public String name;

    public EqualizerState() {
        this.bass = 45;
        this.treble = 45;
        this.name = null;
        this.bandLevels = new int[EqualizerController.bandCount];
        for (int ctr = 0; ctr < EqualizerController.bandCount; ctr++) {
            this.bandLevels[ctr] = 0;
        }
    }

    // Pushes the stored levels to the control; bass and treble keep the values it accepted.
    public final void apply(EqualizerControl eqControl) {
        if (eqControl != null) {
            this.bass = eqControl.setBass(this.bass);
            this.treble = eqControl.setTreble(this.treble);
            for (int idx = 0; idx < this.bandLevels.length; idx++) {
                eqControl.setBandLevel(this.bandLevels[idx], idx);
            }
        }
    }

    public final void setName(String name) {
        this.name = null;
        this.name = name;
    }

    public final void readFrom(EqualizerControl eqControl) {
        if (eqControl != null) {
            this.bandLevels = null;
            this.bandLevels = new int[EqualizerController.bandCount];
            for (int idx = 0; idx < this.bandLevels.length; idx++) {
                this.bandLevels[idx] = eqControl.getBandLevel(idx);
            }
            this.bass = eqControl.getBass();
            this.treble = eqControl.getTreble();
        }
    }
}
