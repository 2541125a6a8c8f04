/*
 * Full-screen canvas with an animated bar display mirrored around a baseline; the bar heights come
 * from Random, not from the audio. start() launches a thread that repaints every 55 ms while
 * running. Each paint raises random bars when controller.playback.isStarted(), otherwise it clears
 * them. It then draws the bars with peak markers and overlays a short-lived centred message. Keys
 * 0, 3 and clear stop the thread and return to the full-screen view, and star suspends. Holding
 * the alternate down or up keys changes track, and holding pound toggles a lock that makes key
 * presses do nothing.
 */
package app.ui;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.BaseCanvas;

public final class SpectrumVisualizer extends BaseCanvas implements Runnable {

    /**
     * RGB components as separate shorts, static and shared; cleanup restores the defaults.
     */
    public static short[] bckgrndColor = new short[] {
            0, 0, 0
        };
    public static short[] barColor = new short[] {
            251, 132, 45
        };
    public AppController controller;
    private Font font;
    private Random random;
    private boolean running;
    private int barCount;
    private int baseline;
    private boolean locked;
    private String message;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int messageHeight;
    private Thread thread;
    private int peakFall;
    private int barRise;
    private int barFall;
    /**
     * Frames since showMessage reset it to 0, capped at 20; it starts at 20 so no message shows at
     * first.
     */
    private byte messageTicks;
    /**
     * Repeat events since the last press or release, capped at 10; actions fire only when it is
     * exactly 3, so a held key acts once.
     */
    private byte repeatCount;
    /**
     * barCount is still 0 when these initializers run, so they hold empty arrays until layoutBars
     * replaces them in the constructor.
     */
    private int[] levels = new int[barCount];
    private int[] peaks = new int[barCount];

    public SpectrumVisualizer(AppController controller) {
        setFullScreenMode(true);
        this.running = false;
        this.locked = false;
        this.messageTicks = 20;
        this.random = new Random();
        this.font = TextUtil.fontForSize(1);
        this.thread = new Thread(this);
        // Runs after setFullScreenMode so getWidth and getHeight give the full-screen size.
        layoutBars();
        this.controller = controller;
    }

