/*
 * Named playlist whose entries are Integer indices kept in a Vector.
 */
package app.ui;

import java.util.Vector;

public final class Playlist {
	public String name;

	public Vector indices = new Vector();
}
