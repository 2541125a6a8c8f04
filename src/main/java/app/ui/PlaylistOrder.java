/*
 * Reorders a playlist's entries and returns the new position of the entry that was selected, so
 * the caller can keep it selected. Reverse and shuffle swap elements inside the existing Vector.
 * The sort modes build one text key per entry by looking up its index in the Journal, ask
 * IndexSorter for a permutation, and replace the Vector with a new one in that order. A null
 * playlist or one with fewer than two entries is left as it is.
 */
package app.ui;

import java.util.Random;
import java.util.Vector;

public final class PlaylistOrder {
	// Modes 0-2 sort by text from the journal, 3 by file name, 4 shuffles and 5 reverses.
	// Returns the new position of the selected entry.
	public final int reorder(Journal journal, Playlist playlist, byte mode, int selected) {
		if(playlist == null) return selected;
		if(playlist.indices.size() < 2) return selected;
		// A negative selection is treated as the first entry.
		if(selected < 0) selected = 0;
		int newSelected;
		if(mode == 5) {
			newSelected = reverseIndex(playlist.indices, selected);
		} else if (mode == 4) {
			newSelected = shuffleIndex(playlist.indices, selected);
		} else {
			IndexSorter sorter = new IndexSorter();
			int count = playlist.indices.size();
			String[] keys = new String[count];
			int k;
			if(mode == 3) {
				for(k = 0; k < count; ++k) {
					keys[k] = TextUtil.fileBaseName(journal.getPath(((Integer)playlist.indices.elementAt(k)).intValue()));
				}
			} else if(mode == 2) {
				for(k = 0; k < count; ++k) {
					keys[k] = journal.getTitle(((Integer)playlist.indices.elementAt(k)).intValue());
				}
			} else if(mode == 1) {
				for(k = 0; k < count; ++k) {
					keys[k] = journal.getAlbum(((Integer)playlist.indices.elementAt(k)).intValue());
				}
			} else if(mode == 0) {
				for(k = 0; k < count; ++k) {
					keys[k] = journal.getArtist(((Integer)playlist.indices.elementAt(k)).intValue());
				}
			}

			// order[pos] is the old position of the entry that moves to pos; with order {2, 0, 1}
			// and selected 0, the entry lands at 1.
			int[] order = sorter.sortIndices(keys);
			newSelected = selected;
			Vector sorted = new Vector();

			for(int pos = 0; pos < count; ++pos) {
				sorted.addElement(playlist.indices.elementAt(order[pos]));
				if(order[pos] == selected) {
					newSelected = pos;
				}
			}

			playlist.indices = null;
			playlist.indices = sorted;
		}

		if(newSelected < 0) newSelected = 0;

		return newSelected;
	}

	/**
	 * Swaps from both ends toward the middle; the selection mirrors, so with 5 entries position 1
	 * becomes 3.
	 */
	private static int reverseIndex(Vector items, int selected) {
		if(items == null) return selected;
		int size = items.size();
		int low = 0;

		for(int high = size - 1; low < high; --high) {
			Object swap = items.elementAt(low);
			items.setElementAt(items.elementAt(high), low);
			items.setElementAt(swap, high);
			++low;
		}

		selected = size - selected - 1;
		return selected;
	}

	private static int shuffleIndex(Vector items, int selected) {
		int size = items.size();
		int current = selected;
		Random random = new Random();

		for(int i = 0; i < size; ++i) {
			int other;
			// nextInt may be negative, so the remainder is negated into 0..size-1; -7 % 5 gives
			// -2, used as 2.
			if((other = random.nextInt() % size) < 0) {
				other *= -1;
			}

			Object swap = items.elementAt(i);

			items.setElementAt(items.elementAt(other), i);
			items.setElementAt(swap, other);
			// follow the selected entry as it moves
			if(i == current) {
				current = other;
			} else if(other == current) {
				current = i;
			}
		}

		return current;
	}
}