    public final void paint(Graphics g) {
        if (isShown()) {
            // Any exception while drawing is swallowed, so that frame is simply lost.
            try {
                drawSpectrum(g);
                // The increment comes before the visibility test: after showMessage sets 0, the
                // box shows on the paints where the count reaches 1 to 14.
                if (this.messageTicks < 20) {
                    this.messageTicks++;
                }
                // The message stays visible for the first 15 frames after it was set.
                if ((this.messageTicks < 15) & (this.message != null)) {
                    g.setColor(bckgrndColor[0], bckgrndColor[1], bckgrndColor[2]);
                    // The box starts 3 px left of and above the text and grows by 3 px; the fill
                    // hides the bars behind the message.
                    g.fillRect(this.messageX - 3, this.messageY - 3, this.messageWidth + 3, this.messageHeight + 3);
                    g.setColor(barColor[0], barColor[1], barColor[2]);
                    g.drawRect(this.messageX - 3, this.messageY - 3, this.messageWidth + 3, this.messageHeight + 3);
                    g.setFont(this.font);
                    g.drawString(this.message, this.messageX, this.messageY, 0);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        while (this.running) {
            repaint();
            try {
                // A 55 ms pause caps the redraw rate at about 18 frames per second.
                Thread.sleep(55);
            } catch (Exception e) {
            }
        }
    }

    public final void onKeyPressed(int keyCode) {
        this.repeatCount = 0;
        // The lock blocks presses only; repeat handling still runs, so holding pound can unlock.
        if (this.locked) {
            return;
        }
        int digit;
        if ((digit = TextUtil.keyToDigit(keyCode)) == KEY_NUM0
                | digit == KEY_NUM3 | digit == TextUtil.clearKey) {
            // stop waits for the render thread to end before the view changes.
            stop();
            this.controller.showFullScreen();
        } else {
            if (digit == KEY_STAR) {
                this.controller.suspend();
            }
        }
    }

    public final void onKeyRepeated(int keyCode) {
        if (this.repeatCount < 10) {
            this.repeatCount++;
        }
        int digit;
        if ((digit = TextUtil.keyToDigit(keyCode)) == TextUtil.downAltKey) {
            if (this.repeatCount == 3) {
                this.controller.playback.playNext(false);
            }
        } else if (digit == TextUtil.upAltKey) {
            if (this.repeatCount == 3) {
                this.controller.playback.playPrevious();
            }
        } else if (digit == KEY_POUND) {
            if ((this.repeatCount == 3) & this.locked) {
                showMessage(StringTable.strings[160]);
                this.locked = false;
            } else if ((this.repeatCount == 3) & !this.locked) {
                showMessage(StringTable.strings[159]);
                this.locked = true;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
        this.repeatCount = 0;
        if (this.locked) {
            return;
        }
    }

    public final void start() {
        this.running = true;
        // The Thread object is made once in the constructor, and a Java thread can be started only
        // once.
        this.thread.start();
    }

    private void stop() {
        this.running = false;
        try {
            this.thread.join();
        } catch (Exception e) {
        }
    }

    private int nextRandom(int n) {
        int val;
        // nextInt() % n can be negative, so the sign is flipped to give 0 to n-1; for n = 5, -7 %
        // 5 = -2 becomes 2.
        if ((val = this.random.nextInt() % n) < 0) {
            val *= -1;
        }
        return val;
    }

    private void showMessage(String msg) {
        if (msg != null) {
            this.message = null;
            this.message = msg;
            this.messageWidth = this.font.stringWidth(this.message);
            this.messageHeight = this.font.getHeight();
            this.messageX = (AppController.screenWidth - this.messageWidth) / 2;
            this.messageY = (AppController.screenHeight - this.messageHeight) / 2;
            this.messageTicks = 0;
        }
    }

    // Bars are 8 px apart and mirrored around the baseline.
    private void layoutBars() {
        // Example: a 240x320 canvas gives 30 bars, baseline 150, peakFall 3, barFall 5 and barRise
        // 18.
        this.barCount = getWidth() / 8;
        this.baseline = getHeight() / 2 - 10;
        this.peakFall = this.baseline / 45;
        this.barFall = this.baseline / 28;
        this.barRise = this.baseline / 8;
        this.levels = null;
        this.peaks = null;
        this.levels = new int[this.barCount];
        this.peaks = new int[this.barCount];
    }

    private void updateLevels() {
        for (int b1 = 0; b1 < this.levels.length; b1++) {
            this.levels[b1] -= this.barFall;
            if (this.levels[b1] < 0) {
                this.levels[b1] = 0;
            }
        }
        // The bound is drawn again on every pass, so the number of raised bars varies from frame
        // to frame.
        for (int d1 = 0; d1 < nextRandom(this.barCount); d1++) {
            int x1 = nextRandom(this.barCount);
            this.levels[x1] += this.barRise;
            // A bar never rises past the baseline, so the mirrored pair stays within about twice
            // its height.
            if (this.levels[x1] > this.baseline) {
                this.levels[x1] = this.baseline;
            }
        }
        updatePeaks();
    }

    private void clearLevels() {
        for (int x0 = 0; x0 < this.levels.length; x0++) {
            this.levels[x0] = 0;
        }
        updatePeaks();
    }

    private void updatePeaks() {
        for (int x0 = 0; x0 < this.peaks.length; x0++) {
            this.peaks[x0] -= this.peakFall;
            if (this.levels[x0] > this.peaks[x0]) {
                // A peak that a bar passes jumps to one above the bar, and otherwise sinks by
                // peakFall each frame.
                this.peaks[x0] = this.levels[x0] + 1;
            }
        }
    }

    private void drawSpectrum(Graphics graphics) {
        if (this.controller.playback.isStarted()) {
            updateLevels();
        } else {
            clearLevels();
        }
        graphics.setColor(bckgrndColor[0], bckgrndColor[1], bckgrndColor[2]);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(barColor[0], barColor[1], barColor[2]);
        for (int x0 = 0; x0 < this.barCount; x0++) {
            // Each bar is 7 px wide in an 8 px slot, leaving a 1 px gap; the first rect grows up
            // from the baseline and the second mirrors it downward.
            graphics.fillRect(x0 * 8, this.baseline - this.levels[x0], 7, this.levels[x0]);
            graphics.fillRect(x0 * 8, this.baseline, 7, this.levels[x0]);
            graphics.drawLine(x0 * 8, this.baseline - this.peaks[x0], x0 * 8 + 6,
                    this.baseline - this.peaks[x0]);
            graphics.drawLine(x0 * 8, this.baseline + this.peaks[x0], x0 * 8 + 6,
                    this.baseline + this.peaks[x0]);
        }
        graphics.setColor(bckgrndColor[0], bckgrndColor[1], bckgrndColor[2]);
        // Background lines every 4 px give the bars a striped look. The peaks are drawn again
        // afterwards so no stripe covers them.
        for (int y0 = 0; y0 <= getHeight(); y0 += 4) {
            graphics.drawLine(0, y0, getWidth(), y0);
        }
        graphics.setColor(barColor[0], barColor[1], barColor[2]);
        for (int x1 = 0; x1 < this.barCount; x1++) {
            graphics.drawLine(x1 * 8, this.baseline - this.peaks[x1], x1 * 8 + 6, this.baseline
                    - this.peaks[x1]);
            graphics.drawLine(x1 * 8, this.baseline + this.peaks[x1], x1 * 8 + 6, this.baseline
                    + this.peaks[x1]);
        }
    }

    /**
     * Restores both shared colour arrays to their initial values.
     */
    public static void cleanup() {
        bckgrndColor = new short[] {
                0, 0, 0
            };
        barColor = new short[] {
                251, 132, 45
            };
    }
}
