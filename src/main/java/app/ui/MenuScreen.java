/*
 * Draws the player's main screen and turns raw key events into player, list and menu actions for
 * the shared AppController. draw pulls fresh text and progress from game.playback on every
 * frame, then draws the background, sprites, labels, buttons and, while the command menu is open,
 * the game.commandMenu list on top. Key handling is split across three calls: handleKey starts a
 * press, repeatKey may run several times and counts up pressCount, and releaseKey acts on that
 * count and resets it. menuOpen and keysLocked are shared by all three handlers and by draw, and
 * decide which branch each key takes.
 */
package app.ui;

import app.CommandInterceptor;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Is its own CommandListener, so the menu commands it adds to game.playbackView come back through
 * commandAction, as do the keys that call commandAction with a null screen.
 */
public final class MenuScreen implements CommandListener {

	/**
	 * pressTime and lastKey remember the first press of a key so that handleKey can spot a quick
	 * second press of the same key; repeatKey clears both.
	 */
	private long pressTime = 0;
	private boolean doublePress = false;
	private int lastKey = 0;

	/**
	 * Builds every label, button and command up front, so draw and the key handlers never meet a
	 * null widget; only the sprites, the images and the colours can be left null.
	 */
	public MenuScreen(AppController owner) {
		this.menuOpen = false;
		this.noItems = true;
		this.pressCount = 0;
		this.topIndicator = new ProgressBar();
		this.bottomIndicator = new ProgressBar();
		
		// All commands have priority 0, so the menu order is set only by the order
		// in which showCommands adds the commands.
		this.minimizeCommand = new Command(StringTable.strings[17], Command.OK, 0);
		this.infoCommand = new Command(StringTable.strings[24], Command.OK, 0);
		this.playlistCommand = new Command(StringTable.strings[33], Command.OK, 0);
		this.libraryCommand = new Command(StringTable.strings[36], Command.OK, 0);
		this.equalizerCommand = new Command(StringTable.strings[35], Command.OK, 0);
		this.visualizerCommand = new Command(StringTable.strings[60], Command.OK, 0);
		this.addToCommand = new Command(StringTable.strings[34], Command.OK, 0);
		this.helpCommand = new Command(StringTable.strings[20], Command.OK, 0);
		this.aboutCommand = new Command(StringTable.strings[19], Command.OK, 0);
		this.closeCommand = new Command(StringTable.strings[18], Command.OK, 0);
		
		this.leftButton = new ImageToggle();
		this.rightButton = new ImageToggle();
		this.okButton = new ImageToggle();
		this.coverArt = new CoverArt();
		this.centerKeyLabel = new TextLabel();
		this.headerLabel = new TextLabel();
		this.hintLabel = new TextLabel();
		this.timeLabel = new TextLabel();
		this.durationLabel = new TextLabel();
		this.itemLabel1 = new TextLabel();
		this.itemLabel2 = new TextLabel();
		this.itemLabel3 = new TextLabel();
		this.itemLabel4 = new TextLabel();
		this.infoLabel = new TextLabel();
		this.bitrateLabel = new TextLabel();
		this.sampleRateLabel = new TextLabel();
		// These header, title and hint texts are the resting texts that hideCommands and
		// updatePlayLabel put back after the menu has changed them.
		this.headerLabel.setText(StringTable.strings[2]);
		this.centerKeyLabel.setText(StringTable.strings[3]);
		this.hintLabel.setText(StringTable.strings[5]);
		this.timeLabel.setText("00:00");
		this.durationLabel.setText("00:00");
		this.keysLocked = false;
		this.pauseButton = new ImageToggle();
		// The pause button is drawn only while the keys are locked, and draw copies keysLocked into useAlternate
		// on every frame.
		this.pauseButton.useAlternate = this.keysLocked;

		this.game = owner;
	}

