/*
 * Filters a journal's tracks into a playlist item's index list by rule branches, and builds the
 * text shown for those rules. Each child of the item is a branch holding parallel vectors of
 * operator, field and value codes, with one entry per rule. apply keeps a track when every rule of
 * at least one branch matches, then reorders the result when the item has a kind set. buildSummary
 * and describeRule turn the same vectors into labels taken from StringTable.
 */
package app.ui;

public
final
class
RuleFilter {

public String[] titles;
public String[] descriptions;

	public
	final
	void
	apply(Journal journal, PlaylistItem item) {
		// Old matches are cleared first, so each call rebuilds item.info.indices from scratch; a
		// null item or journal leaves everything untouched.
		if (!((item == null) | (journal == null))) {
			RuleFilter.clearMatches(item);
			int totalSubs = item.children.size();
			int totalItemsCount = journal.getCount();
			VectorHolder vectorHolder = null;
			int rulesCount = 0;
			// Rules inside one branch are ANDed and branches are ORed: a track that passes any
			// branch is added, and the contains check stops a track matched by two branches from
			// being listed twice.
			for (int i = 0; i < totalSubs; i++) {
				vectorHolder = (VectorHolder) item.children.elementAt(i);
				// A branch with no rules leaves match_rule true for every track, so that branch
				// matches the whole journal.
				rulesCount = vectorHolder.operators.size();
				for (int h = 0; h < totalItemsCount; h++) {
					String artist = journal.getArtist(h);
					String album = journal.getAlbum(h);
					String title = journal.getTitle(h);
					int duration = journal.getDuration(h);
					String path = journal.getPath(h);

					// Only artist and album get an empty default; a null title or path makes its
					// rule fail inside the matcher instead.
					if (artist == null) {
						artist = "";
					}
					if (album == null) {
						album = "";
					}
					boolean match_rule = true;

					for (int x = 0; x < rulesCount; x++) {
						byte op = ((Byte) vectorHolder.operators.elementAt(x)).byteValue();
						byte field = ((Byte) vectorHolder.fields.elementAt(x)).byteValue();
						String edittext = (String) vectorHolder.values.elementAt(x);

						// Field codes are 0 artist, 1 album, 2 title, 3 duration and 4 file
						// extension; an unknown code keeps the previous rule's result, or true for
						// the first rule.
						if (field == 0) {
							match_rule = RuleFilter.matchText(op, edittext, artist);
						} else if (field == 1) {
							match_rule = RuleFilter.matchText(op, edittext, album);
						} else if (field == 2) {
							match_rule = RuleFilter.matchText(op, edittext, title);
						} else if (field == 3) {
							match_rule = RuleFilter.matchNumber(op, edittext, duration);
						} else if (field == 4) {
							match_rule = RuleFilter.matchExtension(edittext, path);
						}
						if (!match_rule) {
							break;
						}
					}
					if (match_rule && !item.info.indices.contains(new Integer(h))) {
					Playlist info = item.info;
					info.indices.addElement(new Integer(h));
					}
				}
			}
			if (item.kind != -1) {
				PlaylistOrder playlist_order = new PlaylistOrder();
				playlist_order.reorder(journal, item.info, item.kind, 0);
			}
		}
	}

	private
	static
	void
	clearMatches(PlaylistItem item) {
		if (item != null) {
		Playlist info = item.info;
		info.indices.removeAllElements();
		}
	}

	private
	static
	boolean
	matchText(byte condition, String pattern, String target) {
		boolean match = false;

		if ((pattern == null) | (target == null)) {
			return match;
		}
		// Both sides go through the same TextUtil.toUpperRussian conversion, so case differences
		// that it folds do not affect the comparison.
		String script = TextUtil.toUpperRussian(target);
		pattern = TextUtil.toUpperRussian(pattern);

		// Operator 0 is substring containment, 1 exact equality and 2 inequality; any other
		// operator returns false. For example, target "ABBA GOLD" with pattern "GOLD" matches
		// under 0 but not under 1.
		if (condition == 0) {
			match = script.indexOf(pattern) != -1;
		} else if (condition == 1) {
			match = script.compareTo(pattern) == 0;
		} else if (condition == 2) {
				match = script.compareTo(pattern) != 0;
		}
		return match;
	}

	private
	static
	boolean
	matchNumber(byte op, String param, int duration) {
		boolean result = false;

		int value = 0;
		// A parameter that is null or not a decimal integer is treated as 0.
		try {
			value = Integer.parseInt(param);
		} catch (Exception _ex) {
		}
		// The rule value is on the left, so operator 0 keeps tracks with a greater duration and 2
		// a smaller one; value 180 with duration 200 gives true for 0 only.
		if (op == 0) {
			result = value < duration;
		} else if (op == 1) {
			result = value == duration;
		} else if (op == 2) {
			result = value > duration;
		}
		return result;
	}

	private
	static
	boolean
	matchExtension(String pattern, String path) {
		boolean match = false;

		// the last four characters of the path are looked up in the rule text
		if ((path != null) & (pattern != null) && path.length() > 3) {
			// Only the path is lowercased, so the rule text must hold the extension in lowercase:
			// path "a.MP3" yields ".mp3", which is found in ".mp3 .ogg" but not in "MP3". Paths of
			// three characters or fewer never match.
			String extension = path.substring(path.length() - 4, path.length()).toLowerCase();
			match = pattern.indexOf(extension) != -1;
		}
		return match;
	}

	public
	final
	void
	buildSummary(PlaylistItem item) {
		// Both arrays are cleared first, so a null item leaves them null rather than holding a
		// previous summary.
		titles = null;
		descriptions = null;

		if (item == null) {
			return;
		}
		int branchCount = item.children.size();
		titles = new String[branchCount + 1 + 1];
		descriptions = new String[branchCount + 1 + 1];
		titles[0] = StringTable.strings[94];

		// The arrays have length branchCount + 2, with branches at 1 to branchCount. Three
		// branches give length 5 and titles numbered 1 to 3. With no branches the length is 2, so
		// descriptions[0] gets the placeholder and the closing title lands at index 1; otherwise
		// descriptions[0] stays null.
		if (titles.length > 2) {
			for (int i = 1; i < titles.length - 1; i++) {
				titles[i] = new StringBuffer().append(StringTable.strings[96]).append(" ").append(i ).append(":").toString();
			}
			titles[titles.length - 1] = StringTable.strings[95];
		} else {
			descriptions[0] = StringTable.strings[99];
			titles[1] = StringTable.strings[95];
		}
		String prefix = null;
		VectorHolder vectorHolder = null;
		int rulesCount = 0;
		for (int branch = 0; branch < branchCount; branch++) {
			vectorHolder = (VectorHolder) item.children.elementAt(branch);
			rulesCount = vectorHolder.operators.size();
			if (rulesCount > 0) {
				descriptions[branch + 1] = new String();

				for (int rule = 0; rule < rulesCount; rule++) {
					byte opcode = ((Byte) vectorHolder.operators.elementAt(rule)).byteValue();
					byte field = ((Byte) vectorHolder.fields.elementAt(rule)).byteValue();
					String script = (String) vectorHolder.values.elementAt(rule);

					if (script == null) {
						script = "";
					}
					// Each line reads as the rule's 1-based number, a field label, then an
					// operator label; the extension field ends with a colon and gets no operator
					// label.
					if (field == 0) {
						prefix = new StringBuffer().append(rule + 1).append(". ").append(StringTable.strings[52]).append(" ").toString();
					} else if (field == 1) {
						prefix = new StringBuffer().append(rule + 1).append(". ").append(StringTable.strings[54]).append(" ").toString();
					} else if (field == 2) {
						prefix = new StringBuffer().append(rule + 1).append(". ").append(StringTable.strings[53]).append(" ").toString();
					} else if (field == 3) {
						prefix = new StringBuffer().append(rule + 1).append(". ").append(StringTable.strings[116]).append(" ").toString();
					} else if (field == 4) {
						prefix = new StringBuffer().append(rule + 1).append(". ").append(StringTable.strings[117]).append(":").toString();
					}
					if (field == 3) {
						if (opcode == 0) {
							prefix = new StringBuffer().append(prefix).append(StringTable.strings[105]).toString();
						} else if (opcode == 1) {
							prefix = new StringBuffer().append(prefix).append(StringTable.strings[102]).toString();
						} else if (opcode == 2) {
							prefix = new StringBuffer().append(prefix).append(StringTable.strings[106]).toString();
						}
					} else if (field != 4) {
						if (opcode == 0) {
							prefix = new StringBuffer().append(prefix).append(StringTable.strings[101]).toString();
						} else if (opcode == 1) {
							prefix = new StringBuffer().append(prefix).append(StringTable.strings[102]).toString();
						} else if (opcode == 2) {
							prefix = new StringBuffer().append(prefix).append(StringTable.strings[103]).toString();
						}
					}
					String line = "";

					// An empty artist or album value is shown as StringTable entry 16; for other
					// fields the quotes stay empty.
					if (script.length() > 0) {
						line = new StringBuffer().append(prefix).append(" \"").append(script).append('"').append('\n').toString();
					} else if ((field == 0) | (field == 1)) {
						line = new StringBuffer().append(prefix).append(" \"").append(StringTable.strings[16]).append('"').append('\n').toString();
					} else {
						line = new StringBuffer().append(prefix).append(" \"").append(script).append('"').append('\n').toString();
					}
					descriptions[branch + 1] = new StringBuffer().append(descriptions[branch + 1]).append(line).toString();
					prefix = null;
				}
			} else {
				descriptions[branch + 1] = StringTable.strings[99];
			}
		}
		if (item.kind != -1) {
			// The kind is an offset into StringTable starting at 68, so kind 2 reads entry 70.
			descriptions[descriptions.length - 1] = StringTable.strings[item.kind + 68];
		} else {
			descriptions[descriptions.length - 1] = StringTable.strings[99];
		}
	}

	public
	static
	String[] describeRule(PlaylistItem item, int branch_index) {
		// Builds the same field and operator labels as buildSummary, one string per rule of one
		// branch, without the rule number or a trailing newline. branch_index must be a valid
		// child index, or elementAt throws.
		if (item == null) {
			return null;
		}
		VectorHolder vectorHolder = (VectorHolder) item.children.elementAt(branch_index);
		String[] results = new String[vectorHolder.operators.size()];
		String prefix = null;

		for (int rule = 0; rule < results.length; rule++) {
			byte op = ((Byte) vectorHolder.operators.elementAt(rule)).byteValue();
			byte field = ((Byte) vectorHolder.fields.elementAt(rule)).byteValue();
			String text = (String) vectorHolder.values.elementAt(rule);

			if (field == 0) {
				prefix = new StringBuffer().append(StringTable.strings[52]).append(" ").toString();
			} else if (field == 1) {
				prefix = new StringBuffer().append(StringTable.strings[54]).append(" ").toString();
			} else if (field == 2) {
				prefix = new StringBuffer().append(StringTable.strings[53]).append(" ").toString();
			} else if (field == 3) {
				prefix = new StringBuffer().append(StringTable.strings[116]).append(" ").toString();
			} else if (field == 4) {
				prefix = new StringBuffer().append(StringTable.strings[117]).append(":").toString();
			}
			if (field == 3) {
				if (op == 0) {
					prefix = new StringBuffer().append(prefix).append(StringTable.strings[105]).toString();
				} else if (op == 1) {
					prefix = new StringBuffer().append(prefix).append(StringTable.strings[102]).toString();
				} else if (op == 2) {
					prefix = new StringBuffer().append(prefix).append(StringTable.strings[106]).toString();
				}
			} else if (field != 4) {
				if (op == 0) {
					prefix = new StringBuffer().append(prefix).append(StringTable.strings[101]).toString();
				} else if (op == 1) {
					prefix = new StringBuffer().append(prefix).append(StringTable.strings[102]).toString();
				} else if (op == 2) {
					prefix = new StringBuffer().append(prefix).append(StringTable.strings[103]).toString();
				}
			}
			String line = "";

			if (text.length() > 0) {
				line = new StringBuffer().append(prefix).append(" \"").append(text).append('"').toString();
			} else if ((field == 0) | (field == 1)) {
				line = new StringBuffer().append(prefix).append(" \"").append(StringTable.strings[16]).append('"').toString();
			} else {
				line = new StringBuffer().append(prefix).append(" \"").append(text).append('"').toString();
			}
			results[rule] = line;
			prefix = null;
		}
		return results;
	}
}
