/*
 * Runs a scripted story sequence over a tile map: in DIALOG mode, render steps through
 * MapScriptLoader events and each opcode switches sceneState to speaker dialog, narration fades,
 * captions, stage loads or credits. The key handlers act according to sceneState and return to
 * DIALOG when a dialog, caption or narration finishes. Static scratch such as frameCounter,
 * dialogIndex and MapScriptLoader.eventIndex carries progress between frames, so each mode switch
 * resets it first. Separately, static vectors keep an item inventory that addItem and consumeItem
 * adjust and refreshVisibleEntries filters.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calvatec.SNS.calvatecSNSCenter;

/**
 * Mode codes stored in sceneState and passed to setMode; render and the key handlers dispatch on them.
 */
public class StoryScene extends BaseScreen {
	// game modes
	static final byte MAP = 0;
	static final byte DIALOG = 1;
	static final byte SPEAKER = 2;
	static final byte NARRATION = 3;
	static final byte CAPTION = 4;
	static final byte CLEAR = 5;
	static final byte GAME = 6;
	static final byte OVER = 7;
	static final byte LOAD = 8;
	static final byte CREDITS = 9;
	public static byte gameMode = 0;

	/**
	 * Set in setScene to a random value in the range given by stageMap.healthBar and
	 * stageMap.manaBar.
	 */
	public static byte tileIndex = -1;
	public Image[] tiles;
	/**
	 * Edge in pixels of the square tiles that splitTiles cuts out.
	 */
	static final int tileSize = 24;
	public static Vector pendingItems;
	/**
	 * Inventory of Header entries; addItem and consumeItem keep one entry per itemId with a
	 * quantity between 1 and 99.
	 */
	public static Vector eventList = new Vector();
	public static Vector statusEntries = new Vector();
	/**
	 * Holds the same Header objects as statusEntries whose itemId is 0 to 5, rebuilt by
	 * refreshVisibleEntries.
	 */
	public static Vector visibleEntries = new Vector();
	/**
	 * Shared scratch for the inventory methods; each of them sets currentEntry back to null when
	 * it finishes.
	 */
	public static Enumeration iterator;
	public static Header currentEntry;
	public static MapRenderer stageMap;
	public static PlayerCharacter hero = new PlayerCharacter();
	public static boolean heroWalking = false;

	// Scenario Variables
	static final int charsPerLine = 220 / GameData.hanCharWidth;
	/**
	 * Left margin that centres a full line on the 240-pixel screen: (240 - 13 * 16) / 2 = 16 for
	 * width 16.
	 */
	static final int textStartX = (240 - charsPerLine * GameData.hanCharWidth) / 2;
	/**
	 * Top of the first of the two text lines in the speaker box, 275 for width 16.
	 */
	static final int textBaseY = 307 - GameData.hanCharWidth * 2;
	static byte dialogIndex = 0;
	/**
	 * Values -2 and -1 are the two opening frames of a panel; from 0 it counts reveal or fade
	 * steps, depending on the mode.
	 */
	static short frameCounter = -2;
	/**
	 * Set once a speaker page has been drawn; handlePageKey ignores keys until then.
	 */
	static boolean pageDrawn;
	/**
	 * In speaker and caption modes each row is a name and a text; in narration each row is a group
	 * of lines shown together.
	 */
	static String[][] dialogLines = null;
	static byte spare;
	private String[] endingText;
	private boolean scrollDone = false;
	public static boolean enabled = true;
	public static byte phase2 = 0;
	public byte nextPhase = 0;
	static int[] sortKeys = null;
	int textLength;
	/**
	 * pageCount is the number of charsPerLine-sized lines in the current text, and pageIndex is
	 * the first of the two lines on screen.
	 */
	int pageCount;
	int pageIndex;
	/**
	 * Raised or lowered by 986895 (0x0F0F0F) per narration frame, which moves each RGB channel by
	 * 15.
	 */
	public int fadeColor;
	boolean fadeOut;
	int lineGroup;
	public static byte slotIndex = 0;
	String caption = null;