	/**
	 * Copies the AppController.scrollingText flag into all four item lines; the # key calls it after
	 * a quick double press flips that flag.
	 */
	public final void updateItemLabels() {
		this.itemLabel1.setScrolling(AppController.scrollingText);
		this.itemLabel2.setScrolling(AppController.scrollingText);
		this.itemLabel3.setScrolling(AppController.scrollingText);
		this.itemLabel4.setScrolling(AppController.scrollingText);
	}

	public AppController game;
	public Image background;
	public Image overlayImage;
	public int overlayX;
	public int overlayY;
	public Image badgeImage;
	public int badgeX;
	public int badgeY;
	public Sprite dialSprite;
	public Sprite tickSprite;
	public ImageToggle leftButton;
	public ImageToggle rightButton;
	public ImageToggle okButton;
	public CoverArt coverArt;
	public TextLabel headerLabel;
	public TextLabel centerKeyLabel;
	public TextLabel hintLabel;
	public TextLabel timeLabel;
	public TextLabel durationLabel;
	public TextLabel itemLabel1;
	public TextLabel itemLabel2;
	public TextLabel itemLabel3;
	public TextLabel itemLabel4;
	public TextLabel infoLabel;
	public TextLabel bitrateLabel;
	public TextLabel sampleRateLabel;
	/**
	 * True when the first three item texts are all null, so draw draws only itemLabel4;
	 * refresh sets it.
	 */
	private boolean noItems;
	public ProgressBar topIndicator;
	public ProgressBar bottomIndicator;
	/**
	 * Counts repeatKey calls since the last press, capped at 10 so the byte cannot wrap;
	 * handleKey and releaseKey reset it to 0.
	 */
	private byte pressCount;
	public ImageToggle pauseButton;
	/**
	 * Height kept clear at the bottom of the screen when draw places the settings menu.
	 */
	public short barOffset;
	/**
	 * While true, arrow keys scroll game.commandMenu and fire runs the selected command instead of
	 * acting on the player.
	 */
	private boolean menuOpen;
	private boolean keysLocked;
	private short[] fillColor;
	private short[] borderColor;
	private Command minimizeCommand;
	private Command infoCommand;
	private Command playlistCommand;
	private Command libraryCommand;
	private Command equalizerCommand;
	private Command visualizerCommand;
	private Command addToCommand;
	private Command helpCommand;
	private Command aboutCommand;
	private Command closeCommand;

	/**
	 * Always copies into a fresh three-element array, so later changes to the caller's array do
	 * not reach the screen; an array shorter than three entries gives the -1 marker.
	 */
	public final void setBorderColor(short[] colour) {
		if (colour == null) {
			this.borderColor = null;
			return;
		}
		this.borderColor = new short[3];
		if (colour.length > 2) {
			this.borderColor[0] = colour[0];
			this.borderColor[1] = colour[1];
			this.borderColor[2] = colour[2];
			return;
		}
		// -1 marks the border as disabled
		this.borderColor[0] = -1;
	}

	/**
	 * An array shorter than three entries leaves the new array at its zero values, so the fill is
	 * drawn black (0, 0, 0); null turns the fill off.
	 */
	public final void setBackgroundColor(short[] colour) {
		if (colour == null) {
			this.fillColor = null;
			return;
		}
		this.fillColor = new short[3];
		if (colour.length > 2) {
			this.fillColor[0] = colour[0];
			this.fillColor[1] = colour[1];
			this.fillColor[2] = colour[2];
		}
	}

