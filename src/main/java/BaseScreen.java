/*
 * Provides the shared base for the game's screens: subclasses supply scene binding, per-frame
 * update, key handling and rendering, while this class keeps the static state they all share, such
 * as the Graphics target, the UI image pack, head portraits, the MIDI players and the stage
 * script. loadGame rebuilds campaign progress, party records, map units and the stage from one
 * record in the record store. The drawing helpers paint framed panels, unit status bars and
 * numbers cut from digit strip images, and they need graphics set and loadUiImages run first. A
 * group of small methods flips entries of GameData.stageCleared or adjusts map-screen state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Fields marked static are shared by every screen instance, so a value written by one screen, such
 * as phase or the stage flags, is what the next screen sees; the non-static fields hold per-screen
 * cursor, mode and counter state.
 */
abstract class BaseScreen {
  /**
   * Starts at 1; loadGame overwrites it from the save, and setPhase flips stage flag 3 whenever it
   * is set to 4.
   */
  static int phase = 1;
  /**
   * The canvas that owns the screens; loadGame, updateRecords, openMenu and resetCounter reach the
   * story and map screens through it, so it must be assigned before any of them runs.
   */
  static GameCanvas sceneRef;
  /**
   * Drawing target for every helper that takes no Graphics argument; it must be set before
   * drawPanel, drawCharacterInfo, drawBattleCompare, drawSlotList or drawScrollingText is called.
   */
  static Graphics graphics;
  /**
   * Written by setMode, which also restarts the shared scroll counter.
   */
  byte sceneState;
  byte moveMode;
  int counter;
  Vector listItems;
  /**
   * Both text fields are cleared to null by resetState.
   */
  static String textBuffer;
  static String lastText;
  /**
   * Set by setVolumeLevel and cleared by resetState, along with volumeLevel and volumeTimer.
   */
  static boolean pendingSound;
  static boolean musicPaused;
  /**
   * Flipped, not set, after each sendMessage that returns normally.
   */
  static boolean messageSent;
  static boolean flagD;
  static boolean flagE;
  static byte volumeLevel;
  static byte volumeTimer;
  byte selectedIndex = 0;
  /**
   * The four screen dimensions are captured once in the static block; the status drawers below use
   * fixed 240x320 coordinates instead of them.
   */
  static int screenWidth;
  static int screenHeight;
  static int halfWidth;
  static int halfHeight;
  /**
   * Loaded from the save and also copied into GameScreen.slotStatus for the loaded slot.
   */
  public static byte stageIndex = 0;
  public static byte currentPage = 0;
  /**
   * These five flags start true and are overwritten, in this order, by loadGame.
   */
  public static boolean bonusPending = true;
  public static boolean tutorialPending = true;
  public static boolean hintPending = true;
  public static boolean introPending = true;
  public static boolean clickPending = true;
  /**
   * Stays null until loadUiImages fills all 34 entries; every panel and status drawer indexes it.
   */
  static Image[] uiImages = null;
  /**
   * Indexed by spriteId with 29 entries; loadGame fills an entry only while it is still null.
   */
  static Image[] headImages;
  static Image tileStore;
  static SpriteAnim beCureSprite;
  static SpriteAnim deathSprite;
  /**
   * When false, playSound returns at once and neither stops nor starts anything.
   */
  public static boolean soundEnabled;
  static byte lastMusicId;
  static byte soundCategory;
  public byte statusFlag;
  int statusCounter = 0;
  public static MapScriptLoader script;
  public short shortCounter;
  /**
   * players has maxPlayers slots indexed by sound number, and currentPlayerIndex is -1 when no
   * sound is current; playSound closes the current one before starting another.
   */
  public static int maxPlayers;
  public static Player[] players;
  public static int currentPlayerIndex;
  /**
   * Filled on the first loadImage call and reused by every later one.
   */
  static Class cachedClass;

  public abstract void setScene(GameCanvas gameCanvas);

  public abstract void update();

  public abstract void handleKeyPress(int keyCode);

  public abstract void handleKeyRelease(int keyCode);

  public abstract void render();

  public BaseScreen() {}

  public void setMode(byte mode) {
    sceneState = mode;
    // Resetting the shared scroll counter makes drawScrollingText begin its scroll from the top
    // for the new mode.
    GameCanvas.scrollTick = 0;
  }

  /**
   * Replaces the one script shared by every screen.
   */
  public void createStage(int param) {
    script = new MapScriptLoader(param);
  }

  /**
   * Groups event ids into sound categories 1 to 5; for example 13 gives 2 and 29 gives 5, while an
   * id with no case, such as 2, leaves soundCategory as it was.
   */
  public void setSoundCategory(int eventId) {
    switch (eventId) {
      case 0:
      case 1:
      case 4:
      case 5:
        soundCategory = 1;
        break;
      case 7:
      case 9:
        soundCategory = 3;
        break;
      case 12:
      case 13:
      case 14:
        soundCategory = 2;
        break;
      case 18:
      case 20:
      case 23:
      case 24:
      case 26:
        soundCategory = 4;
        break;
      case 29:
        soundCategory = 5;
        break;
    }
  }

