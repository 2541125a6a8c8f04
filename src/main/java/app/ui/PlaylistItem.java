/*
 * Pairs a Playlist with a child Vector and a kind, -1 initially.
 */
package app.ui;

import java.util.Vector;

public final class PlaylistItem {
	public Playlist info = new Playlist();

	public Vector children = new Vector();

	public byte kind = -1;
}
