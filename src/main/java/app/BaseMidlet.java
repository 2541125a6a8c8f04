package app;

import javax.microedition.midlet.MIDlet;

/**
 * Base of the application's MIDlet. The two int arguments of the constructor are ignored.
 */
public abstract class BaseMidlet extends MIDlet {

	protected BaseMidlet(int a, int b) {
		super();
	}

}
