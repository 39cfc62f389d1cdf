import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and main loop. Every screen draws into a 240x320 off-screen buffer through
 * graphics; the loop hands the queued keys to the current screen, renders it once and shows the
 * frame.
 */
public class GameCanvas extends Canvas implements Runnable {
	static int canvasWidth = 240;
	static int canvasHeight = 320;
	/** Scroll position of BaseScreen.drawScrollingText; setMode restarts it. */
	static int scrollTick;
	/** Frames drawn so far, kept >= 0. */
	static int frameCounter;
	private static final Random random = new Random();

	MIDlet midlet;
	Graphics graphics;
	private final Image buffer;
	boolean paused;
	boolean exitRequested;
	private Thread loop;
	/** Key events waiting for the loop: {code, 1 for a press or 0 for a release}. */
	private final Vector keys = new Vector();

	TransitionScene transition;
	GameScreen menuScreen;
	StoryScene stateScreen;
	MapScreen mapScreen;
	/** The screen the loop drives. */
	BaseScreen currentScene;
	/** Set by the purchase prompt; the logo phase drops it once a message was sent. */
	Object cachedSprite;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		buffer = Image.createImage(canvasWidth, canvasHeight);
		graphics = buffer.getGraphics();
		Npc.occupied = new boolean[400];
		Npc.npcRedirect = new short[400];
		for (int i = 0; i < 400; i++) {
			Npc.occupied[i] = true;
			Npc.npcRedirect[i] = -1;
		}
		MonsterType.initTypes();
		// The six herbs, in herbNames order: 0-1 restore HP, 2-3 SP, 4-5 both.
		GameData.characters = new Character[6];
		for (int i = 0; i < 6; i++) {
			Character herb = new Character();
			herb.itemType = (byte) i;
			herb.hpAmount = (short) (i < 2 ? 100 + 200 * i : i < 4 ? 0 : 100 * (i - 3));
			herb.mpAmount = (short) (i < 2 ? 0 : i < 4 ? 30 + 60 * (i - 2) : 30 * (i - 3));
			GameData.characters[i] = herb;
		}
		transition = new TransitionScene();
		menuScreen = new GameScreen();
		stateScreen = new StoryScene();
		mapScreen = new MapScreen();
		menuScreen.setScene(this);
		menuScreen.loadUiImages();
		menuScreen.loadLogos();
		currentScene = menuScreen;
	}

	/** Runs on every start and resume; the loop thread is started only once. */
	public void start() {
		paused = false;
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public void run() {
		while (!exitRequested) {
			long begin = System.currentTimeMillis();
			if (!paused) {
				while (!keys.isEmpty()) {
					int[] key = (int[]) keys.elementAt(0);
					keys.removeElementAt(0);
					if (key[1] == 1) {
						currentScene.handleKeyPress(translate(key[0]));
					} else {
						currentScene.handleKeyRelease(translate(key[0]));
					}
				}
				currentScene.render();
				update();
				frameCounter = (frameCounter + 1) & 0x7FFFFFFF;
			}
			long wait = 60 - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
		currentScene.stopAllSounds();
		midlet.notifyDestroyed();
	}

	/** The help text's keys: OK, * and 5 confirm; 2/8/4/6 move; # goes back. */
	private static int translate(int key) {
		switch (key) {
		case -5:
		case KEY_STAR:
		case KEY_NUM5:
			return -6;
		case KEY_NUM2:
			return -1;
		case KEY_NUM8:
			return -2;
		case KEY_NUM4:
			return -3;
		case KEY_NUM6:
			return -4;
		case KEY_POUND:
			return -7;
		default:
			return key;
		}
	}

	protected void keyPressed(int keyCode) {
		keys.addElement(new int[] { keyCode, 1 });
	}

	protected void keyReleased(int keyCode) {
		keys.addElement(new int[] { keyCode, 0 });
	}

	/** Shows the current frame at once. */
	public void update() {
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Inclusive at both ends. */
	static int randomRange(int min, int max) {
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
	}

	/** Draws a save record's label on the loading screen. */
	void showRecord(SaveRecord record) {
		graphics.setColor(0xFFFFFF);
		graphics.drawString(record.label, 120, 160, Graphics.TOP | Graphics.HCENTER);
	}

	/** Hands a pending purchase number and text to the purchase prompt. */
	void load(String number, String text) {
	}
}
