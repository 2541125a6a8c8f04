/*
 * Wraps the AMMS global EqualizerControl so a canvas can show and edit its levels, keep named
 * presets and save them to storage. initialize fetches the control, records the device state for
 * later restore and loads presets; the canvas then calls setup, paint and keyPressed, and release
 * saves and detaches. The presets Vector is ordered: slot 0 is the live working state that edits
 * change and that is applied to the control, slots 1–5 are the built-in presets and later slots
 * are user presets. The static selectedPreset names the preset slot 0 was copied from, and any
 * level edit clears it.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class EqualizerController {
	public static String selectedPreset;
	public static int bandCount;
	public static int minLevel;
	public static int maxLevel;
	/**
	 * Sum of |minLevel| and maxLevel, used as the span of band levels, e.g. levels -1500..1500
	 * give 3000.
	 */
	private int range;
	/**
	 * adjustStep moves bass and treble on their 0..90 scale; coarseStep moves bands by a thirtieth
	 * of range, matching the 30 segments drawn per bar.
	 */
	public int adjustStep;
	public int coarseStep;
	public boolean enabled;

	private Vector presets;
	private EqualizerControl control;
	/**
	 * Device state read in initialize and reapplied when the equalizer is switched off.
	 */
	private EqualizerState savedPreset;

	private int selectedBand;	// 0=bass, 1=treble, 2 = first band, etc.
	private int barWidth;
	private int barHeight;
	/**
	 * Height of one of the 30 segments each bar is divided into; set by setup.
	 */
	private int segmentHeight;

	private short[] color;
	private int top;
	private int bottom;
	private TextLabel enabledLabel;
	private TextLabel presetLabel;

	public EqualizerController() {
		this.enabled = false;
		selectedPreset = null;
		bandCount = 0;
		minLevel = 0;
		maxLevel = 0;
		this.range = 0;
		this.adjustStep = 0;
		this.coarseStep = 0;

		this.presets = new Vector();
		this.savedPreset = null;
		this.selectedBand = 0;
	}

	/**
	 * Any exception from GlobalManager is swallowed and the method returns false with presets left
	 * empty. release and the key handling read the control or slot 0, so they expect this to have
	 * returned true.
	 */
	public final boolean initialize() {
		try {
			this.control = (EqualizerControl)GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		} catch (Exception e) { }

		if (this.control != null) {
			this.enabled = false;
			bandCount = this.control.getNumberOfBands();
			minLevel = this.control.getMinBandLevel();
			maxLevel = this.control.getMaxBandLevel();
			// Example: levels -1500..1500 give range 3000 and coarseStep 100, so 30 presses cross
			// the whole band range.
			this.range = Math.abs(minLevel) + maxLevel;
			this.adjustStep = 3;
			this.coarseStep = this.range / 30;

			this.savedPreset = new EqualizerState();
			this.savedPreset.readFrom(this.control);	// Save current state of EQ
			// loadPresets also applies the selected preset and the saved enabled flag, so the
			// control changes here.
			this.loadPresets();
		}

		return this.control != null;
	}

	/**
	 * Needs the control from initialize; presets are saved before the fields are nulled because
	 * savePresets reads them.
	 */
	public final void release() {
		this.control.setEnabled(false);
		this.savePresets();

		this.control = null;
		this.savedPreset = null;
		this.presets = null;
	}

	/**
	 * Disabling reapplies savedPreset before switching off, leaving the device as it was found;
	 * enabling switches on and then applies slot 0. updateLabels does nothing until setup has
	 * created the labels.
	 */
	private void setEnabled(boolean enable) {
		this.enabled = enable;

		if (this.control != null) {
			if (!this.enabled)
				this.savedPreset.apply(this.control);	// Restore the state saved at initialization

			this.control.setEnabled(this.enabled);

			if (this.enabled) {
				// Apply the current preset
				EqualizerState preset = (EqualizerState)this.presets.elementAt(0);
				preset.apply(this.control);
			}
		}
		this.updateLabels();
	}

	public final void toggleEnabled() {
		if (this.enabled)
			this.setEnabled(false);
		else
			this.setEnabled(true);
	}

	/**
	 * Deep copy, so slot 0 can be edited without altering the stored preset; bandLevels gets its
	 * own array and presetName is not carried over.
	 */
	private static EqualizerState copyPreset(EqualizerState preset) {
		if (preset == null)
			return null;

		EqualizerState newPreset = new EqualizerState();
		newPreset.bassLevel = preset.bassLevel;
		newPreset.trebleLevel = preset.trebleLevel;

		newPreset.bandLevels = new int[preset.bandLevels.length];
		System.arraycopy(preset.bandLevels, 0, newPreset.bandLevels, 0, newPreset.bandLevels.length);
		return newPreset;
	}

	/**
	 * Searches slots 1 onward by exact name, unlike the normalized match in findPreset. Returns
	 * null on success, or a text with the name and the exception on failure.
	 */
	public final String selectPreset(String name) {
		try {
			EqualizerState preset = null;
			if (name != null) {
				int max = this.presets.size();
				int i = 1;
				while (i < max) {
					preset = (EqualizerState)this.presets.elementAt(i);
					if (preset != null && preset.presetName != null && preset.presetName.equals(name))
						break;
					preset = null;
					i++;
				}
			}

			if (preset == null) {
				// No match: reapply the current state
				preset = (EqualizerState)this.presets.elementAt(0);
				preset.apply(this.control);
				selectedPreset = null;

			} else {
				preset.apply(this.control);
				selectedPreset = preset.presetName;	// apply name
			}

			// Save copy of current preset to state, thus track changes after 
			this.presets.setElementAt(copyPreset(preset), 0);
			this.updateLabels();
			return null;	// Success - preset selected

		} catch (Exception e) {
			return ("Name: " + name + "\n" + e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Element k holds the name of slot k+1, the same numbering getSelectedIndex returns; null when
	 * nothing exists beyond slot 0.
	 */
	public final String[] getPresetNames() {
		String[] presetNames = null;
		if (this.presets != null) {
			EqualizerState preset = null;
			int max = this.presets.size();
			if (max > 1) { // Skip index 0, the current state
				presetNames = new String[max - 1];

				int i = 1;
				while (i < max) {
					preset = (EqualizerState)this.presets.elementAt(i);
					if (preset != null)
						presetNames[i - 1] = preset.presetName;
					i++;
				}
			}
		}
		return presetNames;
	}

	/**
	 * Returns null on success, or a string-table message for an empty name or one findPreset
	 * already finds. The new preset's levels are read from the control, not from slot 0.
	 */
	public final String addPreset(String name) {
		String err = null;
		if (name == null || name.length() < 1) {
			err = StringTable.strings[204];
		} else if (this.findPreset(name) != -1) {
			err = StringTable.strings[205];
		} else {
			// Save current state as a new preset
			EqualizerState preset = new EqualizerState();
			preset.presetName = name;
			preset.readFrom(this.control);
			this.presets.addElement(preset);

			// Added preset is now also current
			selectedPreset = name;
			this.updateLabels();
		}
		return err;
	}

	/**
	 * findPreset gives -1 for unknown names and 1–5 for built-ins, so the one i < 6 test rejects
	 * both. A null name returns null and removes nothing.
	 */
	public final String removePreset(String name) {
		String err = null;
		if (name != null) {
			int i = this.findPreset(name);

			// Built-in or unknown presets can't be removed
			if (i < 6) {
				err = StringTable.strings[209];

			} else {
				try {
					this.presets.removeElementAt(i);
					if (name.equals(selectedPreset))
						selectedPreset = null;
				} catch (Exception e) {
					err = e.getClass().getName() + ":" + e.getMessage();
				}
			}
		}
		return err;
	}

	/**
	 * Same slot guard as removePreset; a newName that findPreset already finds is rejected with
	 * the same message. If the renamed preset is the selected one, slot 0 is refreshed with a
	 * copy.
	 */
	public final String renamePreset(String oldName, String newName) {
		String err = null;
		int index = this.findPreset(oldName);
		if (index <= 5)
			err = StringTable.strings[209];
		else {
			int indexExisting = this.findPreset(newName);
			if (indexExisting == -1) {
				// Do direct renaming of preset members!
				EqualizerState preset = (EqualizerState)this.presets.elementAt(index);
				preset.setPresetName(newName);
				// Stores the same object back; the rename already happened in place.
				this.presets.setElementAt(preset, index);

				// Update the selection if the renamed preset is the current one
				if (selectedPreset != null && selectedPreset.equals(oldName)) {
					selectedPreset = null;
					selectedPreset = newName;
					this.presets.setElementAt(copyPreset(preset), 0);
					this.updateLabels();
				}

			} else
				err = StringTable.strings[209];
		}

		return err;
	}

	/**
	 * Returns the position in the getPresetNames array (slot minus one), or -1 when nothing is
	 * selected or no name matches exactly.
	 */
	public final int getSelectedIndex() {
		int selectedIndex = -1;
		if (selectedPreset != null) {
			int max = this.presets.size();
			EqualizerState preset = null;
			for (int i = 1; i < max; i++) {
				preset = (EqualizerState)this.presets.elementAt(i);
				if (preset != null && preset.presetName.equals(selectedPreset))
					return i - 1;
			}
		}
		return selectedIndex;
	}

	/**
	 * Returns the presets slot, not the getPresetNames position, so the first built-in is 1 and
	 * slot 0 is never matched. Both names pass through the same TextUtil.toUpperRussian transform
	 * before comparing.
	 */
	public final int findPreset(String name) {
		int index = -1;
		int max = this.presets.size();
		EqualizerState preset = null;
		if (name != null) {
			String normName = TextUtil.toUpperRussian(name);
			for (int i = 1; i < max; i++) {
				preset = (EqualizerState)this.presets.elementAt(i);
				if (preset.presetName != null &&
						normName.equals(TextUtil.toUpperRussian(preset.presetName)))
					return i;
			}
		}
		return index;
	}

	private void updateLabels() {
		if (this.enabledLabel != null && this.presetLabel != null) {

			if (this.enabled)
				this.enabledLabel.setText(StringTable.strings[189]);
			else
				this.enabledLabel.setText(StringTable.strings[190]);

			if (selectedPreset != null)
				this.presetLabel.setText(StringTable.strings[191] + ": " + selectedPreset);
			else
				this.presetLabel.setText(StringTable.strings[191] + ": " + StringTable.strings[196]);
		}
	}

	/**
	 * Lays out the view between top and bottom; the colour is copied and defaults to white, and
	 * width uses the screen height when rotated.
	 */
	public final void setup(short[] color, int top, int bottom) {
		this.clearLabels();
		int width = AppController.screenWidth;
		if (AppController.rotated)
			width = AppController.screenHeight;

		this.color = new short[3];	// set own copy of color!
		if (color != null) {
			this.color[0] = color[0];
			this.color[1] = color[1];
			this.color[2] = color[2];

		} else {
			this.color[0] = 255;
			this.color[1] = 255;
			this.color[2] = 255;
		}

		this.top = top;
		this.bottom = bottom;
		// Each bar takes one barWidth with a gap of one barWidth around it: 5 bands on a 240 px
		// width give 240 / 15 = 16 px.
		this.barWidth = width / ((bandCount + 2) * 2 + 1);
		this.enabledLabel = new TextLabel();
		this.presetLabel = new TextLabel();
		this.enabledLabel.applyFont("0," + this.color[0] + "," + this.color[1] + "," + this.color[2]);
		this.presetLabel.applyFont("0," + this.color[0] + "," + this.color[1] + "," + this.color[2]);

		// Anchor both labels to the bottom, one above the other
		this.enabledLabel.applyStyle("B,L,3," + (this.bottom + this.enabledLabel.getHeight() + 5 + 5) + "," + (width - 6));
		this.presetLabel.applyStyle("B,L,3," + (this.bottom + 5) + "," + (width - 6));
		// Bars start at top + 10 and stop 10 px above the enabled label; the height is then cut so
		// height − 3 is a multiple of 30, e.g. 200 gives segment 6 and barHeight 183.
		this.barHeight = this.enabledLabel.y - this.top - 20;
		this.segmentHeight = (this.barHeight - 3) / 30;
		this.barHeight = this.segmentHeight * 30 + 3;
		this.updateLabels();
	}

	public final void clearLabels() {
		this.color = null;
		this.enabledLabel = null;
		this.presetLabel = null;
	}

	/**
	 * Draws slot 0: bar 0 bass, bar 1 treble, then one bar per band, with the selected one framed;
	 * bar x is left + index·2·barWidth + barWidth + index. Exceptions, e.g. before setup or with
	 * an empty preset list, are swallowed and the rest of the frame is skipped.
	 */
	public final void paint(Graphics gr, int left) {
		try {
			EqualizerState preset = (EqualizerState)this.presets.elementAt(0);
			int index;

			if (this.color != null)
				gr.setColor(this.color[0], this.color[1], this.color[2]);

			index = 0;	// at index 0, draw bass
			this.drawBar(gr, 0, preset.bassLevel,
				left + (index * (this.barWidth * 2)) + this.barWidth + index,
				this.top + 10, 0 == this.selectedBand);

			index = 1;	// at index 1, draw treble
			this.drawBar(gr, 1, preset.trebleLevel, 
				left + (index * (this.barWidth * 2)) + this.barWidth + index,
				this.top + 10, 1 == this.selectedBand);

			// remaining indexes draw the bands
			for (index = 2; index < (bandCount + 2); index++) {
				this.drawBar(gr, index, preset.bandLevels[index - 2], 
					left + (index * (this.barWidth * 2)) + this.barWidth + index,
					this.top + 10, index == this.selectedBand);
			}

			this.enabledLabel.x = 3 + left;
			this.presetLabel.x = 3 + left;
			this.enabledLabel.paint(gr);
			this.presetLabel.paint(gr);

		} catch (Exception e) { }
	}

	/**
	 * Bass and treble map 0..90, and bands minLevel..maxLevel, onto barHeight − 3 pixels, then
	 * whole segments are stacked up from the bottom. Example: barHeight 183, segment 6, bass 45
	 * gives 180·45/90 = 90, so 15 segments.
	 */
	private void drawBar(Graphics gr, int id, int level, int offsetX, int offsetY, boolean focus) {
		int levelY = 0;
		int fillStep = 0;

		if (focus)
			gr.drawRect(offsetX - 1, offsetY + 0, this.barWidth + 2, this.barHeight + 1);

		gr.drawRect(offsetX + 0, offsetY + 1, this.barWidth, this.barHeight - 1);

		// Bass and treble range over 0..90, bands over the control's levels
		if (id < 2)
			levelY = ((this.barHeight - 3) * level) / 90;
		else
			levelY = ((this.barHeight - 3) * (level - minLevel)) / this.range;

		fillStep = levelY / this.segmentHeight;
		levelY = offsetY + this.barHeight;
		for (int i = 0; i < fillStep; i++) {
			// Each segment is drawn one pixel shorter than its step, leaving a gap line between
			// segments.
			levelY -= this.segmentHeight;
			gr.fillRect(offsetX + 2, levelY, this.barWidth - 3, this.segmentHeight - 1);
		}
	}

	/**
	 * Left and right move the selection around a ring of bandCount + 2 bars, wrapping both ways;
	 * up and down raise or lower the selected bar. When rotated, left becomes down, right becomes
	 * up, up becomes left and down becomes right.
	 */
	public final void keyPressed(int code, int type) {
		// Translate left/right to up/down and reverse on landscape
		if (AppController.rotated) {
			// Translate XY (here, clockwise)
			if (code == Canvas.KEY_NUM4 || type == Canvas.LEFT)
				code = Canvas.KEY_NUM8;
			else if (code == Canvas.KEY_NUM6 || type == Canvas.RIGHT)
				code = Canvas.KEY_NUM2;
			else if (code == Canvas.KEY_NUM2 || type == Canvas.UP)
				code = Canvas.KEY_NUM4;
			else if (code == Canvas.KEY_NUM8 || type == Canvas.DOWN)
				code = Canvas.KEY_NUM6;

			// Only the translated key code is used from here
			type = 0;
		}

		if (code == Canvas.KEY_NUM4 || type == Canvas.LEFT) {
			if (this.selectedBand == 0)
				this.selectedBand = bandCount + 1;
			else
				this.selectedBand--;

		} else if (code == Canvas.KEY_NUM6 || type == Canvas.RIGHT) {
			if (this.selectedBand == bandCount + 1)
				this.selectedBand = 0;
			else
				this.selectedBand++;

		} else if (code == Canvas.KEY_NUM2 || type == Canvas.UP)
			this.raiseBand();

		else if (code == Canvas.KEY_NUM8 || type == Canvas.DOWN)
			this.lowerBand();
	}

	/**
	 * Edits slot 0 in place, clamps bass and treble at 90 and bands at maxLevel, then applies it
	 * to the control. Example: treble 89 + 3 = 92, clamped to 90.
	 */
	private void raiseBand() {
		EqualizerState preset = (EqualizerState)this.presets.elementAt(0);
		if (preset != null) {
			if (this.selectedBand == 0) { // Raise bass
				preset.bassLevel += this.adjustStep;
				if (preset.bassLevel > 90)
					preset.bassLevel = 90;

			} else if (this.selectedBand == 1) { // Raise treble
				preset.trebleLevel += this.adjustStep;
				if (preset.trebleLevel > 90)
					preset.trebleLevel = 90;

			} else { // Equalizer bands
				preset.bandLevels[this.selectedBand - 2] += this.coarseStep;
				if (preset.bandLevels[this.selectedBand - 2] > maxLevel)
					preset.bandLevels[this.selectedBand - 2] = maxLevel;
			}

			preset.apply(this.control);
			this.presets.setElementAt(preset, 0);
			selectedPreset = null;	// current state no longer matches a preset
			this.updateLabels();
		}
	}

	/**
	 * Mirror of raiseBand, with floors of 0 for bass and treble and minLevel for bands.
	 */
	private void lowerBand() {
		EqualizerState preset = (EqualizerState)this.presets.elementAt(0);
		if (preset != null) {
			if (this.selectedBand == 0) { // Lower bass
				preset.bassLevel -= this.adjustStep;
				if (preset.bassLevel < 0)
					preset.bassLevel = 0;

			} else if (this.selectedBand == 1) { // Lower treble
				preset.trebleLevel -= this.adjustStep;
				if (preset.trebleLevel < 0)
					preset.trebleLevel = 0;

			} else { // Equalizer bands
				preset.bandLevels[this.selectedBand - 2] -= this.coarseStep;
				if (preset.bandLevels[this.selectedBand - 2] < minLevel)
					preset.bandLevels[this.selectedBand - 2] = minLevel;
			}

			preset.apply(this.control);
			this.presets.setElementAt(preset, 0);
			selectedPreset = null;	// current state no longer matches a preset
			this.updateLabels();
		}
	}

	/**
	 * Built-in band levels scale with the device: 41 with maxLevel 1500 becomes 41·1500/100 = 615,
	 * and negative entries go below zero the same way. Row i is named by string 197 + i and fills
	 * slot i + 1.
	 */
	private void addDefaultPresets() {
		// Index 0-5 is standard.
		// Each row: bass, treble, then band levels in percent of maxLevel
		int[][] bandLevels = new int[][] {
			{45, 45, 0, 0, 0, 0, 0},
			{70, 70, 41, 16, 0, 16, 41},
			{65, 54, 25, 0, 41, 25, 8},
			{66, 66, 33, -16, 0, 16, 33},
			{58, 37, 16, 16, 8, 0, -25}
		};

		presets.addElement(new EqualizerState());	// Index 0: current state
		for (int i = 0; i < 5; i++) {
			EqualizerState preset = new EqualizerState();
			preset.setPresetName(StringTable.strings[197 + i]);

			preset.bassLevel = bandLevels[i][0];
			preset.trebleLevel = bandLevels[i][1];
			// Only the first five bands are filled, whatever bandCount is.
			for (int row = 0; row < 5; row++)
				preset.bandLevels[row] = (bandLevels[i][row + 2] * maxLevel) / 100;

			presets.addElement(preset);
		}
	}

	/**
	 * Defaults go in first, so a saved slot 0 can replace the empty current state and user presets
	 * land after slot 5. Record 6 holds the enabled flag and the selected name; record 7 holds the
	 * states.
	 */
	private void loadPresets() {
		this.addDefaultPresets();

		SaveData saveData = new SaveData();
		// Each stored entry holds bandCount ints, then bass and treble, then a name slot of
		// maxNameLength bytes and one length byte; 5 bands give 28 + maxNameLength + 1.
		int presetLength = 1 + (EqualizerState.maxNameLength) + ((bandCount + 2) * 4);
		byte[] presetData = new byte[presetLength];

		// Read the enabled flag and the selected preset name
		byte[] optionData = saveData.readRecord(6, "kd_player_2");
		selectedPreset = null;
		if (optionData != null) {
			this.enabled = SaveData.byteToBoolean(optionData[0]);

			if (optionData.length > 1) { // Extract string bytes and parse
				byte[] data = new byte[optionData.length - 1];
				System.arraycopy(optionData, 1, data, 0, data.length);
				selectedPreset = TextUtil.utf16ToString(data);
			}

		} else { // No saved options: first built-in preset, enabled
			selectedPreset = StringTable.strings[197];
			this.enabled = true;
		}

		// The first saved record is the current state, the rest are user presets
		byte[] storage = saveData.readRecord(7, "kd_player_2");
		// Layout: a 4-byte count, then that many fixed-size entries, with the first entry becoming
		// slot 0.
		if (storage != null && storage.length > 3) {
			// Read presets count
			byte buffer[] = new byte[4];
			int index = 0;

			System.arraycopy(storage, 0, buffer, 0, buffer.length);
			index += 4;

			int numPresets = SaveData.bytesToInt(buffer);
			EqualizerState preset = null;
			for (int i = 0; i < numPresets; i++) {
				preset = new EqualizerState();
				System.arraycopy(storage, index, presetData, 0, presetData.length);
				index += presetData.length;

				int offset = 0;
				for (int j = 0; j < bandCount; j++) {
					System.arraycopy(presetData, offset, buffer, 0, buffer.length);
					preset.bandLevels[j] = SaveData.bytesToInt(buffer);
					offset += buffer.length;
				}

				System.arraycopy(presetData, offset, buffer, 0, buffer.length);
				preset.bassLevel = SaveData.bytesToInt(buffer);
				offset += buffer.length;

				System.arraycopy(presetData, offset, buffer, 0, buffer.length);
				preset.trebleLevel = SaveData.bytesToInt(buffer);
				offset += buffer.length;

				// The entry's last byte is the name's byte length; the name bytes start right
				// after treble.
				byte[] nameData = new byte[presetData[presetData.length - 1]];
				System.arraycopy(presetData, offset, nameData, 0, nameData.length);
				preset.presetName = TextUtil.utf16ToString(nameData);
				if (i == 0)
					this.presets.setElementAt(preset, 0);
				else
					this.presets.addElement(preset);
			}
		}

		// Restore panel layout/settings to application
		this.selectPreset(selectedPreset);
		this.setEnabled(enabled);
	}

	/**
	 * Writes the same two records loadPresets reads, in the same layout.
	 */
	private void savePresets() {
		SaveData saveData = new SaveData();

		byte[] data = TextUtil.stringToUtf16(selectedPreset);
		int strLength = 0; // no selected preset
		if (data != null)
			strLength = data.length;

		// First byte is the enabled flag, then the selected preset name
		byte[] optionData = new byte[strLength + 1];
		optionData[0] = SaveData.booleanToByte(this.enabled);
		if (data != null)
			System.arraycopy(data, 0, optionData, 1, strLength);
		saveData.writeRecord(optionData, 6, "kd_player_2", (byte)7);

		// Each record: 4 bytes per band, 4 bytes bass, 4 bytes treble, name bytes, 1 byte name length
		if (this.presets != null) {
			// Slots 1–5 are built-in and not stored, so size − 5 counts slot 0 plus the user
			// slots; 8 slots save 3.
			int saveCounter = this.presets.size() - 5; // current state plus user presets
			int presetLength = 1 + (EqualizerState.maxNameLength) + ((bandCount + 2) * 4);
			int storageLength = 4 + (saveCounter * presetLength); // 4 byte for numPresets read!

			byte[] storage = new byte[storageLength];
			byte[] presetData = new byte[presetLength];

			int index = 0;
			int offset = 0;
			byte buffer[] = SaveData.intToBytes(saveCounter); // numPresets
			System.arraycopy(buffer, 0, storage, index, 4);
			index += 4;

			EqualizerState preset = null;
			// preset is reset to null each pass, so slots 1–5 write nothing and index only
			// advances for stored entries.
			for (int i = 0; i < saveCounter + 5; i++) {
				if (i == 0 || i > 5) // Index 0 is the current state, indexes above 5 are user defined.
					preset = (EqualizerState)this.presets.elementAt(i);

				if (preset != null) {
					offset = 0;
					for (int j = 0; j < bandCount; j++) {
						buffer = SaveData.intToBytes(preset.bandLevels[j]);
						System.arraycopy(buffer, 0, presetData, offset, 4);
						offset += 4;
					}

					buffer = SaveData.intToBytes(preset.bassLevel);
					System.arraycopy(buffer, 0, presetData, offset, 4);
					offset += 4;

					buffer = SaveData.intToBytes(preset.trebleLevel);
					System.arraycopy(buffer, 0, presetData, offset, 4);
					offset += 4;

					buffer = TextUtil.stringToUtf16(preset.presetName);
					int dwLength = 0;
					if (buffer != null)
						dwLength = buffer.length;
					// The length byte records the cut length, so loading reads only the stored
					// bytes.
					if (dwLength > EqualizerState.maxNameLength)
						dwLength = EqualizerState.maxNameLength; // keep the name within its slot

					if (buffer != null)
						System.arraycopy(buffer, 0, presetData, offset, dwLength);
					presetData[presetData.length - 1] = (byte)dwLength; // name length

					System.arraycopy(presetData, 0, storage, index, presetData.length);
					index += presetData.length;
				}
				preset = null;
			}

			saveData.writeRecord(storage, 7, "kd_player_2", (byte)7);
		}
	}

	/**
	 * Resets only the static state shared across instances.
	 */
	public static void cleanup() {
		selectedPreset = null;
		bandCount = 0;
		minLevel = 0;
		maxLevel = 0;
	}
}
