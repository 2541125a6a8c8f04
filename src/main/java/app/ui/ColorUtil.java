/*
 * Implements a scrolling list widget. Each row has a title, an optional value shown right-aligned,
 * and an icon chosen by the row's flag. A value of "-" makes the row a separator that navigation
 * skips. Rows live in four parallel vectors. The view is a window of visibleCount rows that starts
 * at scrollOffset, and selectedIndex counts from the window's top. Row height follows the font,
 * the icons and the optional background image behind the selected row. That height drives
 * recalculate, which sets visibleCount and the offsets and resets the selected row.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.CommandInterceptor;

public final class ColorUtil {
    /**
     * Indexed by a row's flag value. Filled by loadIcons. icons[0] is also what row height and
     * icon centring are measured from.
     */
    public Image[] icons = new Image[12];
    public Image[] selectedIcons = new Image[12];
    public short[] textColor;
    public short[] selectedColor;
    private Image background;
    /**
     * The four vectors always share a length: addItem, removeItem and clear update all of them
     * together. items holds the title as drawn, which paint may replace with a shortened copy.
     * itemTitles keeps the title as given.
     */
    private Vector items;
    private Vector itemFlags;
    private Vector itemTitles;
    private Vector itemValues;
    public int width;
    public int height;
    /**
     * The absolute selected row is scrollOffset + selectedIndex.
     */
    private int scrollOffset;
    private int selectedIndex;
    private int visibleCount;
    private int itemHeight;
    private int emptyTextWidth;
    private int textOffsetY;
    private int iconOffsetY;
    private Font font;

    // The icon strip holds 12 icons side by side: normal ones in the top row, selected ones in the bottom row.
    public final void loadIcons(Image img8x, int iColor, int iSelectedColor) {
        Image src = img8x;
        boolean isDefaultImage = false;
        if (src == null) {
            try {
                src = CommandInterceptor.createImage("/icons.png", 98, 0);
                isDefaultImage = true;
            } catch (Exception loadImgEx) {
            }
        }
        if (src != null) {
            int iw = src.getWidth() / 12;
            int ih = src.getHeight() / 2;
            // With scan length iw, each getRGB fills the first iw*ih entries. The same buffer is
            // reused for every cell.
            int[] rgbData = new int[src.getWidth() * ih];
            int i = 0;
            while (i < this.icons.length) {
                src.getRGB(rgbData, 0, iw, iw * i, 0, iw, ih);
                if (isDefaultImage) {
                    tintPixels(rgbData, iColor);
                }
                this.icons[i] = null;
                this.icons[i] = Image.createRGBImage(rgbData, iw, ih, true);
                src.getRGB(rgbData, 0, iw, iw * i, ih, iw, ih);
                if (isDefaultImage) {
                    tintPixels(rgbData, iSelectedColor);
                }
                this.selectedIcons[i] = null;
                this.selectedIcons[i] = Image.createRGBImage(rgbData, iw, ih, true);
                i++;
            }
            // The new icons set the row height and their centring afresh, as setFont does.
            this.itemHeight = 4 + this.font.getHeight();
            updateItemHeight();
        }
    }

    // Keeps each pixel's alpha and replaces its colour with the tint colour.
    private static void tintPixels(int[] pixels, int tintColor) {
        for (int idx = 0; idx < pixels.length; idx++) {
            int alpha = pixels[idx] >> 24 & 0xff;
            pixels[idx] = (alpha << 24 | 0xffffff) & (tintColor | 0xff000000);
        }
    }

    /**
     * setFont must come first. recalculate counts rows by repeatedly adding itemHeight, so a zero
     * itemHeight would never end the loop. The colour arrays are created before their setters
     * write into them.
     */
    public ColorUtil(int iWidth, int iHeight) {
        setFont(2);
        setSize(iWidth, iHeight);
        this.textColor = new short[3];
        setTextColor(255, 255, 255);
        this.selectedColor = new short[3];
        setSelectedColor(255, 255, 255);
        this.background = null;
        this.items = new Vector<>();
        this.itemFlags = new Vector<>();
        this.itemTitles = new Vector<>();
        this.itemValues = new Vector<>();
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        recalculate();
    }

    public final void setSize(int iWidth, int iHeight) {
        this.width = iWidth;
        this.height = iHeight;
        // titles shortened for the old width are shortened afresh on the next paint
        for (int i = 0; this.items != null && i < this.items.size(); i++) {
            this.items.setElementAt(this.itemTitles.elementAt(i), i);
        }
        recalculate();
    }

    /**
     * A row is the font height plus 4, raised to the icon or background height when either is
     * taller. For example, a 14-pixel font gives 18, and a 20-pixel icon raises that to 20.
     */
    public final void setFont(int iSize) {
        this.font = TextUtil.fontForSize(iSize);
        this.itemHeight = 4 + this.font.getHeight();
        updateItemHeight();
    }

    /**
     * visibleCount ends as the whole number of rows that fit. For example, height 100 and
     * itemHeight 18 give 5. The selected row is reset to the top of the window, but scrollOffset
     * is kept.
     */
    private void recalculate() {
        this.selectedIndex = 0;
        this.visibleCount = 0;
        int temp_height = this.itemHeight;
        while (temp_height <= this.height) {
            temp_height += this.itemHeight;
            this.visibleCount++;
        }
        if (StringTable.strings[183] != null) {
            this.emptyTextWidth = this.font.stringWidth(StringTable.strings[183]);
        }
        if (this.background != null) {
            this.background.getHeight();
        }
        // Centres the text in the row. If the font is not shorter than the row, the earlier value
        // is kept.
        if (this.font.getHeight() < this.itemHeight) {
            this.textOffsetY = (this.itemHeight - this.font.getHeight()) / 2;
        }
        if (this.icons[0] != null) {
            this.iconOffsetY = (this.itemHeight - this.icons[0].getHeight()) / 2;
        }
    }

    private void updateItemHeight() {
        int h;
        if (this.icons[0] != null && (h = this.icons[0].getHeight()) > this.itemHeight) {
            this.itemHeight = h;
        }
        if (this.background != null && (h = this.background.getHeight()) > this.itemHeight) {
            this.itemHeight = h;
        }
        recalculate();
    }

    // Draws one row; a value of "-" marks a separator. Returns the title as drawn, shortened with "..." if it did not fit.
    private String drawItem(Graphics g, int x, int y, int iFlags, String title, String value, boolean selected) {
        String result = title;
        if (value == "-") {
            int h2 = this.itemHeight / 2;
            g.drawLine(3 + x, (y + h2) - 2, (this.width + x) - 3, (y + h2) - 2);
            return result;
        }
        int txtWidth = title != null ? 3 + this.font.stringWidth(title) : 3;
        int valWidth = value != null ? 2 + this.font.stringWidth(value) : 2;
        int imgWidth = 0;
        // A negative flag, or a flag with no loaded icon, means the row has no icon and no icon
        // space.
        if (iFlags >= 0 && iFlags < this.icons.length && this.icons[iFlags] != null) {
            imgWidth = 2 + this.icons[iFlags].getWidth();
        }
        try {
            g.setFont(this.font);
            if (title != null) {
                if (txtWidth + valWidth <= this.width - imgWidth) {
                    if (imgWidth > 0) {
                        if (!selected) {
                            g.drawImage(this.icons[iFlags], 3 + x, y + this.iconOffsetY, 0);
                        } else {
                            g.drawImage(this.selectedIcons[iFlags], 3 + x, y + this.iconOffsetY, 0);
                        }
                    }
                    g.drawString(title, 3 + x + imgWidth, y + this.textOffsetY, 0);
                } else {
                    // The search starts with the last character already dropped.
                    int i = title.length() - 1;
                    while (i > 0 && 3 + this.font.stringWidth(new StringBuffer().append(title.substring(0, i)).append("...").toString()) + imgWidth + valWidth > this.width) {
                        i--;
                    }
                    result = null;
                    result = new StringBuffer().append(title.substring(0, i)).append("...").toString();
                    if (imgWidth > 0) {
                        if (!selected) {
                            g.drawImage(this.icons[iFlags], 3 + x, y + this.iconOffsetY, 0);
                        } else {
                            g.drawImage(this.selectedIcons[iFlags], 3 + x, y + this.iconOffsetY, 0);
                        }
                    }
                    g.drawString(result, 3 + x + imgWidth, y + this.textOffsetY, 0);
                }
            }
            if (value != null) {
                g.drawString(value, ((this.width + x) - valWidth) - 2, y + this.textOffsetY, 0);
            }
        } catch (Exception e) {
        }
        return result;
    }

    public final int itemHeight() {
        return this.itemHeight;
    }

    /**
     * Returns -1 for an empty list. Otherwise returns the absolute index, capped at the last row.
     */
    public final int getSelectedIndex() {
        if (this.itemTitles.size() < 1) {
            return -1;
        }
        int idx = this.scrollOffset + this.selectedIndex;
        if (idx >= this.itemTitles.size()) {
            idx = this.itemTitles.size() - 1;
        }
        return idx;
    }

    /**
     * Returns the title as given, never the shortened display copy. Returns null for an index out
     * of range.
     */
    public final String getTitle(int idx) {
        if (((idx >= 0 ? 1 : 0) & (idx < size() ? 1 : 0)) != 0) {
            return (String) this.itemTitles.elementAt(idx);
        }
        return null;
    }

    public final String getSuffix(int idx) {
        if (((idx >= 0 ? 1 : 0) & (idx < size() ? 1 : 0)) != 0) {
            return (String) this.itemValues.elementAt(idx);
        }
        return null;
    }

    /**
     * Assume visibleCount 5 and 20 rows. Index 2 is near the top, giving offset 0 and row 2. Index
     * 17 is near the end, so the window is pinned: offset 15, row 2. Index 10 is centred: row 2,
     * offset 8. clampScroll then fixes a negative offset for lists shorter than the window.
     */
    public final void setSelected(int idx) {
        int cnt = size();
        if (((idx >= 0 ? 1 : 0) & (idx < cnt ? 1 : 0)) != 0) {
            if (idx < this.visibleCount - 1) {
                this.scrollOffset = 0;
                this.selectedIndex = (short) idx;
            } else if (idx > cnt - this.visibleCount) {
                this.scrollOffset = cnt - this.visibleCount;
                this.selectedIndex = (short) (idx - this.scrollOffset);
            } else {
                this.selectedIndex = (short) (this.visibleCount / 2);
                this.scrollOffset = idx - this.selectedIndex;
            }
            clampScroll();
        }
    }

    /**
     * The window is kept from running past the end and floored at 0 first, then the selection is
     * pulled back into the list and floored at 0. For example, 3 rows with offset 0 and row 4
     * become row 2. An empty list ends at 0 and 0.
     */
    private void clampScroll() {
        int cnt = size();
        if (this.scrollOffset + this.visibleCount > cnt) {
            this.scrollOffset = cnt - this.visibleCount;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset + this.selectedIndex >= cnt - 1) {
            this.selectedIndex = (cnt - this.scrollOffset) - 1;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
    }

    public final int size() {
        return this.itemTitles.size();
    }

    /**
     * Each channel is clamped to 0..255; 300 becomes 255 and -5 becomes 0.
     */
    public final void setTextColor(int r, int g, int b) {
        this.textColor[0] = clampColor((short) r);
        this.textColor[1] = clampColor((short) g);
        this.textColor[2] = clampColor((short) b);
    }

    public final void setSelectedColor(int r, int g, int b) {
        this.selectedColor[0] = clampColor((short) r);
        this.selectedColor[1] = clampColor((short) g);
        this.selectedColor[2] = clampColor((short) b);
    }

    /**
     * The title is stored twice so paint can swap in a shortened copy without losing the one
     * getTitle returns. The flag is boxed for the Vector.
     */
    public final void addItem(String title, String value, int iFlags) {
        this.items.addElement(title);
        this.itemFlags.addElement(new Integer(iFlags));
        this.itemTitles.addElement(title);
        this.itemValues.addElement(value);
    }

    /**
     * Only the flag changes. Rows already drawn show the new icon on the next paint.
     */
    public final void setIcon(int idx, int iFlags) {
        if (idx >= 0 && idx < this.items.size()) {
            this.itemFlags.setElementAt(new Integer(iFlags), idx);
        }
    }

    /**
     * After removal the view is clamped. If the selection then rests on a separator, it moves back
     * to the previous row.
     */
    public final void removeItem(int idx) {
        if (((idx >= 0 ? 1 : 0) & (idx < this.itemTitles.size() ? 1 : 0)) != 0) {
            this.items.removeElementAt(idx);
            this.itemFlags.removeElementAt(idx);
            this.itemTitles.removeElementAt(idx);
            this.itemValues.removeElementAt(idx);
            clampScroll();
            int selIdx = getSelectedIndex();
            if (selIdx >= 0 && this.itemValues.elementAt(selIdx) == "-") {
                scrollUp();
            }
        }
    }

    /**
     * The row metrics are kept; only the contents and the view position reset.
     */
    public final void clear() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.items.removeAllElements();
        this.itemFlags.removeAllElements();
        this.itemTitles.removeAllElements();
        this.itemValues.removeAllElements();
    }

    public static short clampColor(short val) {
        if (val > 255) {
            return (short) 255;
        }
        if (val < 0) {
            return (short) 0;
        }
        return val;
    }

    /**
     * Uses only the low 8 bits of each channel; (255,128,0) gives 0xFF8000.
     */
    public static int rgb(short r, short g, short b) {
        return ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
    }

    /**
     * The background can make rows taller, which recomputes visibleCount and resets the selected
     * row.
     */
    public final void setBackground(Image img) {
        this.background = null;
        this.background = img;
        updateItemHeight();
    }

    /**
     * The window scrolls once the highlight reaches the second-to-last visible row, keeping one
     * row of look-ahead. Near the end the scroll is undone and the highlight moves instead. For
     * example, with 5 visible rows and 20 items, row 3 at offset 15 becomes row 4 at offset 15.
     * One more press wraps to the top.
     */
    public final void scrollDown() {
        if (this.selectedIndex == this.visibleCount - 2) {
            this.scrollOffset++;
            if (this.scrollOffset + this.visibleCount > this.itemTitles.size()) {
                this.selectedIndex++;
                this.scrollOffset--;
            }
        } else if (this.selectedIndex < this.visibleCount - 2) {
            this.selectedIndex++;
        } else if (this.selectedIndex == this.visibleCount - 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
        }
        if (this.selectedIndex > this.itemTitles.size() - 1) {
            this.selectedIndex = 0;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        clampScroll();
        // separators cannot be selected, so step over them
        if (this.itemTitles.size() > 0 && this.itemValues.elementAt(this.scrollOffset + this.selectedIndex) == "-" && this.itemValues.size() > 1) {
            scrollDown();
        }
    }

    /**
     * From the top row, the view wraps to the end: the last visible row with the window pinned to
     * the list's end. From row 1, the window scrolls up and the highlight stays, until the offset
     * reaches 0. After that the highlight moves to row 0.
     */
    public final void scrollUp() {
        if (this.selectedIndex == 0) {
            this.selectedIndex = (short) (this.visibleCount - 1);
            if (this.selectedIndex > this.itemTitles.size() - 1) {
                this.selectedIndex = (short) (this.itemTitles.size() - 1);
            }
            this.scrollOffset = this.itemTitles.size() - this.visibleCount;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        } else if (this.selectedIndex == 1) {
            this.scrollOffset--;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                this.selectedIndex = 0;
            }
        } else {
            this.selectedIndex--;
        }
        clampScroll();
        // separators cannot be selected, so step over them
        if (this.itemTitles.size() > 0 && this.itemValues.elementAt(this.scrollOffset + this.selectedIndex) == "-" && this.itemValues.size() > 1) {
            scrollUp();
        }
    }

    /**
     * Drawing is clipped to the widget. An empty list shows StringTable.strings[183] centred
     * instead of rows. Afterwards the clip is widened back to the screen size, swapped when
     * AppController.rotated is set.
     */
    public final void paint(Graphics g, int xOffset, int yOffset) {
        if (g != null) {
            g.setClip(xOffset, yOffset, this.width, this.height);
            try {
                int cnt = this.itemTitles.size();
                if (cnt < 1) {
                    if (StringTable.strings[183] != null) {
                        g.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
                        g.drawString(StringTable.strings[183], ((this.width - this.emptyTextWidth) / 2) + xOffset, ((this.height - this.itemHeight) / 2) + yOffset, 0);
                    }
                } else {
                    if (this.background != null) {
                        g.drawImage(this.background, xOffset, yOffset + this.itemHeight * this.selectedIndex, 0);
                    }
                    // One extra row is drawn so a partly visible bottom row appears; the clip cuts
                    // it off.
                    for (int i = 0; i < this.visibleCount + 1 && this.scrollOffset + i < this.itemTitles.size(); i++) {
                        if (i == this.selectedIndex) {
                            g.setColor(this.selectedColor[0], this.selectedColor[1], this.selectedColor[2]);
                        } else {
                            g.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
                        }
                        try {
                            String newTitle = drawItem(g, xOffset, yOffset + (this.itemHeight * i), ((Integer) this.itemFlags.elementAt(this.scrollOffset + i)).intValue(), (String) this.items.elementAt(this.scrollOffset + i), (String) this.itemValues.elementAt(this.scrollOffset + i), i == this.selectedIndex);
                            // cache the shortened title so it is not recomputed on every paint
                            if (newTitle != this.items.elementAt(this.scrollOffset + i)) {
                                this.items.setElementAt(newTitle, this.scrollOffset + i);
                            }
                        } catch (Exception ie) {
                            // A failure on one row stops drawing of the rows below it in this
                            // paint.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (!AppController.rotated) {
                g.setClip(xOffset, yOffset, AppController.screenWidth, AppController.screenHeight);
            } else {
                g.setClip(xOffset, yOffset, AppController.screenHeight, AppController.screenWidth);
            }
        }
    }
}