  /**
   * Returns false only when the store cannot be opened, is empty, or the record cannot be fetched.
   * Parsing starts after the store is closed, and any exception during parsing is printed while
   * the method still returns true, leaving every field read so far in place and the rest untouched
   * or partly rebuilt.
   */
  public boolean loadGame(int slotId) {
    DataInputStream stream;
    RecordStore store = null;
    try {
      // Opening with createIfNecessary false makes a missing store throw, which the catch below
      // turns into a false return.
      store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
      // An existing but empty store is closed and reported as having no save.
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return false;
      }
      // RMS record IDs start at 1, hence slotId + 1. A missing ID throws InvalidRecordIDException,
      // which is a RecordStoreException, so the store is closed and the method returns false.
      ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(slotId + 1));
      stream = new DataInputStream(input);
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      // store is still null when opening failed, so this close throws as well; the empty catch
      // absorbs that and the method returns false.
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
      return false;
    }
    // A new hero replaces any previous one before parsing starts, so even a save that fails to
    // parse leaves a fresh hero in place.
    StoryScene.hero = new PlayerCharacter();
    try {
      // Fields are read strictly in sequence, so whatever writes the save must use the same order
      // and sizes: first one boolean and one byte per entry of GameData.stageCleared, which the
      // two arrays must match in length.
      for (int idx = 0; idx < GameData.stageCleared.length; idx++) {
        GameData.stageCleared[idx] = stream.readBoolean();
        GameData.stageProgress[idx] = stream.readByte();
      }
      bonusPending = stream.readBoolean();
      tutorialPending = stream.readBoolean();
      hintPending = stream.readBoolean();
      introPending = stream.readBoolean();
      clickPending = stream.readBoolean();
      // The stage byte goes into both stageIndex and this slot's status entry, which drawSlotList
      // then uses to name the chapter.
      GameScreen.slotStatus[slotId] = stageIndex = stream.readByte();
      currentPage = stream.readByte();
      StoryScene.hero.progress = stream.readByte();
      StoryScene.hero.tileIndex = stream.readShort();
      StoryScene.hero.direction = stream.readByte();
      StoryScene.stageMap.mapId = stream.readByte();
      phase = stream.readInt();
      // The party list is replaced, not merged. Each stored record is 28 bytes: five bytes, seven
      // shorts, then nine bytes. The count is a signed byte, so a stored value above 127 reads as
      // negative and loads no records.
      StoryScene.pendingItems = new Vector();
      byte itemCount = stream.readByte();
      for (int idx = 0; idx < itemCount; idx++) {
        CharacterStats stats = new CharacterStats();
        stats.attack = stream.readByte();
        stats.defense = stream.readByte();
        stats.speed = stream.readByte();
        stats.luck = stream.readByte();
        stats.mana = stream.readByte();
        stats.maxHp = stream.readShort();
        stats.hp = stream.readShort();
        stats.maxMp = stream.readShort();
        stats.mp = stream.readShort();
        stats.exp = stream.readShort();
        stats.gold = stream.readShort();
        stats.nextExp = stream.readShort();
        stats.skillPoints = stream.readByte();
        stats.armor = stream.readByte();
        stats.weaponId = stream.readByte();
        stats.armorId = stream.readByte();
        stats.rank = stream.readByte();
        stats.elementType = stream.readByte();
        stats.statusFlags = stream.readByte();
        stats.critRate = stream.readByte();
        stats.evade = stream.readByte();
        StoryScene.pendingItems.addElement(stats);
      }
      // A second list in the same 28-byte layout, also replaced rather than merged.
      StoryScene.eventList = new Vector();
      byte eventCount = stream.readByte();
      for (int idx = 0; idx < eventCount; idx++) {
        CharacterStats stats = new CharacterStats();
        stats.attack = stream.readByte();
        stats.defense = stream.readByte();
        stats.speed = stream.readByte();
        stats.luck = stream.readByte();
        stats.mana = stream.readByte();
        stats.maxHp = stream.readShort();
        stats.hp = stream.readShort();
        stats.maxMp = stream.readShort();
        stats.mp = stream.readShort();
        stats.exp = stream.readShort();
        stats.gold = stream.readShort();
        stats.nextExp = stream.readShort();
        stats.skillPoints = stream.readByte();
        stats.armor = stream.readByte();
        stats.weaponId = stream.readByte();
        stats.armorId = stream.readByte();
        stats.rank = stream.readByte();
        stats.elementType = stream.readByte();
        stats.statusFlags = stream.readByte();
        stats.critRate = stream.readByte();
        stats.evade = stream.readByte();
        StoryScene.eventList.addElement(stats);
      }
      // Three bytes per entry, a short id and a byte quantity. Unlike the two lists above, an
      // existing statusEntries vector is kept and the loaded entries are appended to it.
      short statusCount = stream.readShort();
      if (StoryScene.statusEntries == null) {
        StoryScene.statusEntries = new Vector();
      }
      for (int idx = 0; idx < statusCount; idx++) {
        Header header = new Header();
        header.itemId = stream.readShort();
        header.quantity = stream.readByte();
        StoryScene.statusEntries.addElement(header);
      }
      // Both NPC arrays are read at their current lengths, so resizing either one shifts how every
      // later byte in the save is read.
      for (int idx = 0; idx < Npc.shown.length; idx++) {
        Npc.shown[idx] = stream.readBoolean();
      }
      for (int idx = 0; idx < Npc.npcRedirect.length; idx++) {
        Npc.npcRedirect[idx] = stream.readShort();
      }
      // The stage and its tile map must be rebuilt from the freshly read mapId before the hero is
      // placed on one of its tiles (a fresh session has no tile map yet).
      sceneRef.storyScene.resetStage(StoryScene.stageMap.mapId);
      sceneRef.currentScene.createStage(StoryScene.stageMap.mapId);
      StoryScene.hero.setTile(StoryScene.hero.tileIndex, (byte) 0);
      // A loaded game always resumes on the player's turn; the completed-turn count follows the
      // NPC data in the stream.
      MapScreen.isPlayerTurn = true;
      sceneRef.mapScreen.turnsCompleted = stream.readInt();
      // Every unit starts with a 17-byte head: three ints, the team byte and the state int. Enemies
      // add only hp and mp, for 21 bytes in all. Every other team adds 31 more bytes, for 48 in
      // all. Existing units are kept and the loaded ones are appended.
      int unitCount = stream.readInt();
      if (sceneRef.mapScreen.units == null) {
        sceneRef.mapScreen.units = new Vector();
      }
      Monster u = null;
      for (int idx = 0; idx < unitCount; idx++) {
        int x = stream.readInt();
        int y = stream.readInt();
        int typeId = stream.readInt();
        byte team = stream.readByte();
        u = new Monster(x, y, typeId, team);
        u.state = stream.readInt();
        if (team == Monster.ENEMY) {
          u.hp = stream.readShort();
          u.mp = stream.readShort();
        } else {
          u.sizeClass = stream.readByte();
          u.role = stream.readByte();
          u.spriteId = stream.readByte();
          u.level = stream.readByte();
          u.nextLevelExp = stream.readShort();
          u.hp = stream.readShort();
          u.mp = stream.readShort();
          u.maxHp = stream.readShort();
          u.maxMp = stream.readShort();
          u.attack = stream.readShort();
          u.accuracy = stream.readShort();
          u.defense = stream.readShort();
          u.evasion = stream.readShort();
          u.dodgeChance = stream.readByte();
          u.moveRange = stream.readByte();
          u.elementType = stream.readByte();
          u.rawData = new byte[5];
          u.rawData[0] = stream.readByte();
          u.rawData[1] = stream.readByte();
          u.rawData[2] = stream.readByte();
          u.rawData[3] = stream.readByte();
          u.rawData[4] = stream.readByte();
          u.skillCount = stream.readByte();
          // Sprite and head images are loaded once per spriteId and then shared. headImages holds
          // 29 entries, so spriteId must be 0..28. Enemies load no images here.
          if (SpriteRegistry.sprites[u.spriteId] == null) {
            SpriteRegistry.sprites[u.spriteId] =
                new SpriteAnim(
                    "/npcSpx/" + u.spriteId + ".sprite",
                    loadImage("/npcSpx/" + u.spriteId + ".bin", 0L));
          }
          if (headImages[u.spriteId] == null) {
            headImages[u.spriteId] =
                loadImage("/head/" + u.spriteId + ".bin", 0L);
          }
        }
        // The same Monster is added for every team; enemies keep the constructor's values for
        // every field other than position, type, team, state, hp and mp.
        sceneRef.mapScreen.units.addElement(u);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return true;
  }

  /**
   * Fills the panel by tiling uiImages[panelType] downward every 49 pixels inside a clip of the
   * panel rectangle; for ph 54 it draws ph / 49 + 1 = 2 tiles, at py and py + 49, and the clip
   * trims the second. Three colours of 1- and 2-pixel border strips follow, inset 9 pixels along
   * the top and bottom and 8 along the sides so the corners stay free, then four 9x8 corner cells
   * come from uiImages[8]. The clip is left on the last corner, so callers reset it before drawing
   * more.
   */
  public void drawPanel(int panelType, int px, int py, int pw, int ph) {
    graphics.setClip(px, py, pw, ph);
    for (int i = 0; i <= ph / 49; i++) {
      graphics.drawImage(uiImages[panelType], px, py + 49 * i, 0);
    }
    // Colours are 24-bit RGB ints passed straight to setColor.
    graphics.setColor(7770957);
    graphics.fillRect(px + 9, py, pw - 18, 1);
    graphics.fillRect(px + 9, py + ph - 1, pw - 18, 1);
    graphics.fillRect(px, py + 8, 1, ph - 16);
    graphics.fillRect(px + 3, py + 8, 2, ph - 16);
    graphics.fillRect(px + pw - 1, py + 8, 1, ph - 16);
    graphics.fillRect(px + pw - 5, py + 8, 2, ph - 16);
    graphics.setColor(5400637);
    graphics.fillRect(px + 9, py + 1, pw - 18, 2);
    graphics.fillRect(px + 9, py + ph - 3, pw - 18, 2);
    graphics.fillRect(px + 1, py + 8, 2, ph - 16);
    graphics.fillRect(px + pw - 3, py + 8, 2, ph - 16);
    graphics.setColor(2816);
    graphics.fillRect(px + 9, py + 3, pw - 18, 1);
    graphics.fillRect(px + 9, py + ph - 4, pw - 18, 1);
    graphics.fillRect(px + 5, py + 8, 1, ph - 16);
    graphics.fillRect(px + pw - 6, py + 8, 1, ph - 16);
    // Each corner is a 9x8 clip window; shifting the sheet by 0, -26 or -52 horizontally and -13
    // vertically selects which part of uiImages[8] lands in that window.
    graphics.setClip(px, py, 9, 8);
    graphics.drawImage(uiImages[8], px, py, 0);
    graphics.setClip(px, py + ph - 8, 9, 8);
    graphics.drawImage(uiImages[8], px - 26, py + ph - 13, 0);
    graphics.setClip(px + pw - 9, py, 9, 8);
    graphics.drawImage(uiImages[8], px + pw - 26, py, 0);
    graphics.setClip(px + pw - 9, py + ph - 8, 9, 8);
    graphics.drawImage(uiImages[8], px + pw - 52, py + ph - 13, 0);
  }

  /**
   * Loads only once. All 34 UI images come from the same pack file, each at its own offset from
   * GameData.uiImageOffsets, which therefore needs at least 34 entries.
   */
  public void loadUiImages() {
    if (uiImages == null) {
      uiImages = new Image[34];
      for (int idx = 0; idx < uiImages.length; idx++) {
        // Each call opens the pack again and skips to that image's offset, so filling the array
        // costs 34 stream opens.
        uiImages[idx] = loadImage("/normalUI/n.bin", GameData.uiImageOffsets[idx]);
      }
    }
  }

  /**
   * Unlike loadUiImages this has no guard, so each call reloads both sprites and replaces the
   * previous ones.
   */
  public void loadEventSprites() {
    beCureSprite =
        new SpriteAnim(
            "/eventSpx/beCure.sprite",
            loadImage("/eventSpx/beCure.bin", 0L));
    deathSprite =
        new SpriteAnim(
            "/eventSpx/death.sprite",
            loadImage("/eventSpx/death.bin", 0L));
  }

  /**
   * Draws the status panel for one monster: player units at the bottom of a 240x320 screen,
   * enemies at the top. A null monster, or any other team, draws nothing but still sets the font.
   * Positions are fixed numbers, not derived from screenWidth or screenHeight.
   */
  public void drawCharacterInfo(Monster monster) {
    graphics.setFont(GameData.font);
    if (monster != null) {
      if (monster.team == Monster.PLAYER) {
        // Player panel: 165 wide, as tall as uiImages[0], and placed so its bottom edge is at y
        // 320.
        drawPanel(
            0,
            0,
            320 - uiImages[0].getHeight(),
            165,
            uiImages[0].getHeight());
        // The clip goes back to the full 240x320 screen because drawPanel left it on a corner
        // cell.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(headImages[monster.spriteId], 10, 276, 20);
        // uiImages[7] is a vertical strip of 29 name rows. The clip is one row tall (height / 29)
        // and the strip is shifted up 15 pixels per spriteId, so rows must be 15 pixels apart;
        // spriteId 2 draws the strip at 276 - 30 = 246 and shows its third row.
        graphics.setClip(
            55, 276, uiImages[7].getWidth(), uiImages[7].getHeight() / 29);
        graphics.drawImage(uiImages[7], 55, 276 - 15 * monster.spriteId, 20);
        // uiImages[14] is a horizontal strip of 13-pixel element icons; shifting it left by 13 *
        // elementType inside a 13x13 clip shows one icon, so elementType 3 draws the strip at 35 -
        // 39 = -4 and shows the fourth icon.
        graphics.setClip(35, 301, 13, 13);
        graphics.drawImage(uiImages[14], 35 - monster.elementType * 13, 301, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(
            uiImages[3],
            8
                + headImages[monster.spriteId].getWidth()
                + 5
                + uiImages[7].getWidth(),
            320 - uiImages[0].getHeight() + 5 + 2,
            20);
        drawNumberLeft(
            monster.level,
            8
                + headImages[monster.spriteId].getWidth()
                + 5
                + uiImages[7].getWidth()
                + uiImages[3].getWidth()
                + 4,
            320 - uiImages[0].getHeight() + 6 + 2,
            0,
            uiImages[5],
            graphics);
        // The HP bar shows only the left half of uiImages[2]: the clip is half the image wide and
        // the image is drawn at the clip's left edge.
        graphics.setClip(
            10 + headImages[monster.spriteId].getWidth() + 5,
            320
                - uiImages[0].getHeight()
                + 5
                + uiImages[7].getHeight() / 29
                + 1,
            uiImages[2].getWidth() / 2,
            uiImages[2].getHeight());
        graphics.drawImage(
            uiImages[2],
            10 + headImages[monster.spriteId].getWidth() + 5,
            320
                - uiImages[0].getHeight()
                + 5
                + uiImages[7].getHeight() / 29
                + 1,
            20);
        // Current HP ends at x 104, the separator uiImages[4] sits at 106, and the maximum starts
        // at 118 and runs right.
        drawNumber(
            monster.hp,
            104,
            293,
            0,
            uiImages[5],
            graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[4], 106, 293, 20);
        drawNumberRight(
            monster.maxHp, 118, 293, 0, uiImages[5], graphics);
        // The MP bar sits one bar height plus 2 pixels below the HP bar, and the image is shifted
        // left by half its width so its right half shows through a clip of the same width.
        graphics.setClip(
            10 + headImages[monster.spriteId].getWidth() + 5,
            320
                - uiImages[0].getHeight()
                + 5
                + uiImages[7].getHeight() / 29
                + 1
                + uiImages[2].getHeight()
                + 2,
            uiImages[2].getWidth() / 2,
            uiImages[2].getHeight());
        graphics.drawImage(
            uiImages[2],
            10
                + headImages[monster.spriteId].getWidth()
                + 5
                - uiImages[2].getWidth() / 2,
            320
                - uiImages[0].getHeight()
                + 5
                + uiImages[7].getHeight() / 29
                + 1
                + uiImages[2].getHeight()
                + 2,
            20);
        // MP values use the uiImages[6] digit strip, while HP values use uiImages[5].
        drawNumber(
            monster.mp,
            104,
            305,
            0,
            uiImages[6],
            graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[33], 106, 305, 20);
        drawNumberRight(
            monster.maxMp, 118, 305, 0, uiImages[6], graphics);
      } else if (monster.team == Monster.ENEMY) {
        // Enemy panel: panel image 1 at x 75 along the top of the screen, with the portrait on the
        // right and the name and level placed 40 pixels further right than in the player layout's
        // formula.
        drawPanel(
            1,
            75,
            0,
            165,
            uiImages[0].getHeight());
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(headImages[monster.spriteId], 191, 5, 20);
        graphics.setClip(
            10 + headImages[monster.spriteId].getWidth() + 5 + 40,
            4,
            uiImages[7].getWidth(),
            uiImages[7].getHeight() / 29);
        graphics.drawImage(
            uiImages[7],
            10 + headImages[monster.spriteId].getWidth() + 5 + 40,
            4 - 15 * monster.spriteId,
            20);
        graphics.setClip(216, 30, 13, 13);
        graphics.drawImage(uiImages[14], 216 - monster.elementType * 13, 30, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(
            uiImages[3],
            8
                + headImages[monster.spriteId].getWidth()
                + 5
                + uiImages[7].getWidth()
                + 40,
            6,
            20);
        drawNumberLeft(
            monster.level,
            8
                + headImages[monster.spriteId].getWidth()
                + 5
                + uiImages[7].getWidth()
                + uiImages[3].getWidth()
                + 4
                + 40,
            7,
            0,
            uiImages[5],
            graphics);
        // Enemy bars use fixed positions: HP at y 20 and MP at y 32, with current values ending at
        // x 144 and maxima starting at x 160.
        graphics.setClip(87, 20, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
        graphics.drawImage(uiImages[2], 87, 20, 20);
        drawNumber(
            monster.hp,
            144,
            21,
            0,
            uiImages[5],
            graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[4], 146, 21, 20);
        drawNumberRight(monster.maxHp, 160, 21, 0, uiImages[5], graphics);
        graphics.setClip(87, 32, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
        graphics.drawImage(uiImages[2], 65, 32, 20);
        drawNumber(
            monster.mp,
            144,
            33,
            0,
            uiImages[6],
            graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(uiImages[33], 146, 33, 20);
        drawNumberRight(
            monster.maxMp, 160, 33, 0, uiImages[6], graphics);
      }
    }
  }

  /**
   * Draws two full-width panels, monster1's 49-pixel panel at y 271 so it ends at 320, and
   * monster2's at the top. It uses the same sheets as drawCharacterInfo with more fixed numbers:
   * the name clip is a fixed 57x15, so uiImages[7] rows must be 15 pixels tall. Neither argument
   * is checked for null or team, so both must be non-null and have spriteIds with loaded head
   * images.
   */
  public void drawBattleCompare(Monster monster1, Monster monster2) {
    drawPanel(0, 0, 271, 240, 49);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(headImages[monster1.spriteId], 10, 276, 20);
    graphics.setClip(55, 275, 57, 15);
    graphics.drawImage(uiImages[7], 55, 275 - monster1.spriteId * 15, 20);
    graphics.setClip(35, 301, 13, 13);
    graphics.drawImage(uiImages[14], 35 - monster1.elementType * 13, 301, 0);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(uiImages[3], 110, 278, 20);
    drawNumberLeft(monster1.level, 135, 279, 0, uiImages[5], graphics);
    graphics.setClip(
        55,
        320
            - uiImages[0].getHeight()
            + 5
            + uiImages[7].getHeight() / 29
            + 1,
        uiImages[2].getWidth() / 2,
        uiImages[2].getHeight());
    graphics.drawImage(
        uiImages[2],
        55,
        320
            - uiImages[0].getHeight()
            + 5
            + uiImages[7].getHeight() / 29
            + 1,
        20);
    drawNumber(
        monster1.hp,
        104,
        293,
        0,
        uiImages[5],
        graphics);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(uiImages[4], 106, 293, 20);
    drawNumberRight(
        monster1.maxHp, 118, 293, 0, uiImages[5], graphics);
    graphics.setClip(
        10 + headImages[monster1.spriteId].getWidth() + 5,
        320
            - uiImages[0].getHeight()
            + 5
            + uiImages[7].getHeight() / 29
            + 1
            + uiImages[2].getHeight()
            + 2,
        uiImages[2].getWidth() / 2,
        uiImages[2].getHeight());
    graphics.drawImage(
        uiImages[2],
        10
            + headImages[monster1.spriteId].getWidth()
            + 5
            - uiImages[2].getWidth() / 2,
        320
            - uiImages[0].getHeight()
            + 5
            + uiImages[7].getHeight() / 29
            + 1
            + uiImages[2].getHeight()
            + 2,
        20);
    drawNumber(
        monster1.mp,
        104,
        305,
        0,
        uiImages[6],
        graphics);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(uiImages[33], 106, 305, 20);
    drawNumberRight(
        monster1.maxMp, 118, 305, 0, uiImages[6], graphics);
    // The second monster's panel repeats the enemy layout of drawCharacterInfo, with the name at x
    // 95 and the level label at x 150.
    drawPanel(1, 0, 0, 240, 49);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(headImages[monster2.spriteId], 191, 5, 20);
    graphics.setClip(95, 4, 57, 15);
    graphics.drawImage(uiImages[7], 95, 4 - monster2.spriteId * 15, 20);
    graphics.setClip(216, 30, 13, 13);
    graphics.drawImage(uiImages[14], 216 - monster2.elementType * 13, 30, 0);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(uiImages[3], 150, 6, 20);
    drawNumberLeft(monster2.level, 175, 7, 0, uiImages[5], graphics);
    graphics.setClip(87, 20, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
    graphics.drawImage(uiImages[2], 87, 20, 20);
    drawNumber(
        monster2.hp,
        144,
        21,
        0,
        uiImages[5],
        graphics);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(uiImages[4], 146, 21, 20);
    drawNumberRight(monster2.maxHp, 160, 21, 0, uiImages[5], graphics);
    graphics.setClip(87, 32, uiImages[2].getWidth() / 2, uiImages[2].getHeight());
    graphics.drawImage(uiImages[2], 65, 32, 20);
    drawNumber(
        monster2.mp,
        144,
        33,
        0,
        uiImages[6],
        graphics);
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(uiImages[33], 146, 33, 20);
    drawNumberRight(
        monster2.maxMp, 160, 33, 0, uiImages[6], graphics);
  }

  /**
   * Draws the three save slots as 160x54 panels stacked from y 81, so slot 1 starts at 135 and
   * slot 2 at 189. The slot under the cursor uses panel image 1 and its own text colour; a cursor
   * outside 0 to 2 highlights none.
   */
  public void drawSlotList(int cursor) {
    graphics.setFont(GameData.font);
    for (int idx = 0; idx < 3; idx++) {
      if (cursor == idx) {
        drawPanel(1, 40, 81 + 54 * idx, 160, 54);
        graphics.setColor(4063043);
      } else {
        drawPanel(0, 40, 81 + 54 * idx, 160, 54);
        graphics.setColor(4052479);
      }
      graphics.setClip(40, 81 + 54 * idx, 160, 54);
      // A negative status marks an empty slot and shows one vertically centred label; otherwise
      // the status indexes both numberNames and chapterNames, so it must stay within both tables.
      // Anchor 17 is TOP | HCENTER, centring the text on x 120.
      if (GameScreen.slotStatus[idx] < 0) {
        graphics.drawString(
            "空", 120, 81 + 54 * idx + 27 - GameData.hanCharWidth / 2, 17);
      } else {
        graphics.drawString(
            "第" + GameData.numberNames[GameScreen.slotStatus[idx]] + "回",
            120,
            81 + 54 * idx + 26 - GameData.hanCharWidth,
            17);
        graphics.drawString(
            GameData.chapterNames[GameScreen.slotStatus[idx]],
            120,
            81 + 54 * idx + 28,
            17);
      }
    }
  }

  /**
   * Right-aligns a non-negative value so its last digit ends at x, walking from the ones place
   * leftward by digitWidth + spacing per digit. The strip holds ten cells ordered 1 to 9 then 0,
   * so digit d uses cell d - 1 and zero uses cell 9. Example: digit width 6, value 305, x 104 puts
   * 5 at 98, 0 at 92 and 3 at 86. A negative value draws nothing.
   */
  public void drawNumber(int value, int x, int y, int spacing, Image digitImage, Graphics gfx) {
    int digitWidth = digitImage.getWidth() / 10;
    int digitHeight = digitImage.getHeight();
    // Zero is drawn as one cell-9 glyph at x - 6, which is where the loop would put a single digit
    // when cells are 6 pixels wide.
    if (value == 0) {
      gfx.setClip(x - 6, y, digitWidth, digitHeight);
      gfx.drawImage(digitImage, x - 6 - 9 * digitWidth, y, 20);
    } else {
      for (int rem = value, pos = x, idx = 0; rem > 0; rem /= 10, idx++) {
        int digit = rem % 10;
        pos -= digitWidth + spacing;
        gfx.setClip(pos, y, digitWidth, digitHeight);
        if (digit != 0) {
          gfx.drawImage(digitImage, pos - (digit - 1) * digitWidth, y, 20);
        } else {
          gfx.drawImage(digitImage, pos - 9 * digitWidth, y, 20);
        }
      }
    }
  }

  /**
   * Lays the digits out to the right of x: pos starts at x plus the digit count times digitWidth
   * and steps back per digit, so with spacing 0 the first digit lands exactly at x. Example: width
   * 6, value 42, x 118 puts 4 at 118 and 2 at 124. Zero draws cell 9 at x; a negative value draws
   * nothing.
   */
  void drawNumberRight(
      int value, int x, int y, int spacing, Image digitImage, Graphics gfx) {
    int digitWidth = digitImage.getWidth() / 10;
    int digitHeight = digitImage.getHeight();
    int width = countDigits(value);
    if (value == 0) {
      gfx.setClip(x, y, digitWidth, digitHeight);
      gfx.drawImage(digitImage, x - 9 * digitWidth, y, 0);
    } else {
      for (int rem = value, pos = x + width * digitWidth; rem > 0; rem /= 10) {
        int digit = rem % 10;
        pos -= digitWidth + spacing;
        gfx.setClip(pos, y, digitWidth, digitHeight);
        if (digit != 0) {
          gfx.drawImage(digitImage, pos - (digit - 1) * digitWidth, y, 20);
        } else {
          gfx.drawImage(digitImage, pos - 9 * digitWidth, y, 20);
        }
      }
    }
  }

  /**
   * Counts decimal digits by repeated division; zero and every negative number give 1, so 0 gives
   * 1, 305 gives 3 and -42 gives 1.
   */
  public static int countDigits(int number) {
    int count = 0;
    int rem = number;
    while (rem > 0) {
      count++;
      rem /= 10;
    }
    if (count == 0) {
      count++;
    }
    return count;
  }

  /**
   * Draws the level label inside a 21x10 clip, then the level number starting 24 pixels to its
   * right and 2 lower, using the HP digit strip.
   */
  public void drawLevelLabel(Graphics gfx, int level, int x, int y) {
    gfx.setClip(x, y, 21, 10);
    gfx.drawImage(uiImages[3], x, y, 0);
    drawNumberRight(level, x + 24, y + 2, 0, uiImages[5], gfx);
  }

  /**
   * Has the same body as drawNumberRight, so the value also starts at x and extends rightward; the
   * status panels use it for the level number.
   */
  void drawNumberLeft(int value, int x, int y, int spacing, Image digitImage, Graphics gfx) {
    int digitWidth = digitImage.getWidth() / 10;
    int digitHeight = digitImage.getHeight();
    int width = countDigits(value);
    if (value == 0) {
      gfx.setClip(x, y, digitWidth, digitHeight);
      gfx.drawImage(digitImage, x - 9 * digitWidth, y, 0);
    } else {
      for (int rem = value, pos = x + width * digitWidth; rem > 0; rem /= 10) {
        int digit = rem % 10;
        pos -= digitWidth + spacing;
        gfx.setClip(pos, y, digitWidth, digitHeight);
        if (digit != 0) {
          gfx.drawImage(digitImage, pos - (digit - 1) * digitWidth, y, 20);
        } else {
          gfx.drawImage(digitImage, pos - 9 * digitWidth, y, 20);
        }
      }
    }
  }

  /**
   * Draws a one- to three-digit value centred on x with a bounce driven by index: every two index
   * steps advance one phase, phases 0 to 6 give each digit its own height, and phases 7 to 10 hold
   * all digits at y - 26. Any other phase, and any value of four or more digits, draws nothing.
   * This strip is ordered 0 to 9, so digit d sits at cell d, and half a cell is image width / 20.
   */
  public void drawDigitsCentered(
      int value, int x, int y, Image digitImage, Graphics gfx, int index) {
    // This local phase shadows the static field of the same name.
    int phase = index / 2;
    int width = countDigits(value);
    // One digit: the clip starts half a cell left of x and the strip is shifted by 2d + 1 half
    // cells so cell d fills it. With a 100-pixel strip and value 7 the image is drawn at x - 75,
    // and the clip from x - 5 to x + 5 shows its pixels 70 to 80, which is cell 7. Over phases 0
    // to 6 the digit sits 26, 32, 38, 26, 22, 26 and 26 pixels above y.
    if (width == 1) {
      if (phase == 0) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 26,
            0);
      } else if (phase == 1) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 32,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 32,
            0);
      } else if (phase == 2) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 38,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 38,
            0);
      } else if (phase == 3) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 26,
            0);
      } else if (phase == 4) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 22,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 22,
            0);
      } else if (phase == 5) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 26,
            0);
      } else if (phase == 6) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 26,
            0);
      } else if (phase == 7 || phase == 8 || phase == 9 || phase == 10) {
        gfx.setClip(
            x - digitImage.getWidth() / 20,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20,
            y - 26,
            0);
      }
    } else if (countDigits(value) == 2) {
      // Two digits: every x is shifted right by half a cell so the pair spans x - cell to x +
      // cell. In phase 0 only the ones digit is drawn; the tens digit appears from phase 1, one
      // cell further left, at its own height so the two rise and fall out of step.
      int digitWidth = digitImage.getWidth() / 20;
      if (phase == 0) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
      } else if (phase == 1) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 32,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 32,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 20,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 20,
            0);
      } else if (phase == 2) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 38,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 38,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 30,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 30,
            0);
      } else if (phase == 3) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 36,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 36,
            0);
      } else if (phase == 4) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 22,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 22,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 30,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 30,
            0);
      } else if (phase == 5) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 20,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 20,
            0);
      } else if (phase == 6) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 32,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 32,
            0);
      } else if (phase == 7 || phase == 8 || phase == 9 || phase == 10) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 26,
            0);
      }
    } else if (countDigits(value) == 3) {
      // Three digits: the shift is a whole cell, so the ones cell starts half a cell right of x
      // and the hundreds cell ends three half cells left of it, centring all three on x. The tens
      // digit joins in phase 1 and the hundreds digit, chosen by value / 100, in phase 2.
      int digitWidth = digitImage.getWidth() / 10;
      if (phase == 0) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
      } else if (phase == 1) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 32,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 32,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 20,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 20,
            0);
      } else if (phase == 2) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 38,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 38,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 30,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 30,
            0);
        // The hundreds cell sits two cells left of the ones cell.
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 5 + digitWidth,
            y - 22,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 100 * 2 + 5) * digitImage.getWidth() / 20 + digitWidth,
            y - 22,
            0);
      } else if (phase == 3) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 36,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 36,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 5 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 100 * 2 + 5) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
      } else if (phase == 4) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 22,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 22,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 30,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 30,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 5 + digitWidth,
            y - 36,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 100 * 2 + 5) * digitImage.getWidth() / 20 + digitWidth,
            y - 36,
            0);
      } else if (phase == 5) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 20,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 20,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 5 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 100 * 2 + 5) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
      } else if (phase == 6) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 32,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 32,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 5 + digitWidth,
            y - 20,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 100 * 2 + 5) * digitImage.getWidth() / 20 + digitWidth,
            y - 20,
            0);
      } else if (phase == 7 || phase == 8 || phase == 9 || phase == 10) {
        gfx.setClip(
            x - digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value % 10 * 2 + 1) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 3 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 10 % 10 * 2 + 3) * digitImage.getWidth() / 20
                + digitWidth,
            y - 26,
            0);
        gfx.setClip(
            x - digitImage.getWidth() / 20 * 5 + digitWidth,
            y - 26,
            digitImage.getWidth() / 10,
            digitImage.getHeight());
        gfx.drawImage(
            digitImage,
            x - (value / 100 * 2 + 5) * digitImage.getWidth() / 20 + digitWidth,
            y - 26,
            0);
      }
    }
  }

  /**
   * Stops every started player but leaves each one open and in the array, so playSound can restart
   * or close it later.
   */
  public void stopAllSounds() {
    try {
      for (int idx = 0; idx < maxPlayers; idx++) {
        // Only running players are stopped. An exception ends the loop and leaves the remaining
        // players as they are.
        if (players[idx] != null && players[idx].getState() == Player.STARTED) {
          players[idx].stop();
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Plays sound soundIndex, which must be 0 to 11, with the given loop count. It stops all
   * players, closes and drops the previously current one, creates the player on demand, realizes
   * and prefetches it, and only then records it as current and starts it. Any exception is
   * swallowed, so a failed load or realize leaves no sound playing and currentPlayerIndex at -1.
   */
  public void playSound(int soundIndex, int repeats) {
    if (!soundEnabled) {
      return;
    }
    stopAllSounds();
    if (currentPlayerIndex >= 0) {
      if (players[currentPlayerIndex] != null) {
        players[currentPlayerIndex].close();
      }
      players[currentPlayerIndex] = null;
      currentPlayerIndex = -1;
    }
    try {
      if (players[soundIndex] == null) {
        loadSound(soundIndex);
      }
      players[soundIndex].realize();
      players[soundIndex].prefetch();
      currentPlayerIndex = soundIndex;
      if (players[soundIndex] != null) {
        // MMAPI loop counts: -1 repeats forever and a positive n plays n times, while 0 throws
        // IllegalArgumentException, which the catch swallows after the player was already recorded
        // as current.
        players[soundIndex].setLoopCount(repeats);
        players[soundIndex].start();
      }
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Creates an unrealized player from a resource stream; a creation failure is printed and gives
   * null, which makes playSound's realize call throw and be swallowed.
   */
  private Player getSound(String resource, String type) {
    InputStream stream = getClass().getResourceAsStream(resource);
    Player player = null;
    try {
      player = Manager.createPlayer(stream, type);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (MediaException ex) {
      ex.printStackTrace();
    }
    return player;
  }

  /**
   * Sound n is read from /sound/n.mid as MIDI into slot n, replacing whatever the slot held.
   */
  private void loadSound(int soundIndex) {
    players[soundIndex] = getSound("/sound/" + soundIndex + ".mid", "audio/midi");
  }

  // Reads a big-endian 4-byte length at the given offset, then that many image bytes.
  public static Image loadImage(String path, long offset) {
    byte[] imageData;
    try {
      // The resource is opened through cachedClass, which loadClass fills by name on first use;
      // every path used in this class begins with a slash and so is absolute.
      InputStream stream =
          (cachedClass == null
                  ? (cachedClass = loadClass("BaseScreen"))
                  : cachedClass)
              .getClass()
              .getResourceAsStream(path);
      stream.skip(offset);
      // The four bytes are masked and combined most significant first; bytes 00 00 01 2C give a
      // length of 300.
      int length =
          ((stream.read() & 0xFF) << 24)
              | ((stream.read() & 0xFF) << 16)
              | ((stream.read() & 0xFF) << 8)
              | (stream.read() & 0xFF);
      // Any exception while reading, including a missing resource, is printed and returns null, so
      // callers such as the sprite loaders receive a null image.
      imageData = new byte[length];
      new DataInputStream(stream).readFully(imageData, 0, imageData.length);
      stream.close();
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
      System.gc();
      return null;
    }
    // Decoding happens outside the try, so malformed image bytes raise from Image.createImage to
    // the caller instead of giving null.
    return Image.createImage(imageData, 0, imageData.length);
  }

  /**
   * Records the new level, marks it pending and restarts volumeTimer from 0.
   */
  public void setVolumeLevel(byte value) {
    pendingSound = true;
    volumeLevel = value;
    volumeTimer = 0;
  }

  /**
   * Clears the shared text, message and sound-state fields to their empty values; soundEnabled,
   * the players and lastMusicId are left untouched.
   */
  public void resetState() {
    lastText = null;
    textBuffer = null;
    flagE = false;
    messageSent = false;
    musicPaused = false;
    pendingSound = false;
    volumeTimer = 0;
    volumeLevel = 0;
  }

  /**
   * This and the other toggleFlag methods invert one entry of GameData.stageCleared rather than
   * set it, so calling one twice restores the flag; loadGame reads these same entries from the
   * save.
   */
  public void toggleFlag0() {
    GameData.stageCleared[0] = !GameData.stageCleared[0];
  }

  /**
   * Raises every stored character record by `levels` level-ups. Each record is copied into a
   * temporary player Monster, levelUp is called, and the result is copied back. The record field
   * names do not match the Monster fields they carry (mana holds the level, hp the max HP, mp the
   * attack, and so on), so both directions of the mapping must be changed together.
   */
  public void updateRecords(int levels) {
    for (int idx = 0; idx < StoryScene.pendingItems.size(); idx++) {
      Object obj;
      CharacterStats stats =
          (CharacterStats) StoryScene.pendingItems.elementAt(idx);
      // The record's attack byte is passed as the unit type id to the Monster constructor.
      Monster monster = new Monster(0, 0, stats.attack, Monster.PLAYER);
      monster.level = stats.mana;
      monster.nextLevelExp = stats.maxHp;
      // hp and maxHp both start from stats.hp, and mp and maxMp both from stats.maxMp, so the
      // temporary unit levels up from full health and mana.
      monster.maxHp = (short) (monster.hp = stats.hp);
      monster.maxMp = (short) (monster.mp = stats.maxMp);
      monster.attack = stats.mp;
      monster.accuracy = stats.exp;
      monster.defense = stats.gold;
      monster.evasion = stats.nextExp;
      monster.dodgeChance = stats.skillPoints;
      monster.moveRange = stats.armor;
      monster.elementType = stats.weaponId;
      monster.rawData = new byte[5];
      monster.rawData[0] = stats.armorId;
      monster.rawData[1] = stats.rank;
      monster.rawData[2] = stats.elementType;
      monster.rawData[3] = stats.statusFlags;
      monster.rawData[4] = stats.critRate;
      monster.skillCount = stats.evade;
      // A levels value of 0 or less skips the loop, and the values are copied back unchanged.
      for (int i = 0; i < levels; i++) {
        monster.levelUp();
      }
      stats.mana = monster.level;
      stats.hp = monster.maxHp;
      stats.maxMp = monster.maxMp;
      stats.mp = monster.attack;
      stats.exp = monster.accuracy;
      stats.gold = monster.defense;
      stats.nextExp = monster.evasion;
      stats.skillPoints = monster.dodgeChance;
      stats.armor = monster.moveRange;
      stats.weaponId = monster.elementType;
      stats.armorId = monster.rawData[0];
      stats.rank = monster.rawData[1];
      stats.elementType = monster.rawData[2];
      stats.statusFlags = monster.rawData[3];
      stats.critRate = monster.rawData[4];
      stats.evade = monster.skillCount;
      // The first player unit on the map with the same typeId is levelled alongside the record. Its
      // nextLevelExp is restored after each levelUp, so only its other stats move.
      for (int k = 0; k < sceneRef.mapScreen.units.size(); k++) {
        Monster unit = (Monster) sceneRef.mapScreen.units.elementAt(k);
        short nextExp = unit.nextLevelExp;
        if (unit.team == Monster.PLAYER && monster.typeId == unit.typeId) {
          for (int j = 0; j < levels; j++) {
            unit.levelUp();
            unit.nextLevelExp = nextExp;
          }
          break;
        }
      }
      obj = null;
    }
    // The second list goes through the same round trip, except that nextLevelExp is not loaded
    // from the record and no map unit is levelled alongside it.
    for (int idx = 0; idx < StoryScene.eventList.size(); idx++) {
      Object element;
      CharacterStats stats =
          (CharacterStats) StoryScene.eventList.elementAt(idx);
      Monster monster = new Monster(0, 0, stats.attack, Monster.PLAYER);
      monster.level = stats.mana;
      monster.maxHp = (short) (monster.hp = stats.hp);
      monster.maxMp = (short) (monster.mp = stats.maxMp);
      monster.attack = stats.mp;
      monster.accuracy = stats.exp;
      monster.defense = stats.gold;
      monster.evasion = stats.nextExp;
      monster.dodgeChance = stats.skillPoints;
      monster.moveRange = stats.armor;
      monster.elementType = stats.weaponId;
      monster.rawData = new byte[5];
      monster.rawData[0] = stats.armorId;
      monster.rawData[1] = stats.rank;
      monster.rawData[2] = stats.elementType;
      monster.rawData[3] = stats.statusFlags;
      monster.rawData[4] = stats.critRate;
      monster.skillCount = stats.evade;
      for (int i = 0; i < levels; i++) {
        monster.levelUp();
      }
      stats.mana = monster.level;
      stats.hp = monster.maxHp;
      stats.maxMp = monster.maxMp;
      stats.mp = monster.attack;
      stats.exp = monster.accuracy;
      stats.gold = monster.defense;
      stats.nextExp = monster.evasion;
      stats.skillPoints = monster.dodgeChance;
      stats.armor = monster.moveRange;
      stats.weaponId = monster.elementType;
      stats.armorId = monster.rawData[0];
      stats.rank = monster.rawData[1];
      stats.elementType = monster.rawData[2];
      stats.statusFlags = monster.rawData[3];
      stats.critRate = monster.rawData[4];
      stats.evade = monster.skillCount;
      element = null;
    }
    // allMaxed starts true and is ANDed with level >= 99 for every record in both lists, so with
    // both lists empty it stays true. When it holds, stage flag 1 is flipped.
    boolean allMaxed = true;
    for (int jdx = 0; jdx < StoryScene.pendingItems.size(); jdx++) {
      allMaxed &=
          ((CharacterStats) StoryScene.pendingItems.elementAt(jdx)).mana >= 99;
    }
    for (int jdx = 0; jdx < StoryScene.eventList.size(); jdx++) {
      allMaxed &=
          ((CharacterStats) StoryScene.eventList.elementAt(jdx)).mana >= 99;
    }
    if (allMaxed) {
      GameData.stageCleared[1] = !GameData.stageCleared[1];
    }
  }

  /**
   * The array argument is not read; only flag 2 is flipped.
   */
  public void toggleFlag2(int[] values) {
    GameData.stageCleared[2] = !GameData.stageCleared[2];
  }

  /**
   * Flag 3 flips every time the phase is set to 4, including when it was already 4.
   */
  public void setPhase(int newPhase) {
    phase = newPhase;
    if (phase == 4) {
      GameData.stageCleared[3] = !GameData.stageCleared[3];
    }
  }

  public void toggleFlag4(int unused) {
    GameData.stageCleared[4] = !GameData.stageCleared[4];
  }

  public void toggleFlag5() {
    GameData.stageCleared[5] = !GameData.stageCleared[5];
  }

  public void toggleFlag6() {
    GameData.stageCleared[6] = !GameData.stageCleared[6];
  }

  public void toggleFlag7() {
    GameData.stageCleared[7] = !GameData.stageCleared[7];
  }

  /**
   * onIdle, onTick and onSelect are empty here and ignore any argument.
   */
  public void onIdle() {
    return;
  }

  /**
   * Ends the map battle, passing the enemy team constant to endBattle.
   */
  public void openMenu() {
    sceneRef.mapScreen.endBattle(Monster.ENEMY);
  }

  public void toggleFlag10() {
    GameData.stageCleared[10] = !GameData.stageCleared[10];
  }

  public void toggleFlag11() {
    GameData.stageCleared[11] = !GameData.stageCleared[11];
  }

  public void onTick(int unused) {
    return;
  }

  public void toggleFlag13() {
    GameData.stageCleared[13] = !GameData.stageCleared[13];
  }

  public void onSelect(int option) {
    return;
  }

  public void toggleFlag15() {
    GameData.stageCleared[15] = !GameData.stageCleared[15];
  }

  public void toggleFlag16() {
    GameData.stageCleared[16] = !GameData.stageCleared[16];
  }

  public void toggleFlag17() {
    GameData.stageCleared[17] = !GameData.stageCleared[17];
  }

  public void toggleFlag18() {
    GameData.stageCleared[18] = !GameData.stageCleared[18];
  }

  /**
   * Zeros the completed-turn count that loadGame restores from the save.
   */
  public void resetCounter() {
    sceneRef.mapScreen.turnsCompleted = 0;
  }

  public void toggleFlag20() {
    GameData.stageCleared[20] = !GameData.stageCleared[20];
  }

  public void toggleFlag21() {
    GameData.stageCleared[21] = !GameData.stageCleared[21];
  }

  /**
   * The flag is flipped only after send returns; if send throws IOException, it reaches the caller
   * and messageSent keeps its value.
   */
  public void sendMessage(MessageConnection connection, TextMessage message) throws IOException {
    connection.send(message);
    messageSent = !messageSent;
  }

  /**
   * Draws text in fixed-width lines inside a box, one line being hanCharWidth + 6 tall. If every
   * line fits, the lines start topPad below y and stay still; otherwise they all move up one pixel
   * per call, driven by the shared GameCanvas.scrollTick, and wrap after one full cycle. width -
   * 10 must be at least hanCharWidthBackup, or charsPerLine is 0 and the division throws.
   */
  void drawScrollingText(
      String text, int color, int unused, int x, int y, int width, int height) {
    graphics.setFont(GameData.font);
    graphics.setColor(color);
    // topPad is half the space left after fitting whole lines into height - 5. With height 60 and
    // hanCharWidth 12 the line height is 18, 55 % 18 = 1 and topPad is 0, while interval is 55 /
    // 18 = 3 lines.
    int topPad = (height - 5) % (GameData.hanCharWidth + 6) / 2;
    int charsPerLine = (width - 10) / GameData.hanCharWidthBackup;
    int total = text.length();
    // Always one more than the count of full lines: 30 characters at 12 per line give 3 lines, the
    // last holding 6, and 24 characters also give 3 lines, the last one empty.
    int totalLines = total / charsPerLine + 1;
    int interval = (height - 5) / (GameData.hanCharWidth + 6);
    int visible = height;
    // Text scrolls upward when it has more lines than fit in the box.
    int offset =
        visible
            - (GameData.hanCharWidth + 6)
            - topPad * 2
            - GameCanvas.scrollTick
                % (visible
                    + (totalLines + 1) * (GameData.hanCharWidth + 6)
                    + topPad * 2);
    // The offset starts at height - lineHeight - 2 * topPad and falls by one per call over a cycle
    // of height + (totalLines + 1) * lineHeight + 2 * topPad ticks; with height 60, topPad 0, line
    // height 18 and 5 lines that is 168 ticks, taking the offset from 42 down to -125 before it
    // returns to 42. In this class only setMode resets the counter.
    GameCanvas.scrollTick++;
    // The clip runs from 3 pixels above the top padding to topPad + 9 pixels above the box bottom,
    // cutting lines as they scroll past.
    graphics.setClip(x, y + topPad - 3, width, height - 2 * topPad - 6);
    for (int i = 0; i < totalLines; i++) {
      // Each line is the substring of charsPerLine characters starting at charsPerLine * i; the
      // last line takes whatever remains.
      graphics.drawSubstring(
          text,
          charsPerLine * i,
          i < totalLines - 1 ? charsPerLine : total - charsPerLine * i,
          x + 5,
          y
              + (totalLines > interval ? offset : topPad)
              + i * (GameData.hanCharWidth + 6),
          0);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
   * can sit inside the expression in loadImage.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static {
    // These come from whatever GameCanvas.canvasWidth and canvasHeight hold when BaseScreen is
    // first initialised; later changes are not seen, and the halves round down, so a width of 241
    // gives 120.
    screenWidth = GameCanvas.canvasWidth;
    screenHeight = GameCanvas.canvasHeight;
    halfWidth = screenWidth / 2;
    halfHeight = screenHeight / 2;
    // Sized for spriteIds 0 to 28, the same count as the rows in the uiImages[7] name strip.
    headImages = new Image[29];
    tileStore = null;
    lastMusicId = -1;
    script = null;
    // Twelve player slots allow sound indexes 0 to 11, and currentPlayerIndex -1 tells playSound
    // there is nothing to close.
    maxPlayers = 12;
    players = new Player[maxPlayers];
    currentPlayerIndex = -1;
  }
}
