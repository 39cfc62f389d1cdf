import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Runs again on each resume, so the canvas is created once and then reused.
 */
public class GameAppBase extends MIDlet {
	/** Main game canvas / screen instance. */
	public GameCanvas gameScreen;

	/** Called by AMS when the app is paused (e.g. phone call). */
	protected void pauseApp() {
		gameScreen.paused = true;
		// Sounds are stopped before notifyPaused.
		gameScreen.currentScene.stopAllSounds();
		notifyPaused();
	}

	/** Called by AMS when the app is started or resumed. */
	protected void startApp() {
		if (this.gameScreen == null) {
			this.gameScreen = new GameCanvas(this);
		}

		Display.getDisplay(this).setCurrent(this.gameScreen);
		this.gameScreen.start();
	}

	/** Called by AMS when the app is being destroyed. */
	protected void destroyApp(boolean unconditional) {
		this.gameScreen = null;
	}
}