	/**
	 * Each frame first refreshes every text and progress bar from game.playback, then draws
	 * from back to front, so later items cover earlier ones. Any exception ends the frame
	 * silently, which leaves the rest of that frame undrawn.
	 */
	public final void draw(Graphics canvas) {
		if (canvas == null) {
			return;
		}
		try {
			// When AppController.rotated is set, width and height are swapped here, and in the
			// fill, the border and the menu position below.
			if (AppController.rotated) {
				canvas.setClip(0, 0, AppController.screenHeight,
						AppController.screenWidth);
			} else {
				canvas.setClip(0, 0, AppController.screenWidth,
						AppController.screenHeight);
			}
			updateTimer();
			updateDuration();
			// While the menu is open, the title holds the menu text that showCommands set, so the
			// play state must not overwrite it.
			if (!this.menuOpen) {
				updatePlayLabel();
			}
			updateTrackCounter();
			updateAudioInfo();
			updateVolume();
			// A background image replaces the colour fill, and the overlay and badge are drawn
			// only in the fill branch, so they do not appear at all when a background image is
			// set.
			if (this.background != null) {
				canvas.drawImage(this.background, 0, 0, 0);
			} else if (this.fillColor != null) {
				canvas.setColor(this.fillColor[0], this.fillColor[1],
						this.fillColor[2]);
				if (AppController.rotated) {
					canvas.fillRect(0, 0, AppController.screenHeight,
							AppController.screenWidth);
				} else {
					canvas.fillRect(0, 0, AppController.screenWidth,
							AppController.screenHeight);
				}
				if (this.overlayImage != null) {
					canvas.drawImage(this.overlayImage, this.overlayX,
							this.overlayY, 0);
				}
				if (this.badgeImage != null) {
					canvas.drawImage(this.badgeImage, this.badgeX, this.badgeY,
							0);
				}
			}
			// Each sprite has its own try block, so a failure in one sprite does not stop the
			// labels from being drawn.
			if (this.dialSprite != null) {
				try {
					this.dialSprite.paint(canvas);
				} catch (Exception e) {
				}
			}
			if (this.tickSprite != null) {
				try {
					this.tickSprite.paint(canvas);
				} catch (Exception e) {
				}
			}
			this.headerLabel.paint(canvas);
			this.centerKeyLabel.paint(canvas);
			this.hintLabel.paint(canvas);
			this.bottomIndicator.paint(canvas);
			this.topIndicator.paint(canvas);
			this.timeLabel.paint(canvas);
			this.durationLabel.paint(canvas);
			this.infoLabel.paint(canvas);
			this.bitrateLabel.paint(canvas);
			this.sampleRateLabel.paint(canvas);
			this.leftButton.draw(canvas);
			this.rightButton.draw(canvas);
			this.okButton.draw(canvas);
			// Either the three item lines or the single fallback line is drawn, never both.
			if (this.noItems) {
				this.itemLabel4.paint(canvas);
			} else {
				this.itemLabel1.paint(canvas);
				this.itemLabel2.paint(canvas);
				this.itemLabel3.paint(canvas);
			}
			this.coverArt.paintCover(canvas);
			this.pauseButton.useAlternate = this.keysLocked;
			if (this.keysLocked) {
				this.pauseButton.draw(canvas);
			}
			// The border is drawn one pixel inside the size, so on a 240 by 320 screen it runs
			// from (0,0) to (239,319) and keeps its right and bottom edges on screen.
			if ((this.borderColor != null) && (this.borderColor.length > 2)
					&& (this.borderColor[0] != -1)) {
				canvas.setColor(this.borderColor[0], this.borderColor[1],
						this.borderColor[2]);
				if (AppController.rotated) {
					canvas.drawRect(0, 0, AppController.screenHeight - 1,
							AppController.screenWidth - 1);
				} else {
					canvas.drawRect(0, 0, AppController.screenWidth - 1,
							AppController.screenHeight - 1);
				}
			}
			// The menu is drawn last so it lies over everything else, with its top at height -
			// barOffset - game.commandMenu.height + 1, for example 320 - 20 - 30 + 1 = 271.
			if (this.menuOpen) {
				if (AppController.rotated) {
					this.game.commandMenu.paint(canvas, 0,
							(AppController.screenWidth - this.barOffset)
									- this.game.commandMenu.height + 1);
					return;
				}
				this.game.commandMenu
						.paint(
								canvas,
								0,
								(AppController.screenHeight - this.barOffset)
										- this.game.commandMenu.height + 1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears pressCount first, so the counting in repeatKey starts over for each new press.
	 * Soft keys and fire only set a pressed look here, and the action itself waits for releaseKey.
	 */
	public final void handleKey(int code, int action) {
		this.pressCount = 0;
		this.doublePress = false;

		// a second press of the same key within 500 ms sets doublePress
		if (this.lastKey != code) {
			this.pressTime = 0L;
			this.lastKey = 0;
		}
		if (this.pressTime == 0L) {
			this.pressTime = System.currentTimeMillis();
			this.lastKey = code;
		} else if (System.currentTimeMillis() - this.pressTime <= 500L) {
			this.doublePress = true;
			this.pressTime = 0L;
			this.lastKey = 0;
		} else {
			this.pressTime = System.currentTimeMillis();
		}
		// The double-press check above runs even while the keys are locked; every key action below is blocked.
		if (this.keysLocked) {
			return;
		}
		if (code == TextUtil.rightSoftKey) {
			this.headerLabel.shadow = true;
			return;
		}
		if (code == TextUtil.leftSoftKey) {
			this.hintLabel.shadow = true;
			return;
		}
		if (code == TextUtil.selectKey) {
			playNext();
			return;
		}
		if (code == Canvas.KEY_NUM0) {
			commandAction(this.libraryCommand, null);
			return;
		}
		if (code == Canvas.KEY_NUM1) {
			openPlaylist();
			return;
		}
		if (code == Canvas.KEY_NUM3) {
			showVisualizer();
			return;
		}
		if (code == Canvas.KEY_NUM7) {
			try {
				this.dialSprite.nextFrame();
			} catch (Exception e) {
			}
			return;
		}
		if (code == Canvas.KEY_NUM9) {
			try {
				this.tickSprite.nextFrame();
			} catch (Exception e) {
			}
			return;
		}
		if (code == Canvas.KEY_STAR) {
			commandAction(this.minimizeCommand, null);
			return;
		}
		// A quick double press of # flips the scrolling text; a single press does nothing here, and
		// the key lock is handled in repeatKey.
		if (code == Canvas.KEY_POUND) {
			if (this.doublePress) {
				AppController.scrollingText = !AppController.scrollingText;
				updateItemLabels();
			}
			return;
		}
		// The key code and the game action are each checked, so both the number key and the mapped
		// action key reach the same branch.
		if ((code == Canvas.KEY_NUM5) | (action == Canvas.FIRE)) {
			this.centerKeyLabel.shadow = true;
			if (!this.menuOpen) {
				this.okButton.useAlternate = true;
			}
			return;
		}
		// With AppController.rotated set, the roles of the axes are swapped: left and right change
		// the volume and up and down press the buttons; without it, the reverse holds.
		if ((code == Canvas.KEY_NUM2) | (action == Canvas.UP)) {
			if (!this.menuOpen) {
				if (!AppController.rotated) {
					volumeUp();
					return;
				}
				this.leftButton.useAlternate = true;
				return;
			}
			if (!AppController.rotated) {
				this.game.commandMenu.scrollUp();
				return;
			}
		} else if ((code == Canvas.KEY_NUM8) | (action == Canvas.DOWN)) {
			if (!this.menuOpen) {
				if (!AppController.rotated) {
					volumeDown();
					return;
				}
				this.rightButton.useAlternate = true;
				return;
			}
			if (!AppController.rotated) {
				this.game.commandMenu.scrollDown();
				return;
			}
		} else if ((code == Canvas.KEY_NUM6) | (action == Canvas.RIGHT)) {
			if (!this.menuOpen) {
				if (AppController.rotated) {
					volumeUp();
					return;
				}
				this.rightButton.useAlternate = true;
				return;
			}
			if (AppController.rotated) {
				this.game.commandMenu.scrollUp();
				return;
			}
		} else if ((code == Canvas.KEY_NUM4) | (action == Canvas.LEFT)) {
			if (!this.menuOpen) {
				if (AppController.rotated) {
					volumeDown();
					return;
				}
				this.leftButton.useAlternate = true;
				return;
			}
			if (AppController.rotated) {
				this.game.commandMenu.scrollDown();
				return;
			}
		} else if (code == TextUtil.clearKey) {
			if (this.menuOpen) {
				hideCommands();
				return;
			}
			commandAction(this.libraryCommand, null);
			return;
		}
	}

	/**
	 * Counts repeated calls for the held key. With AppController.rotated set, up/down, and without
	 * it, left/right, seek once on the third call and call beginSeek on every later call. Volume
	 * keys change the volume on every call from the second on, so one call alone does nothing.
	 */
	public final void repeatKey(int code, int action) {
		this.pressTime = 0;
		this.lastKey = 0;
		// Capped at 10, so the comparisons with 3 stay valid however long the key is held.
		if (this.pressCount < 10) {
			this.pressCount++;
		}
		if (code == TextUtil.upAltKey) {
			if (this.pressCount == 3) {
				// upAltKey and downAltKey act on the third call even while the keys are locked, because the
				// lock check comes after them.
				playPrevious();
			}
		} else if ((code == TextUtil.downAltKey) && (this.pressCount == 3)) {
			playNext();
		}
		// While the keys are locked, only # gets past this line, and its third call unlocks them.
		if (this.keysLocked & (code != Canvas.KEY_POUND)) {
			return;
		}
		if (this.keysLocked & code == Canvas.KEY_POUND) {
			if (this.pressCount == 3)
				this.keysLocked = false;
		} else if ((!this.keysLocked) & (code == Canvas.KEY_POUND)) {
			// The third # call locks the keys and closes an open menu, so the locked screen never shows
			// the menu.
			if (this.pressCount == 3) {
				this.keysLocked = true;
				if (this.menuOpen)
					hideCommands();
			}
		}
		if ((code == Canvas.KEY_NUM2) | (action == Canvas.UP)) {
			if (!this.menuOpen) {
				if (!AppController.rotated) {
					if (this.pressCount > 1) {
						volumeUp();
						return;
					}
				} else {
					this.leftButton.useAlternate = true;
					if (this.pressCount == 3) {
						this.game.playback.seek(false);
					}
					if (this.pressCount > 3) {
						this.game.playback.beginSeek();
						return;
					}
				}
			} else if (!AppController.rotated) {
				this.game.commandMenu.scrollUp();
				return;
			}
		} else if ((code == Canvas.KEY_NUM8) | (action == Canvas.DOWN)) {
			if (!this.menuOpen) {
				if (!AppController.rotated) {
					if (this.pressCount > 1) {
						volumeDown();
						return;
					}
				} else {
					this.rightButton.useAlternate = true;
					if (this.pressCount == 3) {
						this.game.playback.seek(true);
					}
					if (this.pressCount > 3) {
						this.game.playback.beginSeek();
						return;
					}
				}
			} else if (!AppController.rotated) {
				this.game.commandMenu.scrollDown();
				return;
			}
		} else if ((code == Canvas.KEY_NUM6) | (action == Canvas.RIGHT)) {
			if (!this.menuOpen) {
				if (AppController.rotated) {
					if (this.pressCount > 1) {
						volumeUp();
						return;
					}
				} else {
					this.rightButton.useAlternate = true;
					if (this.pressCount == 3) {
						this.game.playback.seek(true);
					}
					if (this.pressCount > 3) {
						this.game.playback.beginSeek();
						return;
					}
				}
			} else if (AppController.rotated) {
				this.game.commandMenu.scrollUp();
				return;
			}
		} else if ((code == Canvas.KEY_NUM4) | (action == Canvas.LEFT)) {
			if (!this.menuOpen) {
				if (AppController.rotated) {
					if (this.pressCount > 1) {
						volumeDown();
						return;
					}
				} else {
					this.leftButton.useAlternate = true;
					if (this.pressCount == 3) {
						this.game.playback.seek(false);
					}
					if (this.pressCount > 3) {
						this.game.playback.beginSeek();
						return;
					}
				}
			} else if (AppController.rotated) {
				this.game.commandMenu.scrollDown();
				return;
			}
		}
	}

	/**
	 * Ends a key press: soft keys and fire act here, and the arrow keys that act as buttons pick a
	 * short-press or a held-press action. pressCount below 3 means a short press, so it steps back
	 * or plays; 3 or more means seeking was started and must be ended with endSeek. The count is
	 * reset at the end in every case.
	 */
	public final void releaseKey(int code, int action) {
		if (this.keysLocked) {
			return;
		}
		if (code == TextUtil.rightSoftKey) {
			this.headerLabel.shadow = false;
			if (!this.menuOpen) {
				stopPlayback();
			} else {
				hideCommands();
			}
		} else if (code == TextUtil.leftSoftKey) {
			this.hintLabel.shadow = false;
			if (!this.menuOpen)
				showCommands();
		} else if (code == Canvas.KEY_NUM7) {
			try {
				this.dialSprite.nextFrame();
			} catch (Exception e) {
			}
			// Together with the nextFrame in handleKey, one press and lift moves the dial two
			// frames before updateShuffleFrame snaps it to a step.
			updateShuffleFrame();
		} else if (code == Canvas.KEY_NUM9) {
			try {
				this.tickSprite.nextFrame();
			} catch (Exception e) {
			}
			// From frame 0, the press moves to frame 1 and this lift to frame 2, which
			// updateRepeatFrame keeps as 2 and maps to repeat mode 2.
			updateRepeatFrame();
		} else if ((code == Canvas.KEY_NUM5) | (action == Canvas.FIRE)) {
			this.centerKeyLabel.shadow = false;
			if (!this.menuOpen) {
				this.okButton.useAlternate = false;
				togglePlayback();
			} else {
				runSelectedCommand();
			}
		} else if ((code == Canvas.KEY_NUM2) | (action == Canvas.UP)) {
			// Uses & rather than &&, so both operands are always evaluated; the result is the
			// same.
			if ((!this.menuOpen)
					& (AppController.rotated)) {
				this.leftButton.useAlternate = false;
				if (this.pressCount < 3) {
					playPrevious();
				} else {
					this.game.playback.endSeek();
				}
			}
		} else if ((code == Canvas.KEY_NUM8) | (action == Canvas.DOWN)) {
			if ((!this.menuOpen)
					& (AppController.rotated)) {
				this.rightButton.useAlternate = false;
				if (this.pressCount < 3) {
					playNext();
				} else {
					this.game.playback.endSeek();
				}
			}
		} else if ((code == Canvas.KEY_NUM6) | (action == Canvas.RIGHT)) {
			if ((!this.menuOpen)
					& (!AppController.rotated)) {
				this.rightButton.useAlternate = false;
				if (this.pressCount < 3) {
					playNext();
				} else {
					this.game.playback.endSeek();
				}
			}
		} else if (((code == Canvas.KEY_NUM4) | (action == Canvas.LEFT))
				&& (!this.menuOpen)
				&& (!AppController.rotated)) {
			this.leftButton.useAlternate = false;
			if (this.pressCount < 3) {
				playPrevious();
			} else {
				this.game.playback.endSeek();
			}
		}
		this.pressCount = 0;
	}

	/**
	 * CommandInterceptor gets the first look and can take over any command, and then nothing else
	 * runs. Otherwise the menu is closed before dispatch, so every command starts from the player
	 * view.
	 */
	public final void commandAction(Command command, Displayable screen) {
		if (CommandInterceptor.intercept(this, command, screen))
			return;
		// hideCommands does nothing when the menu is already closed, so keys that call this path
		// directly are not affected.
		hideCommands();
		if (command == this.closeCommand) {
			this.game.quit();
			return;
		}
		if (command == this.minimizeCommand) {
			this.game.suspend();
			return;
		}
		if (command == this.infoCommand) {
			int album = this.game.playback.getTrackAt(this.game.playback.index);
			AppController.mainCanvas.setMode((byte) 1);
			this.game.menuController.showTrackDetails(album, (byte) -1);
			return;
		}
		// A track index of -1 means there is nothing under the cursor, and in that case the list
		// screen is not opened.
		if (command == this.addToCommand) {
			int[] v = new int[1];
			v[0] = this.game.playback.getTrackAt(this.game.playback.index);
			if (v[0] != -1) {
				AppController.mainCanvas.setMode((byte) 1);
				this.game.menuController.showAddTo(v, (byte) -1);
			}
			return;
		}
		if (command == this.playlistCommand) {
			openPlaylist();
			return;
		}
		if (command == this.visualizerCommand) {
			showVisualizer();
			return;
		}
		if (command == this.libraryCommand) {
			if (this.menuOpen) {
				hideCommands();
			}
			this.game.showBrowser();
			return;
		}
		if (command == this.equalizerCommand) {
			AppController.mainCanvas.setMode((byte) 1);
			this.game.menuController.openEqualizerMenu();
			return;
		}
		if (command == this.helpCommand) {
			AppController.mainCanvas.setMode((byte) 1);
			this.game.menuController.showHelp(1, (byte) -1);
			return;
		}
		if (command == this.aboutCommand) {
			AboutInfo info = new AboutInfo();
			info.fill();
			AppController.mainCanvas.setMode((byte) 1);
			this.game.menuController.showInfoScreen(
					StringTable.strings[19], info.titles,
					info.texts, (byte) -1);
			return;
		}
	}

	/**
	 * Rebuilds the playback view's command set each time the menu opens, so commands from an
	 * earlier state do not remain. It then shows the settings list and swaps the header, title and
	 * hint to menu texts until hideCommands puts them back.
	 */
	private void showCommands() {
		if (this.menuOpen) {
			return;
		}
		this.game.playbackView.clearCommands();
		this.game.playbackView.addCommand(this.minimizeCommand);
		this.game.playbackView.addCommand(this.infoCommand);
		this.game.playbackView.addCommand(this.addToCommand);
		this.game.playbackView.addCommand(this.playlistCommand);
		this.game.playbackView.addCommand(this.libraryCommand);
		// The equalizer command is offered only when game.equalizer is set.
		if(this.game.equalizer != null) {
			this.game.playbackView.addCommand(this.equalizerCommand);
		}
		this.game.playbackView.addCommand(this.visualizerCommand);
		this.game.playbackView.addCommand(this.helpCommand);
		this.game.playbackView.addCommand(this.aboutCommand);
		this.game.playbackView.addCommand(this.closeCommand);
		this.game.commandMenu.layout();
		this.headerLabel.setText(StringTable.strings[7]);
		this.centerKeyLabel.setText(StringTable.strings[6]);
		this.hintLabel.setText("");
		this.menuOpen = true;
	}

	private void runSelectedCommand() {
		if (this.menuOpen) {
			commandAction(this.game.commandMenu.selectedCommand(), null);
		}
	}

	/**
	 * Puts back the resting texts: the header and hint directly, and the title through
	 * updatePlayLabel, which picks it from the play state.
	 */
	private void hideCommands() {
		if (this.menuOpen) {
			this.menuOpen = false;
			this.game.commandMenu.clear();
			this.game.commandMenu.resetScroll();
			updatePlayLabel();
			this.headerLabel.setText(StringTable.strings[2]);
			this.hintLabel.setText(StringTable.strings[5]);
		}
	}

	private void stopPlayback() {
		this.game.playback.rewind();
	}

	private void togglePlayback() {
		this.game.playback.togglePlayback();
	}

	private void showVisualizer() {
		this.game.showVisualizer();
	}

	public final void playNext() {
		this.game.playback.playNext(false);
	}

	public final void playPrevious() {
		this.game.playback.playPrevious();
	}

	private void volumeUp() {
		this.game.playback.increaseVolume();
	}

	private void volumeDown() {
		this.game.playback.decreaseVolume();
	}

	/**
	 * Sets listKind, playlistIndex, screenMode and forward on the list screen before startWorker,
	 * so the worker starts with this mode.
	 */
	private void openPlaylist() {
		if (this.menuOpen) {
			hideCommands();
		}
		this.game.menuController.listKind = 0;
		this.game.menuController.playlistIndex = -1;
		this.game.menuController.screenMode = (byte) 8;
		AppController.mainCanvas.setMode((byte) 1);
		this.game.menuController.forward = true;
		this.game.menuController.startWorker();
	}

	/**
	 * Snaps the tick sprite to the first frame of its pair and sets the matching repeat mode: frames 0
	 * and 1 go to 0 (mode 1), 2 and 3 go to 2 (mode 2), 4 and 5 go to 4 (mode 3). Any other frame
	 * is set back to itself and the mode does not change.
	 */
	private void updateRepeatFrame() {
		if (this.tickSprite == null) {
			return;
		}
		int v = this.tickSprite.getFrame();
		if ((v >= 0) & (v < 2)) {
			v = 0;
			this.game.playback.setRepeatMode((byte) 1);
		} else if ((v > 1) & (v < 4)) {
			v = 2;
			this.game.playback.setRepeatMode((byte) 2);
		} else if ((v > 3) & (v <= 5)) {
			v = 4;
			this.game.playback.setRepeatMode((byte) 3);
		}
		try {
			this.tickSprite.setFrame(v);
		} catch (Exception e) {
		}
	}

	/**
	 * Frames 0 and 1 snap to 0 and call setShuffle(false); frames 2 and 3 snap to 2 and call
	 * setShuffle(true); any other frame is left as it is, with no setShuffle call.
	 */
	private void updateShuffleFrame() {
		if (this.dialSprite == null) {
			return;
		}
		int v = this.dialSprite.getFrame();
		if ((v >= 0) & (v < 2)) {
			v = 0;
			this.game.playback.setShuffle(false);
		} else if ((v > 1) & (v < 4)) {
			v = 2;
			this.game.playback.setShuffle(true);
		}
		try {
			this.dialSprite.setFrame(v);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills durationLabel: with the remaining time from getRemainingText() when
	 * AppController.showTimeLeft is set, and with durationText otherwise.
	 */
	private void updateDuration() {
		if (AppController.showTimeLeft) {
			this.durationLabel.setText(this.game.playback.getRemainingText());
		} else
			this.durationLabel.setText(this.game.playback.durationText);
	}

	private void updateAudioInfo() {
		this.bitrateLabel.setText(this.game.playback.bitrateText);
		this.sampleRateLabel.setText(this.game.playback.sampleRateText);
	}

	private void updateTrackCounter() {
		this.infoLabel.setText(this.game.playback.getTrackCounter());
	}

	/**
	 * Fills centerKeyLabel from the play state; draw skips it while the menu owns the title.
	 */
	private void updatePlayLabel() {
		if (this.game.playback == null) {
			return;
		}
		if (this.game.playback.isStarted()) {
			this.centerKeyLabel.setText(StringTable.strings[4]);
		} else {
			this.centerKeyLabel.setText(StringTable.strings[3]);
		}
	}

	private void updateVolume() {
		// The bottom bar gets a fixed first value of 10 with playback.volume as the second.
		this.bottomIndicator.setProgress(10, this.game.playback.volume);
	}

	/**
	 * The top bar's two values are duration and position of playback, cast from their own type to int.
	 */
	private void updateTimer() {
		this.timeLabel.setText(this.game.playback.getPositionText());
		this.topIndicator.setProgress((int) this.game.playback.duration,
				(int) this.game.playback.position);
	}

	/**
	 * Call it whenever the item texts of playback change. noItems is worked out again on every
	 * call, so clearing the three texts brings back the single fallback line.
	 */
	public final void refresh() {
		this.itemLabel1.setText(this.game.playback.artist);
		this.itemLabel2.setText(this.game.playback.trackTitle);
		this.itemLabel3.setText(this.game.playback.album);
		this.itemLabel4.setText(this.game.playback.fileName);
		this.noItems = true;
		// the three item lines replace the single fallback line when any is set
		if ((this.game.playback.artist != null)
				| (this.game.playback.trackTitle != null)
				| (this.game.playback.album != null)) {
			this.noItems = false;
		}
	}
}
