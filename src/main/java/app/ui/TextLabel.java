/*
 * A single-line text label placed relative to the screen, with optional ellipsis truncation or
 * horizontal scrolling. applyStyle and applyFont set the anchor, alignment, offsets, width cap,
 * font and colour, and both end in layout, which recomputes x and y from the screen size, swapped
 * when rotated. setText lays out again only when the text changes; advanceScroll moves scrolling
 * text and paint draws it clipped.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel {
	private byte alignment;	// 0 = left, 1 = center, 2 = right
	private boolean anchorTop;
	private int offsetX;
	private int offsetY;
	private int maxWidth;
	private int lineHeight;
	private Font font;
	public short[] color;
	private String rawText;
	private String displayText;
	public boolean shadow;
	public int x;
	public int y;
	public boolean scrolling;
	private int visibleWidth;
	private int scrollRange;
	private int scrollPos;
	/**
	 * Counts calls of pause before scrolling starts and after each wrap.
	 */
	private byte scrollTicks = 0;

	public TextLabel() {
		this.shadow = false;
		this.scrolling = false;
		this.scrollPos = 0;
		this.rawText = "";
		this.displayText = "";
		this.alignment = 0;
		this.x = this.y = this.offsetX = this.offsetY = this.maxWidth = 0;
		this.anchorTop = true;
		this.color = new short[3];
		this.font = TextUtil.fontForSize(-128);
		this.layout();
	}

	/**
	 * x and y are recomputed from the offsets each time, so direct writes to them last only until
	 * the next layout.
	 */
	private void layout() {
		if (this.font == null)
			return;

		this.lineHeight = this.font.getHeight();
		this.truncate();
		if (this.displayText == null)
			this.displayText = "";

		int width;
		if (AppController.rotated)
			width = AppController.screenHeight;
		else
			width = AppController.screenWidth;

		this.x = this.offsetX;
		if (this.alignment == 1) {
			// Centred: offsetX + (width − textWidth)/2 + 1, e.g. width 240, text 100, offsetX 3
			// gives 74. Right alignment measures offsetX from the right edge.
			this.x += (width - this.font.stringWidth(this.displayText)) / 2;
			this.x++;
		} else if (this.alignment == 2) {
			this.x = width - this.font.stringWidth(this.displayText) - this.offsetX + 1;
		}

		int height;
		if (AppController.rotated)
			height = AppController.screenWidth;
		else
			height = AppController.screenHeight;

		this.y = this.offsetY;
		// Bottom anchoring measures offsetY from the screen bottom to the bottom of the text.
		if (!this.anchorTop)
			this.y = height - this.offsetY - this.font.getHeight();

		this.updateScroll();
	}

	/**
	 * maxWidth 0 means no cap. Otherwise characters are dropped from the end until the text plus
	 * "..." fits, keeping at least one character even if it is still too wide.
	 */
	private void truncate() {
		this.displayText = null;
		if (this.rawText == null) {
			this.displayText = "";
			this.rawText = "";
		}

		int size = this.font.stringWidth(this.rawText);
		if (this.maxWidth == 0) {
			this.displayText = this.rawText;
			return;
		}

		if (this.maxWidth >= size) {
			this.displayText = this.rawText;
			return;
		}

		// Text is too wide: shorten it until it fits with the ellipsis
		int size2 = this.rawText.length() - 1;	// last char
		while (this.font.stringWidth(this.rawText.substring(0, size2) + "...") > this.maxWidth) {
			size2--;
			if (size2 < 1) {
				size2 = 1;
				break;
			}
		}

		this.displayText = this.rawText.substring(0, size2) + "...";
	}

	/**
	 * Format "anchor,align,offsetX,offsetY,maxWidth": "B" anchors to the bottom, "C" or "R" centre
	 * or right-align, and anything else means top or left. Every field is reset first, and numbers
	 * that fail to parse become 0.
	 */
	public final void applyStyle(String style) {
		String[] vals = SkinLoader.splitValues(style, 5);
		this.anchorTop = true;
		this.alignment = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.maxWidth = 0;

		if (vals != null) {
			if (vals[0] != null)
				this.anchorTop = vals[0].compareTo("B") != 0;

			if (vals[1] != null) {
				if (vals[1].compareTo("C") == 0)
					this.alignment = 1;
				else if (vals[1].compareTo("R") == 0)
					this.alignment = 2;
			}

			try {
				this.offsetX = Short.parseShort(vals[2]);
			} catch (Exception e) {
				this.offsetX = 0;
			}

			try {
				this.offsetY = Short.parseShort(vals[3]);
			} catch (Exception e) {
				this.offsetY = 0;
			}

			try {
				this.maxWidth = Short.parseShort(vals[4]);
			} catch (Exception e) {
				this.maxWidth = 0;
			}
		}

		// After setting this anchor, alignment and stuff, do full layout!
		this.layout();
	}

	/**
	 * Format "size,r,g,b"; colour resets to black and font to size 0 first, so a bad field keeps
	 * those defaults.
	 */
	public final void applyFont(String spec) {
		String[] vals = SkinLoader.splitValues(spec, 4);
		this.color[0] = 0;
		this.color[1] = 0;
		this.color[2] = 0;

		this.font = TextUtil.fontForSize(0);
		if (vals != null) {
			try { // size
				this.font = TextUtil.fontForSize(Byte.parseByte(vals[0]));
				this.lineHeight = this.font.getHeight();
			} catch (Exception e) { }

			try { // colors
				this.color[0] = Short.parseShort(vals[1]);
				this.color[1] = Short.parseShort(vals[2]);
				this.color[2] = Short.parseShort(vals[3]);
			} catch (Exception e) { }
		}

		this.layout();
	}

	public final void setColor(int r, int g, int b) {
		this.color[0] = ColorUtil.clampColor((short)r);
		this.color[1] = ColorUtil.clampColor((short)g);
		this.color[2] = ColorUtil.clampColor((short)b);
	}

	/**
	 * An identity check and then a content compare skip layout for unchanged text; null and empty
	 * both become "".
	 */
	public final void setText(String text) {
		if (text == this.rawText)
			return;

		if (text == null) {
			this.displayText = null;
			this.rawText = null;
			this.displayText = "";
			this.rawText = "";
			this.layout();
			return;
		}

		if (text.length() < 1) {
			this.displayText = null;
			this.rawText = null;
			this.displayText = "";
			this.rawText = "";
			this.layout();
			return;
		}

		if (this.rawText.compareTo(text) == 0)
			return;

		this.rawText = null;
		this.rawText = text;
		this.layout();
	}

	/**
	 * Runs only when scrolling is on. visibleWidth is maxWidth, or the room to the screen's right
	 * edge; scrollRange is how far the text exceeds it plus the width of five spaces, or 0 when it
	 * fits, in which case paint draws displayText.
	 */
	private void updateScroll() {
		if (!this.scrolling)
			return;

		this.visibleWidth = 0;
		this.scrollPos = 0;
		this.scrollRange = 0;
		this.scrollTicks = 0;
		if (this.maxWidth == 0) {
			if (AppController.rotated)
				this.visibleWidth = AppController.screenHeight - this.x - 1;
			else
				this.visibleWidth = AppController.screenWidth - this.x - 1;
		} else {
			this.visibleWidth = this.maxWidth;
		}

		if (this.rawText != null && this.font != null) {
			this.scrollRange = this.visibleWidth - this.font.stringWidth(this.rawText);
			if (this.scrollRange < 0) {
				this.scrollRange = -this.scrollRange;
				this.scrollRange += this.font.stringWidth("     ");
				this.scrollPos = 0;
				return;	// Text is wider than the visible area: scroll it
			}
			this.scrollRange = 0;
		}
	} 

	public final void setScrolling(boolean scroll) {
		this.scrolling = scroll;
		this.updateScroll();
	} 

	public final int getHeight() {
		if (this.font != null)
			return this.font.getHeight() + 2;
		return 0;
	}

	public final int getWidth() {
		if (this.font != null) {
			if (this.displayText != null)
				return this.font.stringWidth(this.displayText) + 2;
			else
				return 2;
		}
		return 0;
	}

	/**
	 * Waits six calls, then moves 4 px per call; once the offset reaches scrollRange +
	 * visibleWidth it returns to 0 and waits again.
	 */
	public final void advanceScroll() {
		if (!this.scrolling || this.scrollRange <= 0)
			return;

		if (this.scrollTicks > 5) {
			this.scrollPos += 4;
			if (this.scrollPos >= this.scrollRange + this.visibleWidth) {
				this.scrollPos = 0;
				this.scrollTicks = 0;
				return;
			}
		} else
			this.scrollTicks++;
	}

	public final void paint(Graphics g) {
		g.setFont(this.font);
		g.setColor(color[0], color[1], color[2]);
		if (!this.scrolling || this.scrollRange == 0) {
			if (this.displayText != null) {
				if (!this.shadow)
					g.drawString(
						this.displayText, 
						this.x, this.y,
						0);
				else
					g.drawString(
						this.displayText, 
						this.x + 1, this.y + 1,
						0);
			}

		} else if (this.rawText != null) {
			if (!this.shadow) {
				g.setClip(this.x, this.y, this.visibleWidth, this.lineHeight);
				g.drawString(
					this.rawText,
					this.x - this.scrollPos, this.y,
					0);

				// Past scrollRange the first copy has scrolled out, so a second copy enters from
				// the right edge and the text loops.
				if (this.scrollPos > this.scrollRange)
					g.drawString(
						this.rawText,
						this.x + this.visibleWidth - (this.scrollPos - this.scrollRange), this.y,
						0);
			} else {
				g.setClip(this.x + 1, this.y + 1, this.visibleWidth, this.lineHeight);
				g.drawString(
					this.rawText,
					this.x - this.scrollPos + 1, this.y + 1,
					0);

				if (this.scrollPos > this.scrollRange)
					g.drawString(
						this.rawText,
						this.x + 1 + this.visibleWidth - (this.scrollPos - this.scrollRange), this.y + 1,
						0);
			}
			// Resets the clip to the whole screen, rotated or not, so later drawing is not
			// clipped.
			if (AppController.rotated)
				g.setClip(0, 0, AppController.screenHeight, AppController.screenWidth);
			else
				g.setClip(0, 0, AppController.screenWidth, AppController.screenHeight);
		}	
	}
}
