/*
 * Forwards start, pause and destroy events of the application lifecycle to a single AppController
 * created in the constructor.
 */
package app.ui;

import app.BaseMidlet;

public
class
KDPlayer
extends
BaseMidlet implements Runnable {

private final AppController player;
private boolean firstStart = true;

	public
	KDPlayer() {
		super(98, 0);
		player = new AppController(this);
	}

	public
	void
	startApp() {
		// Only the first start runs initialize on a new thread; later resumes call it directly on
		// the caller's thread.
		if (firstStart) {
			new Thread(this).start();
			firstStart = false;
		} else {
			player.initialize();
		}
	}

	public
	void
	pauseApp() {
		player.rememberDisplayable();
	}

	public
	void
	destroyApp(boolean unconditional) {
		player.shutdown();
		player.releaseResources();
	}

	public
	void
	run() {
		player.initialize();
	}

	public
	void
	quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