	/**
	 * Stacks one more of an id. The quantity starts at 1 and never rises above 99.
	 */
	public void addItem(short id) {
		// Stays true unless an entry with the same id is found.
		boolean newEntry = true;

		// An empty inventory gets a fresh vector and a first entry with quantity 1.
		if (statusEntries.size() != 0) {
			iterator = statusEntries.elements();

			while (iterator.hasMoreElements()) {
				currentEntry = (Header) iterator.nextElement();
				if (id != currentEntry.itemId)
					continue;
				newEntry = false;
				// At 99 the entry is found but left unchanged, so the extra item is not counted.
				if (currentEntry.quantity < 99)
					currentEntry.quantity += 1;
				break;
			}

			if (newEntry) {
				currentEntry = new Header();
				currentEntry.itemId = id;
				currentEntry.quantity = 1;
				statusEntries.addElement(currentEntry);
			}
		} else {
			statusEntries = new Vector();
			currentEntry = new Header();
			currentEntry.itemId = id;
			currentEntry.quantity = 1;
			statusEntries.addElement(currentEntry);
		}

		currentEntry = null;
	}

	/**
	 * Removes one of an id and drops its entry when the quantity reaches 0; an id that is not
	 * present leaves the inventory as it is.
	 */
	public void consumeItem(short id) {
		iterator = statusEntries.elements();

		while (iterator.hasMoreElements()) {
			currentEntry = (Header) iterator.nextElement();
			if (id != currentEntry.itemId)
				continue;
			currentEntry.quantity -= 1;
			if (currentEntry.quantity == 0)
				statusEntries.removeElement(currentEntry);
			break;
		}
		currentEntry = null;
	}

	public void refreshVisibleEntries() {
		if (visibleEntries == null) {
			visibleEntries = new Vector();
		} else if (!visibleEntries.isEmpty()) {
			visibleEntries.removeAllElements();
		}
		iterator = statusEntries.elements();

		while (iterator.hasMoreElements()) {
			currentEntry = (Header) iterator.nextElement();
			if (currentEntry.itemId >= 0 && currentEntry.itemId <= 5) {
				visibleEntries.addElement(currentEntry);
			}
		}
		currentEntry = null;
	}

	/**
	 * Starts in MAP mode; sceneRef and graphics stay unset until setScene runs.
	 */
	public StoryScene() {
		listItems = new Vector();
		stageMap = new MapRenderer(this);// create map render engine
		sceneState = MAP;
		statusFlag = 0x00;
	}

	/**
	 * Presses matter only in SPEAKER, NARRATION, CAPTION and CREDITS; map movement is stopped on
	 * key release instead.
	 */
	public void handleKeyPress(int keyCode) {
		switch (sceneState) {
			case SPEAKER:
				handlePageKey(keyCode);
				return;
			case NARRATION:
				handleFadeKey(keyCode);
				return;
			case CAPTION:
				handleCaptionKey(keyCode);
				return;
			case CREDITS:
				handleEndingKey(keyCode);
				return;
			default:
				return;
		}
	}

