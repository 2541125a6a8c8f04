package app;

import javax.microedition.lcdui.Canvas;

/**
 * Base of the application's canvases: hands every key event on to the on... methods.
 */
public abstract class BaseCanvas extends Canvas {

	protected void keyPressed(int k) {
		onKeyPressed(k);
	}

	protected void keyRepeated(int k) {
		onKeyRepeated(k);
	}

	protected void keyReleased(int k) {
		onKeyReleased(k);
	}

	public abstract void onKeyPressed(int k);

	public abstract void onKeyRepeated(int k);

	public abstract void onKeyReleased(int k);

}
