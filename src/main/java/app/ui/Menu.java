/*
 * Shows Command labels inside a filled, bordered box and reports which Command is selected. The
 * Vector of Commands stays parallel to frame's items because addCommand and clear change both, so
 * frame's selected index also indexes the Vector. layout sizes the box from the AppController
 * screen size, with width and height swapped when rotated, and must run before paint, which draws
 * the box and then the list 2 pixels in.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	private ColorUtil frame;

	private short[] fillColor = new short[3];

	private short[] borderColor = new short[3];

	/**
	 * Set only by layout and zero until it runs; paint uses them for the box size.
	 */
	public int width;

	public int height;

	/**
	 * Element i is the Command whose label is item i of frame.
	 */
	private Vector commands;

	public Menu() {
		this.frame = new ColorUtil(AppController.screenWidth, AppController.screenHeight);
		this.frame.setFont(0);
		this.frame.setTextColor(255, 255, 255);
		this.commands = new Vector();
	}

	/**
	 * Stored for the next paint; each component first goes through ColorUtil.clampColor.
	 */
	public final void setFillColor(int red, int green, int blue) {
		this.fillColor[0] = ColorUtil.clampColor((short)red);
		this.fillColor[1] = ColorUtil.clampColor((short)green);
		this.fillColor[2] = ColorUtil.clampColor((short)blue);
	}

	public final void setBorderColor(int red, int green, int blue) {
		this.borderColor[0] = ColorUtil.clampColor((short)red);
		this.borderColor[1] = ColorUtil.clampColor((short)green);
		this.borderColor[2] = ColorUtil.clampColor((short)blue);
	}

	public final void setTextColor(int red, int green, int blue) {
		this.frame.setTextColor(red, green, blue);
	}

	public final void setSelectedTextColor(int red, int green, int blue) {
		this.frame.setSelectedColor(red, green, blue);
	}

	/**
	 * Draws one item-high image, 4 pixels narrower than the screen side in use, from the given
	 * colors rather than the stored ones, and hands it to frame.setBackground.
	 */
	public final void buildSelectionImage(int fillRed, int fillGreen, int fillBlue,
			int borderRed, int borderGreen, int borderBlue) {

		int itemHeight = this.frame.itemHeight();
		int imageWidth;
		if(AppController.rotated) {
			imageWidth = AppController.screenHeight - 4;
		} else {
			imageWidth = AppController.screenWidth - 4;
		}

		Image image = Image.createImage(imageWidth, itemHeight);
		Graphics graphics;
		(graphics = image.getGraphics()).setColor(fillRed, fillGreen, fillBlue);
		// Fill and outline both use size minus one, so the outline covers the image's last column
		// and row.
		graphics.fillRect(0, 0, imageWidth - 1, itemHeight - 1);
		graphics.setColor(borderRed, borderGreen, borderBlue);
		graphics.drawRect(0, 0, imageWidth - 1, itemHeight - 1);
		this.frame.setBackground(image);
	}

	public final void clear() {
		this.frame.clear();
		this.commands.removeAllElements();
	}

	public final void addCommand(Command command) {
		this.commands.addElement(command);
		this.frame.addItem(command.getLabel(), null, -1);
	}

	/**
	 * Returns null when the list is empty; otherwise it relies on commands and frame holding the
	 * same count in the same order.
	 */
	public final Command selectedCommand() {
		return this.commandCount() > 0 ? (Command)this.commands.elementAt(this.frame.getSelectedIndex()) : null;
	}

	public final int commandCount() {
		return this.frame.size();
	}

	public final void scrollDown() {
		this.frame.scrollDown();
	}

	public final void scrollUp() {
		this.frame.scrollUp();
	}

	// Height is at most half the screen, rounded to whole items, and never more than all items need.
	public final void layout() {
		// Room for every item plus 2 pixels of padding above and below. Example: itemHeight 20 and
		// 10 items give 204; on a 320-pixel-high screen half is 160, which is less, so the height
		// becomes (1 + 160 / 20) * 20 + 4 = 184. With 5 items fullHeight is 104, which fits in 160
		// and is used as is.
		int fullHeight = this.frame.itemHeight() * this.frame.size() + 4;
		if(AppController.rotated) {
			this.width = AppController.screenHeight;
		} else {
			this.width = AppController.screenWidth;
		}

		if(AppController.rotated) {
			this.height = AppController.screenWidth;
		} else {
			this.height = AppController.screenHeight;
		}

		if((this.height /= 2) >= fullHeight) {
			this.height = fullHeight;
		} else if(this.height < fullHeight) {
			this.height = 1 + this.height / this.frame.itemHeight();
			this.height *= this.frame.itemHeight();
			this.height += 4;
			if(this.height > fullHeight) {
				this.height = fullHeight;
			}
		}

		// The list gets the height without the 4 padding pixels.
		this.frame.setSize(this.width, this.height - 4);
	}

	public final void resetScroll() {
		this.frame.setSelected(0);
	}

	public final void paint(Graphics graphics, int x, int y) {
		if(graphics != null) {
			graphics.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
			graphics.fillRect(x, y, this.width - 1, this.height - 1);
			graphics.setColor(this.borderColor[0], this.borderColor[1], this.borderColor[2]);
			graphics.drawRect(x, y, this.width - 1, this.height - 1);
			this.frame.paint(graphics, x + 2, y + 2);
		}
	}
}