	public void render() {
		switch (sceneState) {
			case DIALOG:
				counter = 0;
				// When the current stage's events are exhausted, the next page's stage is built
				// and DIALOG starts again on it.
				if (MapScriptLoader.eventsDone) {
					resetStageData();
					currentPage += 1;
					createStage(currentPage);
					setMode(DIALOG);
					return;
				}
				try {
					script.updateEvents();
					// updateEvents can finish the script; in that case only actors are updated and
					// drawn this frame.
					if (MapScriptLoader.eventsDone) {
						hero.clearBlocked();
						updateActors();
						hero.updateMovement();
						drawActors();
						return;
					}
					// Opcodes 4, 8 and 16 fire only while hero.progress is within the event's
					// minPos..maxPos.
					switch (MapScriptLoader.events[MapScriptLoader.eventIndex].opcode) {
						case 0:
							if (dialogLines != null) {
								textLength = dialogLines[dialogIndex][1].length();
								// pageCount is the text length divided by charsPerLine, rounded
								// up, with at least 1: 30 characters at 13 per line give 29 / 13 +
								// 1 = 3, and an empty text gives 1.
								pageCount = Math.max(textLength - 1, 0) / charsPerLine + 1;
								pageIndex = 0;
								setMode(SPEAKER);
							}
							break;
						case 4:
							if (hero.progress >= MapScriptLoader.events[MapScriptLoader.eventIndex].minPos &&
									hero.progress <= MapScriptLoader.events[MapScriptLoader.eventIndex].maxPos) {
								sceneRef.transition.enterWithMode(this,
										sceneRef.mapScreen, (byte) 30);
							}
							break;
						case 8:
							if (hero.progress >= MapScriptLoader.events[MapScriptLoader.eventIndex].minPos &&
									hero.progress <= MapScriptLoader.events[MapScriptLoader.eventIndex].maxPos) {
								// Moves to another stage: the portrait cache is discarded and
								// reallocated with 29 slots, the stage comes from limit, and the
								// hero is placed by speed and argument, with argument 0 when it is
								// negative.
								short targetId = MapScriptLoader.events[MapScriptLoader.eventIndex].speed;
								for (int i = 0; i < headImages.length; ++i) {
									headImages[i] = null;
								}
								headImages = null;
								headImages = new Image[29];
								createStage(MapScriptLoader.events[MapScriptLoader.eventIndex].limit);
								if (MapScriptLoader.events[MapScriptLoader.eventIndex].argument < 0)
									hero.setTile(targetId, (byte) 0x00);
								else {
									hero.setTile(targetId, MapScriptLoader.events[MapScriptLoader.eventIndex].argument);
								}
								// The event index is advanced before the LOAD transition, so
								// advanceStage resumes at the event that follows.
								MapScriptLoader.eventIndex += 1;
								sceneRef.transition.enterWithMode(this,
										sceneRef.storyScene, LOAD);
								graphics.setColor(0x00);
								graphics.setClip(0, 0, 240, 320);
								graphics.fillRect(0, 0, 240, 320);
								return;
							}
							break;
						case 10:
							if (dialogLines != null) {
								setMode(CAPTION);
							}
							break;
						case 11:
							setEndingText();
							counter = 0;
							scrollDone = false;
							setMode(CREDITS);
							return;
						case 16:
							if (hero.progress >= MapScriptLoader.events[MapScriptLoader.eventIndex].minPos &&
									hero.progress <= MapScriptLoader.events[MapScriptLoader.eventIndex].maxPos) {
								if (dialogLines != null) {
									// At progress 0 narration fades in from black at once; at
									// other positions OVER is entered, and enterEnding then starts
									// narration.
									if (hero.progress == 0) {
										setMode(NARRATION);
										fadeColor = 0xFF000000;
										MapScriptLoader.eventIndex += 1;
										graphics.setColor(0x000000);
										graphics.setClip(0, 0, 240, 320);
										graphics.fillRect(0, 0, 240, 320);
										return;
									}
									setMode(OVER);
									fadeColor = 0x0F000000;
									MapScriptLoader.eventIndex += 1;
								}
							}
							break;
						default:
							break;
					}
					// Bounds-checked because the cases above may already have advanced eventIndex
					// to the end of the event array.
					if (MapScriptLoader.eventIndex < MapScriptLoader.events.length && MapScriptLoader.events[MapScriptLoader.eventIndex].finished) {
						MapScriptLoader.eventIndex += 1;
					}
					if (MapScriptLoader.eventIndex >= MapScriptLoader.events.length) {
						// Makes the next DIALOG frame load the next page's stage.
						MapScriptLoader.eventsDone = true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				hero.clearBlocked();
				updateActors();
				hero.updateMovement();
				drawActors();
				return;
			case SPEAKER:
				updateActors();
				drawActors();
				drawSpeakerDialog();
				return;
			case NARRATION:
				drawFadingText();
				return;
			case CAPTION:
				updateActors();
				drawActors();
				drawCaption();
				return;
			case CLEAR:
				setMode(GAME);
				counter = 0;
				return;
			case GAME:
				updateActors();
				drawActors();
				graphics.setClip(0, 0, 240, 320);
				sceneRef.transition.enterWithMode(this,
						sceneRef.mapScreen, (byte)0);
				return;
			case OVER:
				updateActors();
				drawActors();
				enterEnding();
				return;
			case LOAD:
				updateActors();
				drawActors();
				advanceStage();
				return;
			case CREDITS:
				if (!scrollDone)
					drawCredits();
				else {
					// Makes the return prompt blink by alternating white and black on each frame.
					if (counter % 2 == 0) {
						graphics.setColor(0xFFFFFF);
					} else
						graphics.setColor(0x000000);
					graphics.setFont(Font.getFont(0, 0, 8));
					graphics.drawString("按任意键返回...", halfWidth, 190,
							17);
				}
				++counter;
				return;
		}
	}

	public void handleKeyRelease(int keyCode) {
		if (sceneState == MAP)
			handleMapKeyRelease(keyCode);
	}

	/**
	 * Needs to run before render, since every drawing call uses the graphics taken from the
	 * canvas.
	 */
	public void setScene(GameCanvas canvas) {
		sceneRef = canvas;
		graphics = sceneRef.graphics;// get graphics object from canvas
		tileIndex = (byte) GameCanvas.randomRange(stageMap.healthBar,
				stageMap.manaBar);
	}

	public void update() {
		sceneRef.update();
	}

	public void resetStage(short id) {
		stageMap.tileMap = null;// reset data structure in map parser
		stageMap.setMap(id);// re-parse the specified map
		hero.state = 0;
		clearPending(id);
	}

	/**
	 * The id is not used; only listItems is emptied.
	 */
	public void clearPending(short id) {
		listItems.removeAllElements();
	}

	/**
	 * Cuts the image into tileSize squares stored row by row at row * cols + col. A 72 by 48 image
	 * gives 3 columns and 2 rows; the tile at row 1, column 2 goes to index 5 and is drawn at
	 * offset (-48, -24). Pixels beyond a multiple of 24 are dropped.
	 */
	public void splitTiles(Image image) {
		tiles = null;
		Object unusedInputImage = null;
		int rows = image.getHeight() / tileSize;
		byte cols = (byte) (image.getWidth() / tileSize);
		tiles = new Image[rows * cols];

		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				tiles[row * cols + col] = Image.createImage(tileSize, tileSize);
				tiles[row * cols + col].getGraphics().drawImage(image, -tileSize * col, -tileSize * row, Graphics.LEFT | Graphics.TOP);

			}
		}
	}

