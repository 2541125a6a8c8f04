package app.ui;

import java.util.Vector;

public final class VectorHolder {

    public Vector pending = new Vector();
    public Vector active = new Vector();
    public Vector done = new Vector();

    static {
        short[] intervals = new short[] {
                30, 60, 120, 180, 240, 300, 360
            };
    }
}
