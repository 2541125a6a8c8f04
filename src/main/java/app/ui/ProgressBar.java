/*
 * Renders a bar graphic into an off-screen image and copies it to the screen in paint. setImages
 * builds a private track image with the background drawn under the track, sizes the buffer to it
 * and records the fill image's size. redraw then draws the track and a slice of the fill image
 * proportional to progress over maxProgress in one of four directions. setProgress and setMargin
 * clamp their inputs and redraw only when a value changes. Before setImages the buffer is null, so
 * redraw and paint do nothing.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar {

    /**
     * 1 fills upward by shifting the whole fill image, 3 fills upward with a clipped region, 2
     * fills rightward with a region, and any other value fills rightward by shifting.
     */
    private byte fillDirection;
    /**
     * Filled length in pixels from the last redraw, margin included.
     */
    private int fillLength;
    private Image trackImage;
    private Image buffer;
    private Graphics bufferGraphics;
    private int progress;
    /**
     * Pixels added to every filled length, so even zero progress shows this much; negative values
     * become 0.
     */
    private short margin;
    private int imageWidth;
    private int imageHeight;
    /**
     * At least 1 after any setProgress, so the divisions in redraw are defined.
     */
    private int maxProgress;
    private int fillWidth;
    private int fillHeight;
    private int drawY;
    private int drawX;
    private Image fillImage;

    /**
     * The buffer takes the track image's size, or 1 by 1 when there is no track; it must be
     * rebuilt after trackImage changes.
     */
    private void createBuffer() {
        if (trackImage != null) {
            imageWidth = trackImage.getWidth();
            imageHeight = trackImage.getHeight();
        } else {
            imageWidth = 1;
            imageHeight = 1;
        }
        bufferGraphics = null;
        buffer = null;
        buffer = Image.createImage(imageWidth, imageHeight);
        bufferGraphics = buffer.getGraphics();
    }

    public ProgressBar() {
        margin = 0;
        progress = 0;
        maxProgress = 2;
    }

    /**
     * Reads the fill image's size, used as the region width or height in directions 3 and 2, with
     * 1 by 1 when there is no fill image.
     */
    private void measureTrack() {
        if (fillImage != null) {
            fillWidth = fillImage.getWidth();
            fillHeight = fillImage.getHeight();
        } else {
            fillWidth = 1;
            fillHeight = 1;
        }
    }

    /**
     * The track is copied into a new image of its own size, with backgroundImage drawn first when
     * present. A null track leaves no track image and a 1 by 1 buffer. Exceptions while building
     * are caught, so the bar keeps whatever was drawn so far.
     */
    public void setImages(Image backgroundImage, Image trackImage, Image fillImage, byte fillDirection) {
        this.fillImage = null;
        this.fillImage = fillImage;
    
        try {
            this.trackImage = null;
            if (trackImage != null) {
                this.trackImage = Image.createImage(trackImage.getWidth(), trackImage.getHeight());
    
                try {
                    if (backgroundImage != null) {
                        this.trackImage.getGraphics().drawImage(backgroundImage, 0, 0, 0);
                    }
                    this.trackImage.getGraphics().drawImage(trackImage, 0, 0, 0);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {}
    
        createBuffer();
        measureTrack();
    
        setFillDirection(fillDirection);
        redraw();
    }

    private void setFillDirection(byte fillDirection) {
        if (fillDirection != this.fillDirection) {
            this.fillDirection = fillDirection;
        }
    }

    public void setProgress(int maxProgress, int progress) {
        // Clamping: a maximum below 1 becomes 0 and a negative progress becomes 0. Progress above
        // a non-zero maximum is cut to the maximum, and with a zero maximum it becomes 0, after
        // which the maximum is set to 1. For example (10, 15) stores progress 10, and (0, 5)
        // stores progress 0 of 1, an empty bar.
        if (((maxProgress != this.maxProgress ? 1 : 0) | (progress != this.progress ? 1 : 0)) != 0) {
            this.maxProgress = maxProgress;
            this.progress = progress;
    
            if (this.maxProgress < 1) {
                this.maxProgress = 0;
            }
            
            if (this.progress < 0) {
                this.progress = 0;
            }
            
            if (((this.maxProgress < this.progress ? 1 : 0) & (this.maxProgress != 0 ? 1 : 0)) != 0) {
                this.progress = this.maxProgress;
            } else if (((this.maxProgress < this.progress ? 1 : 0) & (this.maxProgress == 0 ? 1 : 0)) != 0) {
                this.progress = 0;
            }
            
            if (this.maxProgress == 0) {
                this.maxProgress = 1;
            }
            
            redraw();
        }
    }

    /**
     * Compared before the cast to short; a changed value triggers a redraw.
     */
    public void setMargin(int margin) {
        if (this.margin != margin) {
            this.margin = (short) margin;
    
            if (this.margin < 0) {
                this.margin = 0;
            }
    
            redraw();
        }
    }

    /**
     * Only paint reads the position, so no redraw is needed.
     */
    public final void setPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    // Draws the track and the part of the fill image that matches the progress, in the fill direction
    private void redraw() {
        // The track is drawn before the fill on every redraw.
        if (buffer != null && bufferGraphics != null) {
            if (trackImage != null) {
                bufferGraphics.drawImage(trackImage, 0, 0, 0);
            }
            if (fillImage != null) {
                if (fillDirection == 1) {
                    // With height 50, margin 4 and progress 3 of 10, the length is 3 * 46 / 10 + 4
                    // = 17 and the image is drawn at y 33, so its top 17 rows show at the bottom
                    // of the buffer.
                    fillLength = progress * (imageHeight - margin) / maxProgress;
                    fillLength = fillLength + margin;
                    bufferGraphics.drawImage(fillImage, 0, imageHeight - fillLength, 0);
                } else if (fillDirection == 3) {
                    // The margin is taken off twice here; only the bottom fillLength rows of the
                    // fill image are drawn, in their own place, and a zero length draws nothing.
                    fillLength = progress * (imageHeight - margin * 2) / maxProgress;
                    fillLength = fillLength + margin;
                    if (fillLength != 0) {
                        bufferGraphics.drawRegion(fillImage, 0, imageHeight - fillLength, fillWidth, fillLength, 0, 0, imageHeight - fillLength, 0);
                    }
                } else if (fillDirection == 2) {
                    // With width 100, margin 2 and progress 5 of 10, the left 5 * 96 / 10 + 2 = 50
                    // columns of the fill image are drawn.
                    fillLength = progress * (imageWidth - margin * 2) / maxProgress;
                    fillLength = fillLength + margin;
                    if (fillLength != 0) {
                        bufferGraphics.drawRegion(fillImage, 0, 0, fillLength, fillHeight, 0, 0, 0, 0);
                    }
                } else {
                    // The image is shifted left by the unfilled width; with width 100, no margin
                    // and progress 1 of 4 it is drawn at x -75, showing its right 25 columns.
                    fillLength = progress * (imageWidth - margin) / maxProgress;
                    fillLength = fillLength + margin;
                    bufferGraphics.drawImage(fillImage, fillLength - imageWidth, 0, 0);
                }
            }
        }
    }

    /**
     * Copies the prepared buffer at the position from setPosition without recomputing anything.
     */
    public void paint(Graphics graphics) {
        if (buffer != null && bufferGraphics != null) {
            graphics.drawImage(buffer, drawX, drawY, 0);
        }
    }
}
