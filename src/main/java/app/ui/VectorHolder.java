/*
 * Groups three Vectors, operators, fields and values, each created empty for every instance.
 */
package app.ui;

import java.util.Vector;

public final class VectorHolder {

    public Vector operators = new Vector();
    public Vector fields = new Vector();
    public Vector values = new Vector();

    static {
        short[] intervals = new short[] {
                30, 60, 120, 180, 240, 300, 360
            };
    }
}
