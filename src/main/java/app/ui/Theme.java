/*
 * Shows a centred dialog box around a TextPager that holds one title and text entry, with a footer
 * string at the bottom. show sizes the box, paint draws it, pressKey scrolls the text and
 * hide closes it and empties the pager. All three do nothing while visible is false. Colours come
 * from static arrays shared by every instance. When AppController.rotated is true, the screen width
 * and height are swapped everywhere.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Theme {
    public boolean visible = false;
    public TextPager content;
    public Font font;
    private int width;
    private int height;
    /**
     * Red, green and blue components used by paint on every frame, so a change affects every open
     * box at once.
     */
    public static short[] bgColor = new short[3];
    public static short[] textColor = new short[3];

    public Theme() {
        this.content = new TextPager(1, 1);
        this.font = TextUtil.fontForSize(0);
    }

    /**
     * Starts from four fifths of the screen in each direction. For example, 240x320 gives 240-48 =
     * 192 and 320-64 = 256. The pager then shrinks the box to its preferred size, and the footer
     * height is added. Entries are appended, so call hide before showing new text.
     */
    public final void show(String title, String text) {
        if (AppController.rotated) {
            this.width = AppController.screenHeight;
            this.height = AppController.screenWidth;
        } else {
            this.width = AppController.screenWidth;
            this.height = AppController.screenHeight;
        }
        this.width -= this.width / 5;
        this.height -= this.height / 5;
        this.content.setSize(this.width, this.height);
        this.content.addEntry(title, text);
        int[] tmpSize = this.content.getPreferredSize();
        this.width = tmpSize[0];
        this.height = tmpSize[1];
        this.content.setSize(this.width, this.height);
        // leave room for the footer line below the content
        this.height += 2 + this.font.getHeight();
        this.visible = true;
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            this.content.setTextColor(textColor[0], textColor[1], textColor[2]);
            int x = 0;
            int y = 0;
            if (!AppController.rotated) {
                // The 2-pixel pull-back centres the frame, which is 4 pixels larger than the
                // content in each direction.
                x = ((AppController.screenWidth - this.width) / 2) - 2;
                y = ((AppController.screenHeight - this.height) / 2) - 2;
            } else {
                x = ((AppController.screenHeight - this.width) / 2) - 2;
                y = ((AppController.screenWidth - this.height) / 2) - 2;
            }
            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            g.fillRect(x, y, this.width + 4, this.height + 4);
            g.setColor(textColor[0], textColor[1], textColor[2]);
            g.setFont(this.font);
            // The footer is centred across the frame and sits on its bottom edge. This is the
            // strip that show reserved by adding the font height plus 2.
            g.drawString(StringTable.strings[86], x + ((this.width + 4 - this.font.stringWidth(StringTable.strings[86])) / 2), y + (this.height + 4) - this.font.getHeight(), 0);
            g.drawRect(x, y, this.width + 4, this.height + 4);
            this.content.paint(g, x + 2, y + 2);
        }
    }

    public final void pressKey(int keyCode, int gameAction) {
        if (!this.visible) {
            return;
        }
        // Codes 50 and 56 are the keypad keys 2 and 8. Game actions 1 and 6 are Canvas.UP and
        // Canvas.DOWN.
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            this.content.scrollUp();
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            this.content.scrollDown();
        }
    }

    public final void hide(int keyCode, int gameAction) {
        // Closes on keypad 5 (code 53), Canvas.FIRE (8) or TextUtil.clearKey.
        if (this.visible && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == TextUtil.clearKey)) {
            this.visible = false;
            this.content.clear();
        }
    }

    public static void cleanup() {
        bgColor = new short[3];
        textColor = new short[3];
    }
}