	private void handleMapKeyRelease(int keyCode) {
		switch (sceneState) {
			case MAP:
				switch (keyCode) {
					// track key release to stop movement
					case -4:
					case -3:
					case -2:
					case -1:
						hero.stopMoving();
						return;
					default:
						return;
				}
			default:
				return;
		}
	}

	/**
	 * Renders the map first, then steps each moving NPC; empty slots are skipped, and so is the
	 * whole loop when npcCount is 0.
	 */
	private void updateActors() {
		stageMap.render();
		if (stageMap.tileMap.npcCount != 0) {
			for (int i = 0; i < stageMap.tileMap.npcs.length; i++) {
				if (stageMap.tileMap.npcs[i] != null &&
						stageMap.tileMap.npcs[i].moving)
					stageMap.tileMap.npcs[i].update();
			}
		}
	}

	private void drawActors() {
		// Packs index + pixelX*100 + pixelY*100000 so that sorting orders by Y, then X, and % 100
		// recovers the index. For example, NPC 3 at (12, 40) gives 4001203. This needs fewer than
		// 100 NPCs and pixelX under 1000, and sortKeys must be as long as npcs. An empty slot keeps
		// its own index, which decodes back to that empty slot.
		int heroDrawn = 0;
		for (int i = 0; i < stageMap.tileMap.npcs.length; i++) {
			if (stageMap.tileMap.npcs[i] != null)
				sortKeys[i] = i + stageMap.tileMap.npcs[i].pixelX * 100 +
						stageMap.tileMap.npcs[i].pixelY * 100000;
			else
				sortKeys[i] = i;
		}
		// Exchange sort into ascending key order, which puts actors higher on screen first.
		for (int i = 0; i < sortKeys.length; i++) {
			for (int j = i + 1; j < sortKeys.length; j++) {
				if (sortKeys[i] > sortKeys[j]) {
					int tmp = sortKeys[i];
					sortKeys[i] = sortKeys[j];
					sortKeys[j] = tmp;
				}
			}
		}

		for (int i = 0; i < stageMap.tileMap.npcs.length; i++) {
			if (stageMap.tileMap.npcs[sortKeys[i] % 100] != null) {
				// NPCs whose shown flag is cleared are not drawn.
				if (!Npc.shown[(stageMap.tileMap.npcs[sortKeys[i] % 100].npcId)])
					continue;
				// The hero is drawn once, just before the first visible NPC whose pixelY is
				// greater, so that NPC overlaps it; on map 24 the hero counts as placed but is not
				// drawn.
				if (heroDrawn == 0) {
					if (hero.posY < stageMap.tileMap.npcs[sortKeys[i] % 100].pixelY) {
						if (stageMap.mapId != 24) {
							hero.render(sceneRef);
						}
						heroDrawn = 1;
					}
				}
				stageMap.tileMap.npcs[sortKeys[i] % 100].paint(sceneRef);
				continue;
			}
		}
		// No visible NPC stands lower than the hero, so the hero goes on top.
		if (heroDrawn == 0) {
			if (stageMap.mapId != 24) {
				hero.render(sceneRef);
			}
		}
	}

