import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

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
	StoryScene storyScene;
	MapScreen mapScreen;
	/** The screen the loop drives. */
	BaseScreen currentScene;
	/** The purchase prompt's pending message; the logo phase drops it once a message was sent. */
	Object cachedSprite;
	/** The purchase prompt's billing number: the MIDlet property Purchase-SMS, or one handed on. */
	private String smsNumber;
	/** The prompt's result line (saveMessages), shown for volumeTimer frames; null while it asks. */
	private String promptText;
	private boolean sending;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		buffer = Image.createImage(canvasWidth, canvasHeight);
		graphics = buffer.getGraphics();
		Npc.shown = new boolean[400];
		Npc.npcRedirect = new short[400];
		for (int i = 0; i < 400; i++) {
			Npc.shown[i] = true;
			Npc.npcRedirect[i] = -1;
		}
		smsNumber = midlet.getAppProperty("Purchase-SMS");
		MonsterType.initTypes();
		// The six herbs, in herbNames order: 0-1 restore HP, 2-3 SP, 4-5 both.
		GameData.items = new Character[6];
		for (int i = 0; i < 6; i++) {
			Character herb = new Character();
			herb.itemType = (byte) i;
			herb.hpAmount = (short) (i < 2 ? 100 + 200 * i : i < 4 ? 0 : 100 * (i - 3));
			herb.mpAmount = (short) (i < 2 ? 0 : i < 4 ? 30 + 60 * (i - 2) : 30 * (i - 3));
			GameData.items[i] = herb;
		}
		transition = new TransitionScene();
		menuScreen = new GameScreen();
		storyScene = new StoryScene();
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
					if (BaseScreen.pendingSound) {
						if (key[1] == 1) {
							promptKey(translate(key[0]));
						}
					} else if (key[1] == 1) {
						currentScene.handleKeyPress(translate(key[0]));
					} else {
						currentScene.handleKeyRelease(translate(key[0]));
					}
				}
				// Each frame starts with the whole screen as the clip and no translation; the screens leave theirs set.
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				currentScene.render();
				if (BaseScreen.pendingSound) {
					drawPrompt();
				}
				update();
				if (sending) {
					sendPurchase();
				}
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
		if (number != null) {
			smsNumber = number;
			cachedSprite = text;
		}
	}

	/** The purchase prompt over the current screen: the row's title and description, or its result. */
	private void drawPrompt() {
		String[] row = GameData.rewardTexts[BaseScreen.volumeLevel];
		if (row.length == 0 || promptText != null && --BaseScreen.volumeTimer < 0) {
			promptText = null;
			currentScene.resetState();
			return;
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0x102040);
		graphics.fillRect(20, 110, 200, 100);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(20, 110, 199, 99);
		graphics.setFont(GameData.font);
		if (promptText != null) {
			graphics.drawString(promptText, 120, 150, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString(row[0], 120, 120, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(row[1], 120, 150, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Back closes the prompt; confirm shows saveMessages[0] and sends after that frame. */
	private void promptKey(int key) {
		if (promptText != null) {
			return;
		}
		if (key == -7) {
			currentScene.resetState();
		} else if (key == -6) {
			promptText = GameData.saveMessages[0][0];
			BaseScreen.volumeTimer = 20;
			sending = true;
		}
	}

	/** Sends the row's code by SMS; only an answered send runs the row's reward, once. */
	private void sendPurchase() {
		sending = false;
		int row = BaseScreen.volumeLevel;
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + smsNumber);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(cachedSprite != null ? (String) cachedSprite : String.valueOf(GameData.rewardIds[row][0]));
			try {
				currentScene.sendMessage(connection, message);
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			promptText = GameData.saveMessages[1][0];
			return;
		}
		cachedSprite = null;
		reward(currentScene, row);
		promptText = GameData.saveMessages[2][0];
	}

	/** The reward callbacks of BaseScreen, in the order of GameData.rewardTexts' rows. */
	private static void reward(BaseScreen s, int row) {
		switch (row) {
		case 0: s.toggleFlag0(); break;
		case 1: s.updateRecords(3); break;
		case 2: s.toggleFlag2(GameData.rewardIds[2]); break;
		case 3: s.setPhase(4); break;
		case 4: s.toggleFlag4(0); break;
		case 5: s.toggleFlag5(); break;
		case 6: s.toggleFlag6(); break;
		case 7: s.toggleFlag7(); break;
		case 8: s.onIdle(); break;
		case 9: s.openMenu(); break;
		case 10: s.toggleFlag10(); break;
		case 11: s.toggleFlag11(); break;
		case 12: s.onTick(0); break;
		case 13: s.toggleFlag13(); break;
		case 14: s.onSelect(0); break;
		case 15: s.toggleFlag15(); break;
		case 16: s.toggleFlag16(); break;
		case 17: s.toggleFlag17(); break;
		case 18: s.toggleFlag18(); break;
		case 19: s.resetCounter(); break;
		case 20: s.toggleFlag20(); break;
		default: s.toggleFlag21(); break;
		}
	}
}
