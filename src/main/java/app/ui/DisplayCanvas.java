/*
 * Full-screen canvas that paints one of three screens picked by mode (0 splash with logo and
 * progress text, 1 the controller's playbackView, 2 its menuScreen) and routes key presses,
 * repeats and releases to that screen, or to a Theme overlay while the overlay is visible. When
 * AppController.rotated is set, panels draw into an off-screen image with swapped dimensions,
 * which is then blitted turned 90 degrees. The painting flag spans each paint call, and key
 * handlers ignore input while it is set. setMode loads the splash resources when mode 0 is entered
 * and drops them when mode 0 is left.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.BaseCanvas;
import app.CommandInterceptor;

public final class DisplayCanvas extends BaseCanvas {

    /**
     * Selects the screen drawn by paint and the key target: 0 splash, 1 primary panel, 2 secondary
     * panel; any other value paints nothing and sends keys nowhere.
     */
    public byte mode;
    public boolean keyDown = false;
    private Image logo;
    /**
     * Key code of the key currently held, 0 when none; repeat and release events for any other
     * code are ignored.
     */
    private int heldKey = 0;
    private Graphics bufferGraphics;
    /**
     * True only inside paint; key handlers test it so no event is dispatched mid-frame.
     */
    private boolean painting;
    private Image buffer;
    private Font font;
    private Theme overlay;
    private String dots;
    private String message;
    private AppController controller;

    public DisplayCanvas(AppController controller) {
        this.heldKey = 0;
        this.controller = controller;
        setFullScreenMode(true);
        // mode is still its default 0 here, so setMode runs releaseResources and then
        // loadResources, leaving the logo and font ready for the first splash paint.
        setMode((byte) 0);
        this.painting = false;
        this.overlay = new Theme();
    }

    public final void paint(Graphics g) {
        // A hidden canvas or a nested paint call frees the rotation buffer and draws nothing.
        if (!isShown() || painting) {
            releaseBuffer();
            return;
        }
        painting = true;
        // Must run before dispatch, because the rotated panels draw into bufferGraphics.
        ensureBuffer();
        switch (this.mode) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawPrimaryPanel(g);
                break;
            case 2:
                drawSecondaryPanel(g);
                break;
        }
        painting = false;
    }

    public final void onKeyPressed(int keyCode) {
        if (painting) {
            return;
        }
        // Only one key is tracked, so keyReleased is called for the old key before heldKey is
        // overwritten.
        if (this.heldKey != 0) {
            keyReleased(heldKey);
        }
        this.heldKey = keyCode;
        keyDown = true;
        int gameAction = 0;
        try {
            // getGameAction may throw for unmapped codes, in which case gameAction stays 0; key
            // code 13 is forced to FIRE either way.
            gameAction = this.getGameAction(keyCode);
            if (keyCode == 13) {
                gameAction = FIRE;
            }
        } catch (Exception e) {
        }
        if (this.overlay.visible) {
            this.overlay.pressKey(keyCode, gameAction);
        } else {
            switch (this.mode) {
                case 1:
                    // In mode 1, left and right keys go to menuScreen when AppController.platform
                    // is 0; every other key goes to playbackView.
                    if ((keyCode == TextUtil.leftKey | keyCode == TextUtil.rightKey)
                            & AppController.platform == 0) {
                        this.controller.menuScreen.handleKey(TextUtil
                                .keyToDigit(keyCode), gameAction);
                    } else {
                        this.controller.playbackView.keyPressed(TextUtil
                                .keyToDigit(keyCode), gameAction);
                    }
                    break;
                case 2:
                    this.controller.menuScreen.handleKey(TextUtil
                            .keyToDigit(keyCode), gameAction);
                    break;
            }
        }
        repaint();
    }

    public final void onKeyRepeated(int keyCode) {
        // Repeats count only for the key recorded by the last press while keyDown is set.
        if (painting || !keyDown || heldKey != keyCode) {
            return;
        }
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
            if (keyCode == 13) {
                gameAction = FIRE;
            }
        } catch (Exception e) {
        }
        if (this.overlay.visible) {
            this.overlay.pressKey(keyCode, gameAction);
        } else {
            switch (this.mode) {
                case 1:
                    if ((keyCode == TextUtil.leftKey | keyCode == TextUtil.rightKey)
                            & AppController.platform == 0) {
                        this.controller.menuScreen.repeatKey(TextUtil
                                .keyToDigit(keyCode), gameAction);
                    } else {
                        this.controller.playbackView.keyRepeated(TextUtil
                                .keyToDigit(keyCode), gameAction);
                    }
                    break;
                case 2:
                    this.controller.menuScreen.repeatKey(TextUtil
                            .keyToDigit(keyCode), gameAction);
                    break;
            }
        }
        repaint();
    }

    public final void onKeyReleased(int keyCode) {
        if (painting || !keyDown || heldKey != keyCode) {
            return;
        }
        // heldKey is cleared before dispatch, so a later press does not release this key a second
        // time.
        heldKey = 0;
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
            if (keyCode == 13) {
                gameAction = FIRE;
            }
        } catch (Exception e) {
        }
        if (this.overlay.visible) {
            // On release the overlay gets hide instead of pressKey.
            this.overlay.hide(keyCode, gameAction);
        } else {
            switch (this.mode) {
                case 1:
                    if ((keyCode == TextUtil.leftKey | keyCode == TextUtil.rightKey)
                            & AppController.platform == 0) {
                        this.controller.menuScreen.releaseKey(TextUtil
                                .keyToDigit(keyCode), gameAction);
                    } else {
                        this.controller.playbackView.keyReleased(TextUtil
                                .keyToDigit(keyCode), gameAction);
                    }
                    break;
                case 2:
                    this.controller.menuScreen.releaseKey(TextUtil
                            .keyToDigit(keyCode), gameAction);
                    break;
            }
        }
        keyDown = false;
        repaint();
    }

    public final void setMode(byte newMode) {
        // Leaving the splash drops its logo, font, message and dots, even when newMode is also 0;
        // the next check then reloads them.
        if (this.mode == 0) {
            releaseResources();
        }
        if (newMode == 0) {
            loadResources();
        }
        this.mode = newMode;
    }

    // The off-screen buffer is only kept while the rotated display is in use.
    private void ensureBuffer() {
        // Without rotation the buffer is not needed and is dropped if present.
        if (!AppController.rotated) {
            if (this.buffer != null) {
                this.bufferGraphics = null;
                this.buffer = null;
            }
            return;
        }
        if (this.buffer == null) {
            // The buffer swaps width and height: on a 240x320 screen it is 320x240, and
            // TRANS_ROT90 turns it back into 240x320 when drawn.
            this.buffer = Image.createImage(AppController.screenHeight,
                    AppController.screenWidth);
            this.bufferGraphics = this.buffer.getGraphics();
        }
    }

    public final void releaseBuffer() {
        this.bufferGraphics = null;
        this.buffer = null;
        // A collection is requested right after dropping the buffer references, to reclaim the
        // image.
        System.gc();
    }

    private void drawPrimaryPanel(Graphics g) {
        if (this.controller.playbackView != null) {
            if (!AppController.rotated) {
                this.controller.playbackView.draw(g);
                this.drawOverlay(g);
                return;
            }
            // Rotated path: the panel and overlay draw into the buffer first, then the whole
            // buffer is copied to the screen turned 90 degrees.
            this.controller.playbackView.draw(this.bufferGraphics);
            this.drawOverlay(this.bufferGraphics);
            g.drawRegion(this.buffer, 0, 0, AppController.screenHeight,
                    AppController.screenWidth, Sprite.TRANS_ROT90, 0, 0,
                    0);
        }
    }

    private void drawSecondaryPanel(Graphics g) {
        if (this.controller.menuScreen != null) {
            if (!AppController.rotated) {
                this.controller.menuScreen.draw(g);
                this.drawOverlay(g);
                return;
            }
            this.controller.menuScreen.draw(this.bufferGraphics);
            this.drawOverlay(this.bufferGraphics);
            g.drawRegion(this.buffer, 0, 0, AppController.screenHeight,
                    AppController.screenWidth, Sprite.TRANS_ROT90, 0, 0,
                    0);
        }
    }

    /**
     * Hands title and body to the overlay and repaints; while overlay.visible is set, the overlay
     * takes all key events and is drawn on top of the current screen.
     */
    public final void showMessage(String title, String body) {
        this.overlay.show(title, body);
        this.repaint();
    }

    private void drawOverlay(Graphics g) {
        if (this.overlay.visible) {
            this.overlay.paint(g);
        }
    }

    private void loadResources() {
        try {
            // A load failure is swallowed and leaves logo null, which drawSplash then skips.
            this.logo = CommandInterceptor.loadImage("/logo.png",
                    98, 0);
        } catch (Exception e) {
        }
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // dots starts empty so animateDots begins its cycle from no dots.
        this.dots = "";
    }

    private void releaseResources() {
        this.logo = null;
        this.font = null;
        this.message = null;
        this.dots = null;
    }

    private void drawSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, AppController.screenWidth,
                AppController.screenHeight);
        // The logo is centred on screen.
        if (logo != null) {
            g.drawImage(this.logo,
                    (AppController.screenWidth - this.logo.getWidth()) / 2,
                    (AppController.screenHeight - this.logo.getHeight()) / 2,
                    0);
        }
        // setMode may release the font and message on another thread while the splash is drawn
        String message = this.message;
        Font font = this.font;
        if (message != null && font != null) {
            g.setColor(246, 136, 46);
            g.setFont(font);
            // The x position is centred on the message without the dots, so the growing dots
            // extend to the right without moving the text; the baseline sits 6 px above the font's
            // height from the bottom.
            g.drawString(message + this.dots,
                    (AppController.screenWidth - font
                            .stringWidth(message)) / 2,
                    AppController.screenHeight - font.getHeight() - 6, 0);
        }
        this.drawOverlay(g);
    }

    public final void animateDots() {
        // Cycles "", ".", "..", "..." and back to "" on successive calls, repainting each time.
        if (this.dots.length() < 3) {
            this.dots = this.dots + ".";
        } else {
            this.dots = "";
        }
        this.repaint();
    }

    public final void setMessage(String newMessage) {
        this.message = null;
        this.message = newMessage;
        // Repaints at once so the new text shows on the splash.
        this.repaint();
    }
}