	private void drawCaption() {
		// The two opening frames draw nothing; the caption appears once frameCounter has gone from
		// -2 to 0.
		if (frameCounter < -1) {
			++frameCounter;
			return;
		}
		if (frameCounter < 0) {
			++frameCounter;
			return;
		}
		drawPanel(0, 0, 145, 240, 30);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(GameData.font);
		// Centres the text vertically in the 25-pixel band, using the width of a full-width
		// character as its height; anchor 17 is HCENTER | TOP.
		int yOffset = (25 - GameData.font.charWidth('正')) / 2;
		graphics.setColor(0xFFFFFF);
		graphics.drawString(dialogLines[dialogIndex][0], 120, 146 + yOffset, 17);
	}

	private void handlePageKey(int keyCode) {
		// Each page shows two lines, so pageIndex moves by 2. With pageCount 3, the first press
		// goes to pageIndex 2, and the next press moves to the next dialog entry, since 1 > 2
		// fails.
		if (pageDrawn && (keyCode == -5 || keyCode == -6)) {
			if (pageCount - 2 > pageIndex) {
				pageIndex += 2;
			} else {
				dialogIndex += 1;
				if (dialogIndex >= dialogLines.length) {
					// frameCounter -2 replays the panel opening for each new entry; after the last
					// entry control returns to the script.
					frameCounter = -2;
					dialogIndex = 0;
					setMode(DIALOG);
				} else {
					textLength = dialogLines[dialogIndex][1].length();
					pageCount = Math.max(textLength - 1, 0) / charsPerLine + 1;
					pageIndex = 0;
					frameCounter = -2;
				}
				pageDrawn = false;
			}
		}
	}

	/**
	 * Any nonzero key starts fading the current narration group out.
	 */
	private void handleFadeKey(int keyCode) {
		if (keyCode != 0) {
			fadeOut = true;
		}
	}

	private void setEndingText() {
		endingText = new String[1];
		endingText[0] = "完";
	}

	private void drawCredits() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(Font.getFont(0, 0, 8));

