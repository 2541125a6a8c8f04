package app.ui;

import java.util.Vector;

public final class VectorHolder {

    public Vector entries = new Vector();
    public Vector labels = new Vector();
    public Vector values = new Vector();

    static {
        short[] intervals = new short[] {
                30, 60, 120, 180, 240, 300, 360
            };
    }
}
