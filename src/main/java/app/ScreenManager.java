package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Wraps the MIDlet's Display.
 */
public final class ScreenManager {

	private final Display display;

	private ScreenManager(Display display) {
		this.display = display;
	}

	public static ScreenManager create(MIDlet m) {
		return new ScreenManager(Display.getDisplay(m));
	}

	/** Shows d; null sends the application to the background. */
	public void setCurrent(Displayable d) {
		display.setCurrent(d);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

}
