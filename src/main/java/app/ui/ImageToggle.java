/*
 * Draws one of two images at a stored position, picked by useAlternate; if the image for the
 * current state is null, nothing is drawn.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageToggle {

    private int x;
    private int y;
    private Image normalImage;
    private Image alternateImage;
    /**
     * When true, draw uses the alternate image instead of the normal one.
     */
    public boolean useAlternate = false;

    public ImageToggle() {
        setPosition(0, 0);
    }

    public final void setImages(Image normal, Image alternate) {
        this.normalImage = normal;
        this.alternateImage = alternate;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        if (!this.useAlternate) {
            if (this.normalImage != null) {
                // Anchor 0 means the image's top-left corner sits at (x, y).
                g.drawImage(this.normalImage, this.x, this.y, 0);
            }
        } else if (this.alternateImage != null) {
            g.drawImage(this.alternateImage, this.x, this.y, 0);
        }
    }
}