		for (int lineIndex = 0; lineIndex < endingText.length; ++lineIndex) {
			graphics.drawString(endingText[lineIndex], 120,
					320 - counter * 2 + lineIndex * GameData.font.getHeight() + 4, 17);
		}
		// The text moves up 2 pixels per frame from the bottom; at counter 249, 320 - 498 = -178
		// passes -177 and the prompt takes over.
		if (320 - counter * 2 < -177) {
			scrollDone = true;
		} else
			scrollDone = false;
	}

	private void handleEndingKey(int keyCode) {
		// Keys are ignored until the scroll has finished; after that the game state is reset, the
		// menu is shown, and an external show call follows.
		if (keyCode != 0)
			if (scrollDone) {
				currentPage = 0;
				stageIndex = 0;
				sceneRef.menuScreen.mode = 2;
				pendingItems.removeAllElements();
				statusEntries.removeAllElements();
				resetStageData();
				resetAll();
				sceneRef.transition.enterWithMode(this, sceneRef.menuScreen,
						(byte) 3);
				calvatecSNSCenter.show(sceneRef.midlet, sceneRef, "西游伏魔录", 2, "YOUR_APP_ID", true);
			}
	}

	/**
	 * Drops the current stage's script, events and dialog so that a later createStage can load new
	 * ones.
	 */
	public void resetStageData() {
		MapScriptLoader.eventIndex = 0;
		MapScriptLoader.eventsDone = false;
		MapScriptLoader.dialogs = null;
		MapScriptLoader.events = null;
		dialogLines = null;
		script = null;
	}

	public void resetAll() {
		hero.progress = 0;
		currentPage = 0;
		stageIndex = 0;
		visibleEntries.removeAllElements();
		statusEntries.removeAllElements();
		pendingItems.removeAllElements();
		eventList.removeAllElements();

		// Npc.shown and Npc.npcRedirect need at least 400 entries; every NPC is made visible and
		// unredirected.
		for (int i = 0; i < 400; ++i) {
			Npc.shown[i] = true;
			Npc.npcRedirect[i] = -1;
		}
	}

	/**
	 * Case-insensitive linear search, giving -1 when no monster name matches.
	 */
	private int findIndexByName(String Name) {
		for (int i = 0; i < GameData.monsterNames.length; i++) {
			if (Name.equalsIgnoreCase(GameData.monsterNames[i])) {
				return i;
			}
		}
		return -1;
	}

	private void drawSpeakerDialog() {
		if (dialogLines != null && dialogIndex >= dialogLines.length) {
			return;
		}
		// Two opening frames draw a small panel, then a larger one, before any text appears.
		if (frameCounter < -1) {
			++frameCounter;
			drawPanel(0, 80, 290, 80, 15);
			return;
		}
		if (frameCounter < 0) {
			++frameCounter;
			drawPanel(0, 40, 290, 160, 30);
			return;
		}
		// && binds tighter than ||, so the count rises from 0, then stops at a multiple of 2 *
		// charsPerLine (26 for 13 per line) or at the text length.
		if (frameCounter == 0 || frameCounter % (2 * charsPerLine) != 0 &&
				frameCounter < dialogLines[dialogIndex][1].length()) {
			++frameCounter;
		}
		if (dialogIndex == -1) {
			dialogIndex = 0;
		}
		int speaker = findIndexByName(dialogLines[dialogIndex][0]);
		int xPos = 0;
		int nameBoxX;
		// Speakers below index 23 get a portrait at x 200 with the name box to its left; other
		// speakers get the portrait at x 0 and the name box at 40. An unknown speaker (-1) gets
		// the right-side name box and no portrait.
		if (speaker > -1) {
			if (speaker < 23) {
				xPos = 200;
			}
			graphics.setClip(xPos, 320 - (GameData.hanCharWidth * 2 + 22) - 40, 40, 40);
			if (headImages[speaker] == null) {
				// Each portrait is loaded once and cached by speaker index until opcode 8 discards
				// the cache.
				headImages[speaker] = loadImage("/head/" + speaker + ".bin", 0L);
			}
			graphics.drawImage(headImages[speaker], xPos, 320 - (GameData.hanCharWidth * 2 + 22) - 40, 0);
		}
		nameBoxX = 40;
		if (speaker < 23) {
			nameBoxX = 200 - GameData.hanCharWidth * 3 - 30;
		}
		drawPanel(0, nameBoxX, 320 - (GameData.hanCharWidth * 3 + 39), GameData.hanCharWidth * 3 + 30, GameData.hanCharWidth + 17);
		graphics.setClip(nameBoxX, 320 - (GameData.hanCharWidth * 3 + 39), GameData.hanCharWidth * 3 + 30, GameData.hanCharWidth + 17);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(GameData.font);
		graphics.setColor(0xF2E5F3);
		graphics.drawString(dialogLines[dialogIndex][0], nameBoxX + (GameData.hanCharWidth * 3 + 30) / 2, 320 - (GameData.hanCharWidth * 3 + 30) - 2, 17);
		drawPanel(0, 0, 320 - (GameData.hanCharWidth * 2 + 22), 240, GameData.hanCharWidth * 2 + 22);
		graphics.setFont(GameData.font);
		graphics.setColor(0xF2E5F3);
		graphics.setClip(0, 0, 240, 320);
		int linesToDraw = Math.min(pageCount - pageIndex, 2);
		for (int i = 0; i < linesToDraw; ++i) {
			graphics.drawSubstring(dialogLines[dialogIndex][1], (pageIndex + i) *
					charsPerLine, Math.min(charsPerLine,
							textLength - (pageIndex + i) * charsPerLine), textStartX,
					textBaseY + i * (GameData.hanCharWidth + 3), 0);
		}
		pageDrawn = true;
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawFadingText() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0);

		// Coming from enterEnding, frameCounter runs from -2 to 14, so 16 steps raise each channel
		// to 240. Fading out stops at 0 after 14 steps, leaving 30, and the next group fades back
		// in from there. setColor ignores the high byte.
		if (!fadeOut) {
			if (frameCounter < 14) {
				++frameCounter;
				fadeColor += 986895;
			}
			graphics.setColor(fadeColor);
			graphics.setFont(GameData.font);

			for (int stringIndex = 0; stringIndex < dialogLines[lineGroup].length; ++stringIndex) {
				// Centres the group around y 160: with width 16 and three lines, the first is at
				// 160 - 8 - 9 * 2 = 134 and the others follow at 152 and 170.
				graphics.drawString(dialogLines[lineGroup][stringIndex],
						120, 160 - GameData.hanCharWidth / 2 - (GameData.hanCharWidth + 2) /
								2 * (dialogLines[lineGroup].length - 1) + stringIndex * (GameData.hanCharWidth + 2),
						17);
			}
		} else if (frameCounter > 0) {
			--frameCounter;
			fadeColor -= 986895;
			graphics.setColor(fadeColor);
			graphics.setFont(GameData.font);

			for (int stringIndex = 0; stringIndex < dialogLines[lineGroup].length; ++stringIndex) {
				graphics.drawString(dialogLines[lineGroup][stringIndex],
						120, 160 - GameData.hanCharWidth / 2 - (GameData.hanCharWidth + 2) /
								2 * (dialogLines[lineGroup].length - 1) + stringIndex * (GameData.hanCharWidth + 2),
						17);
			}
		} else {
			// After a group has faded out the next one starts; after the last, the colour and
			// counters are reset and the script resumes.
			fadeOut = false;
			++lineGroup;
			if (lineGroup >= dialogLines.length) {
				fadeColor = 0xFF000000;
				lineGroup = 0;
				frameCounter = -2;
				setMode(DIALOG);
				return;
			}

		}
	}

	private void enterEnding() {
		frameCounter = -2;
		setMode(NARRATION);
	}

	/**
	 * Resumes the script if events remain after a stage load; otherwise the script state is
	 * cleared and map mode follows.
	 */
	private void advanceStage() {
		frameCounter = -2;
		if (MapScriptLoader.events != null) {
			if (MapScriptLoader.eventIndex >= MapScriptLoader.events.length) {
				MapScriptLoader.eventsDone = true;
				resetStageData();
				setMode(MAP);
			} else {
				setMode(DIALOG);
			}
		} else {
			setMode(MAP);
		}
	}

	private void handleCaptionKey(int keyCode) {
		// Any nonzero key closes the caption and hands control back to the script from dialog
		// entry 0.
		if (keyCode != 0) {
			frameCounter = -2;
			dialogIndex = 0;
			setMode(DIALOG);
		}
	}
}
