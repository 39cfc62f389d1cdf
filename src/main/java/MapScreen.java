/*
 * Runs a turn-based tactics battle on a tile map. It loads the map and units, then each frame
 * draws the map, markers, units and menus and handles keys, always by switching on sceneState,
 * which setMode sets. On the player turn, confirm picks a ready unit, cursor moves build a path in
 * pathSteps and moveTo starts the walk. The action menu then leads through targeting to a fight
 * screen, and endFight hands on to the death wait, experience bar and level-up panel. On the enemy
 * turn drawMap calls stepAi once per frame to attack through attackAt or walk through planPath and
 * findPath, one unit at a time. The modes share activeUnit, targetUnit, adjacentUnits,
 * menuSelection and timer, and saveGame writes the game state to a record store slot.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * sceneState values used by this class: 0 map cursor, 1 action menu, 2 skill list, 3 attack
 * targeting, 4 attack-skill and 5 healing-skill targeting, 6 to 8 fight loading, 9 to 11 fight
 * playback, 13 death wait, 14 experience bar, 15 level-up, 16 turn banner, 17 item use, 18 item
 * targeting, 20 turn menu, 21 unit pages, 22 chapter title, 23 system menu, 26 and 27 save and
 * load slots, 28 item list, 30 turn popup, 31 victory, 32 defeat, 34 to 40 timed notices, 41
 * area-skill cleanup, 42 option menu, 43 prompt page.
 */
public class MapScreen extends BaseScreen {

    /**
     * Set by setScene. Every draw method in this class paints through g, the canvas's Graphics, so
     * setScene must run before the first render.
     */
    GameCanvas canvas;
    Graphics g;

    /**
     * Prompt page shown by drawTutorialPage and handled by onTutorialKey. Page 0 is opened from
     * drawTurnBanner, 1 from drawMap, 2 to 5 from drawUnitMenu, 6 from waitDeaths and 7 from
     * onMapKey.
     */
    public int menuPage;

    /**
     * Marker strips drawn by drawMap, each a row of 16 px frames picked through markerFrames.
     * moveMarker marks attack and skill range cells, allyMarker the area of an attack skill
     * (behavior 1), and enemyMarker other skill areas and the item range. cursorImage marks
     * reachable cells, and selectImage, with 22 px frames, the cursor tile.
     */
    public Image allyMarker;
    public Image enemyMarker;
    public Image moveMarker;
    public Image cursorImage;
    public Image selectImage;
    /**
     * Loaded anew by the three fight loaders for each fight, and set back to null by fightCleanup
     * and endFight so that their memory can be reclaimed between fights.
     */
    private Image fightEffectImage;
    private Image fightBackground;
    private Image fightSurface;
    /**
     * Cursor position in tiles. The arrow-key handlers keep it within 0 to mapWidth − 1 and 0 to
     * mapHeight − 1.
     */
    int cursorX, cursorY;
    /**
     * Tile the cursor returns to. It is set when a unit is picked or a targeting mode starts, and
     * back in the targeting handlers restores it. findNextUnit also starts its search from the
     * unit standing here.
     */
    int savedX, savedY;
    int walkStartX, walkStartY;
    boolean showCursor;
    /**
     * Highlighted row shared by every menu. It is static and reused, so each handler sets it for
     * the screen it opens. It also carries the chosen skill slot into the skill and heal fights,
     * the item index from mode 28 into mode 18, and the slot number into saveGame.
     */
    static byte menuSelection;
    /**
     * Vector of int[] {x, y} tiles from getAttackRangeTiles, getSkillRangeTiles or
     * getAdjacentTiles, drawn by drawMap in modes 3, 4, 5 and 18.
     */
    Vector rangeCells;
    /**
     * Frame countdown for the timed screens. The caller sets it to 20, 30 or 40 just before the
     * setMode it belongs to, and that screen's draw method decrements it once per frame.
     */
    int timer;
    /**
     * Reset to 0 on victory, on defeat and when quitting from the system menu.
     */
    int turnsCompleted;
    /**
     * Map size in tiles. loadMap reads both as ints and narrows them to byte, so a size above 127
     * would wrap to a negative value.
     */
    public static byte mapWidth, mapHeight;

    /**
     * Both are set to 24 by loadMap. Much of the class writes 24 directly for camera and cursor
     * maths, which gives the same results only while these stay 24.
     */
    public static byte tileWidth;
    public static byte tileHeight;
    /**
     * Tiles cut by splitTiles in row-major order. The values in mapLayers[0] index into this
     * array.
     */
    static Image[] tileImages;
    public byte layerCount;
    /**
     * Cells of the skill area, rebuilt by previewSkillArea and drawn in modes 4 and 5. It is null
     * when the shape has no cells for the current cursor position.
     */
    int[][] highlightCells;
    /**
     * Layer 0 holds tile indices (-1 for none), layer 1 unit codes from the map file, layer 2 the
     * wallFlag result.
     */
    public byte[][][] mapLayers;
    /**
     * Every unit on the map, both teams, in the order that stepAi, findNextUnit and unitAt scan.
     * drawMap removes dying units from it, and writeBackUnits and the reset paths empty it.
     */
    public Vector units = new Vector();
    /**
     * Player units collected by findSelectableUnits for the unit pages; selectedUnit is the one
     * shown.
     */
    public Vector selectableUnits = new Vector();
    public Monster selectedUnit = null;
    /**
     * Unit taking the current action: the player's pick, or the enemy that stepAi is running. Once
     * an action ends, the resolution paths set it and targetUnit to null and replace adjacentUnits
     * with an empty array.
     */
    Monster activeUnit = null;
    Monster targetUnit = null;
    /**
     * Unit under the cursor. drawCharacterInfo shows its panel in modes 0, 3, 4, 5 and 18.
     */
    Monster hoverUnit = null;
    /**
     * Units reached by the current skill, filled by collectSkillTargets. It has eight slots
     * because shape 5 covers the eight cells around the caster. A fresh array replaces it after
     * each action.
     */
    Monster[] adjacentUnits = new Monster[8];
    Enumeration unitEnumeration;
    /**
     * {x, y} cells the active unit can reach, copied from Monster.moveTiles by setActiveUnit.
     * drawMap shows them only in mode 0, and moveTo sets the field to null when a walk starts.
     */
    int[][] reachableCells;
    /**
     * Rows of x, y and a direction code from stepDirection; row 0 is the unit's own tile.
     */
    int[][] pathSteps;
    /**
     * Rows of pathSteps in use. Row pathLength − 1 is the end of the path, which moveTo compares
     * with the cursor.
     */
    int pathLength;
    /**
     * Movement left for extending the drawn path. setActiveUnit starts it at moveRange, and
     * updatePath charges Monster.tileCost for each cell.
     */
    int moveBudget;
    /**
     * Loop variables of the tile pass in drawMap, kept as fields.
     */
    public int tileLayerValue;
    public int rowIndex;
    public int columnIndex;
    /**
     * Top-left corner of the 240 × 320 view, in map pixels. drawMap clamps it to the map every
     * frame, so the key handlers only need to aim it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * First visible tile. drawMap derives it from the camera each frame, and moveCamera and
     * startTurn also use it as a scroll target.
     */
    public static int tileStartX;
    public static int tileStartY;
    /**
     * Scroll target in tiles and direction per axis (−1, 0 or 1), set by moveCamera on the player
     * turn. drawMap moves the camera 6 px a frame toward the target and zeroes the direction once
     * within 4 px or past it.
     */
    int targetTileX, targetTileY;
    int scrollDx, scrollDy;
    /**
     * Below 5 the AI pass is being prepared; from 5 on, aiStep − 5 is the index of the unit
     * acting.
     */
    int aiStep;
    /**
     * Static turn owner. While it is false, drawMap calls stepAi every frame except in mode 30.
     */
    static boolean isPlayerTurn;
    /**
     * Player start tiles found by loadMap (unit code 0) in row-major order. buildUnits pairs them
     * by index with StoryScene.pendingItems and then empties the list.
     */
    Vector pendingSpawns = new Vector();
    /**
     * Set by stepAi while an enemy is waiting for its camera move. drawMap clears it once both
     * scroll directions are zero.
     */
    boolean cameraMoving;
    /**
     * stepAi does nothing for the current unit while this is true.
     */
    boolean aiPaused;
    /**
     * Scratch state of unitAt, findNextUnit and stepAi, kept as fields. Each call overwrites what
     * the previous call left here, so callers should use the returned value and not read these
     * fields.
     */
    public Enumeration searchEnumerator;
    public Enumeration scanEnumerator;
    public Monster foundUnit;
    public Monster lookupUnit;
    public Monster lastUnit;

    /**
     * Working lists of findPath, cleared at the start of each search and again by buildPath.
     * neighborCells is the vector that neighborsOf returns, refilled on every call.
     */
    Vector openList = new Vector();
    Vector closedList = new Vector();
    Vector neighborCells = new Vector();
    int unusedA = 0;
    int unusedB = 0;
    boolean pathFound;
    /**
     * Tile whose unit stepAi moves to the front of units before an enemy pass. loadMap sets both
     * to −1, which means none.
     */
    public static int lastSelectX;
    public static int lastSelectY;

    /**
     * Set by the constructor, so it holds the most recently created instance.
     */
    public static MapScreen instance;
    int cheatStep;
    /**
     * Index into selectableUnits for the unit pages, reset to 0 when they close.
     */
    byte unitIndex;

    /**
     * Frame count of the experience screen. It runs from 1 to 18 and goes back to 0 when the
     * screen closes.
     */
    private byte expBarTick;
    /**
     * Offsets for the small marks on the level-up and detail panels, indexed by frameCounter / 3 %
     * 4. The marks sway one pixel each way, and the offset changes every third frame.
     */
    private byte[] shakeOffsets = {0, -1, 0, 1};
    /**
     * Top-left of the 128 × 160 panels. (240 − 128) / 2 = 56 and (320 − 160) / 2 = 80, so each
     * panel is centred on the screen.
     */
    int panelX = 56;
    int panelY = 80;
    /**
     * Draw-order keys built by drawMap as gridY × 10000 + gridX × 100 + list index. The index
     * lives in the last two digits, so both the array size and the % 100 decode allow 100 units,
     * and gridX must stay below 100. A unit at (3, 5) with index 7 gets 50307.
     */
    int sortIndex;
    int[] sortKeys = new int[100];
    Monster drawUnit;
    /**
     * Vertical bob of the cursor arrow: +2, 0, −2, 0 pixels, one step every 3 frames.
     */
    byte[] arrowBob = {2, 0, -2, 0};
    byte[] markerFrames = {0, 1, 2, 1};
    /**
     * Frame count of the current fight animation. endFight resets it to 0.
     */
    private byte animFrame = 0;
    /**
     * Frames spent in mode 41. fightCleanup resets it when it hands over to endFight.
     */
    byte cleanupTimer = 0;
    /**
     * Frames spent in mode 13. drawMap reads it and removes dying units on tick 16.
     */
    private byte deathWaitTick = 0;
    /**
     * Drops rolled by rollDrops, stored as Integer item ids. drawItemGain shows them one by one
     * from rewardIndex and then clears the list.
     */
    byte rewardIndex = 0;
    Vector rewardList = new Vector();

    /**
     * Registers this screen in instance and starts it on the player turn in map mode, with the
     * cursor shown.
     */
    public MapScreen() {
        instance = this;
        listItems = new Vector();
        statusFlag = 4;
        showCursor = true;
        isPlayerTurn = true;
        setMode((byte) 0);
    }

    /**
     * Routes a key to the handler of the current mode. Modes without a case, such as the fight,
     * banner and notice modes, ignore keys. Key codes by their effect: −1 up, −2 down, −3 left, −4
     * right, −6 confirm, −7 back; 48, 51 and 57 are the characters 0, 3 and 9.
     */
    public void handleKeyPress(int key) {
        switch (sceneState) {
            case 0:
                onMapKey(key);
                break;
            case 1:
                onUnitMenuKey(key);
                break;
            case 2:
                onSkillListKey(key);
                break;
            case 3:
                onFightTargetKey(key);
                break;
            case 4:
                onSkillTargetKey(key);
                break;
            case 5:
                onHealTargetKey(key);
                break;
            case 15:
                onLevelUpKey(key);
                break;
            case 18:
                onItemTargetKey(key);
                break;
            case 20:
                onTurnMenuKey(key);
                break;
            case 21:
                onUnitPageKey(key);
                break;
            case 22:
                onChapterTitleKey(key);
                break;
            case 23:
                onSystemMenuKey(key);
                break;
            case 26:
                onSaveSlotKey(key);
                break;
            case 27:
                onLoadSlotKey(key);
                break;
            case 28:
                onItemListKey(key);
                break;
            case 30:
                onTurnPopupKey(key);
                break;
            case 31:
                onVictoryKey(key);
                break;
            case 32:
                onDefeatKey(key);
                break;
            case 42:
                onSoftKey(key);
                break;
            case 43:
                onTutorialKey(key);
                break;
            case 44:
                // Any key on mode 44 returns to the mode kept in moveMode and clears it.
                setMode(moveMode);
                moveMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Paints one frame of the current mode. Most modes draw the map first and an overlay on top,
     * while modes 6 to 11 fill the screen with the fight. Several draw methods also advance timers
     * and change the mode, so render drives timing as well as drawing.
     */
    public void render() {
        switch (sceneState) {
            case 0:
                drawMap(g, GameCanvas.frameCounter);
                drawCharacterInfo(hoverUnit);
                drawShopTitle();
                break;
            case 1:
                drawMap(g, GameCanvas.frameCounter);
                drawUnitMenu();
                break;
            case 2:
                drawMap(g, GameCanvas.frameCounter);
                drawSkillMenu();
                break;
            case 3:
            case 4:
            case 5:
                drawMap(g, GameCanvas.frameCounter);
                drawCharacterInfo(hoverUnit);
                break;
            case 6:
                loadAttackFight();
                break;
            case 7:
                loadSkillFight();
                break;
            case 8:
                loadHealFight();
                break;
            case 9:
                drawAttackFight();
                break;
            case 10:
                drawSkillFight();
                break;
            case 11:
                drawHealFight();
                break;
            case 13:
                drawMap(g, GameCanvas.frameCounter);
                waitDeaths();
                break;
            case 14:
                drawMap(g, GameCanvas.frameCounter);
                drawExpBar();
                break;
            case 15:
                drawMap(g, GameCanvas.frameCounter);
                // The panel shows the player-side unit: the actor on the player turn, the target
                // on the enemy turn.
                if (isPlayerTurn) {
                    drawLevelUpPanel(activeUnit);
                    break;
                }
                drawLevelUpPanel(targetUnit);
                break;
            case 16:
                drawMap(g, GameCanvas.frameCounter);
                drawTurnBanner();
                break;
            case 17:
                drawMap(g, GameCanvas.frameCounter);
                resolveItemUse();
                break;
            case 18:
                drawMap(g, GameCanvas.frameCounter);
                drawCharacterInfo(hoverUnit);
                break;
            case 20:
                drawMap(g, GameCanvas.frameCounter);
                drawTurnMenu();
                break;
            case 21:
                drawMap(g, GameCanvas.frameCounter);
                drawDetail();
                break;
            case 22:
                drawMap(g, GameCanvas.frameCounter);
                drawTitle();
                break;
            case 23:
                drawMap(g, GameCanvas.frameCounter);
                drawSystemMenu();
                break;
            case 26:
            case 27:
                drawMap(g, GameCanvas.frameCounter);
                drawSlotList(menuSelection);
                break;
            case 28:
                drawMap(g, GameCanvas.frameCounter);
                drawItemMenu();
                break;
            case 30:
                drawMap(g, GameCanvas.frameCounter);
                drawTurnPopup();
                break;
            case 31:
                drawMap(g, GameCanvas.frameCounter);
                drawVictoryBanner();
                break;
            case 32:
                drawMap(g, GameCanvas.frameCounter);
                drawDefeatBanner();
                break;
            case 34:
            case 35:
                drawMap(g, GameCanvas.frameCounter);
                drawSkillRefused();
                break;
            case 36:
                drawMap(g, GameCanvas.frameCounter);
                drawItemGain();
                break;
            case 37:
                drawMap(g, GameCanvas.frameCounter);
                drawNoItems();
                break;
            case 38:
                drawMap(g, GameCanvas.frameCounter);
                drawItemRefused();
                break;
            case 39:
                drawMap(g, GameCanvas.frameCounter);
                drawSaving();
                break;
            case 40:
                drawMap(g, GameCanvas.frameCounter);
                drawSaved();
                break;
            case 41:
                drawMap(g, GameCanvas.frameCounter);
                fightCleanup();
                break;
            case 42:
                drawMap(g, GameCanvas.frameCounter);
                drawMenuOptions(menuSelection);
                break;
            case 43:
                drawTutorialPage();
                break;
            default:
                break;
        }
    }

    /**
     * Shows tutorial page menuPage from tutorialTips and tutorialTitles; onTutorialKey handles the
     * key.
     */
    private void drawTutorialPage() {
        // The panel spans x 32 to 208 and y 56 to 264. The text box inside starts one text line
        // down and ends one line before the bottom, which leaves room for the hint.
        int startY = 56;
        g.setClip(0, 0, 240, 320);
        g.setFont(GameData.font);
        drawPanel(0, 32, 56, 176, 208);
        drawScrollingText(GameData.tutorialTips[menuPage], 16777215, 6, 34, 56 + GameData.hanCharWidth, 164, 208 - GameData.hanCharWidth * 2);
        g.setClip(0, 0, 240, 320);
        g.drawString(GameData.tutorialTitles[menuPage], 38, 60, 0);
        // Hint line, centred at x 120 with its top at 258 − hanCharWidth, just inside the panel's
        // bottom edge.
        g.drawString("按“0”键继续", 120, startY - GameData.hanCharWidth + 208 - 6, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Only the 0 key (code 48) leaves the prompt. Pages 2 to 4 advance highlight and page together
     * and return to the menu, where drawUnitMenu opens the next page. Page 5 returns to the menu,
     * page 6 to the experience screen (14), page 7 to the map.
     */
    private void onTutorialKey(int key) {
        if (key == 48) {
            if (menuPage != 2 && menuPage != 3 && menuPage != 4) {
                if (menuPage == 5) {
                    setMode((byte) 1);
                } else if (menuPage == 6) {
                    setMode((byte) 14);
                } else if (menuPage == 7) {
                    setMode((byte) 0);
                    // While stage 2 is open and stageCleared[0] is false, leaving page 7 goes
                    // straight on to setVolumeLevel(0), the same call that onMapKey makes for any
                    // key in that state.
                    if (stageIndex == 2 && !GameData.stageCleared[0]) {
                        setVolumeLevel((byte) 0);
                        return;
                    }
                } else {
                    // Pages 0 and 1 go back to the mode kept in moveMode and clear it, as mode 44
                    // does.
                    setMode(moveMode);
                    moveMode = 0;
                }
            } else {
                menuSelection++;
                menuPage++;
                setMode((byte) 1);
            }
        }
    }

    public void handleKeyRelease(int key) {
    }

    /**
     * Binds the canvas and its Graphics, and resets counter and timer (30) for this screen.
     */
    public void setScene(GameCanvas canvas) {
        this.canvas = canvas;
        this.g = this.canvas.graphics;
        counter = 0;
        timer = 30;
    }

    public void update() {
        canvas.update();
    }

    /**
     * Keys of the three-row option menu (mode 42) drawn by drawMenuOptions. A row whose
     * stageCleared flag (1, 3 or 9) is set is greyed, and up and down skip rows 0 and 1 when they
     * are greyed; row 2 is never skipped.
     */
    private void onSoftKey(int key) {
        switch (key) {
            case -7:
                menuSelection = 0;
                setMode((byte) 0);
                break;
            case -6:
                // Confirm passes the row's stageCleared index, 1, 3 or 9, to setVolumeLevel and
                // leaves menuSelection as it is.
                switch (menuSelection) {
                    case 0:
                        setVolumeLevel((byte) 1);
                        return;
                    case 1:
                        setVolumeLevel((byte) 3);
                        return;
                    case 2:
                        setVolumeLevel((byte) 9);
                        return;
                    default:
                        return;
                }
            case -2:
                // With stages 1 and 3 cleared only row 2 is left; with one of them cleared, the
                // selection toggles between the other row and row 2.
                if (GameData.stageCleared[1] && GameData.stageCleared[3]) {
                    menuSelection = 2;
                } else if (GameData.stageCleared[1]) {
                    if (menuSelection == 1) {
                        menuSelection = 2;
                    } else {
                        menuSelection = 1;
                    }
                } else if (GameData.stageCleared[3]) {
                    if (menuSelection == 0) {
                        menuSelection = 2;
                    } else {
                        menuSelection = 0;
                    }
                } else {
                    // With no greyed row, down cycles 0, 1, 2, 0. Up adds 2 mod 3, which is one
                    // step back: from 0 it gives 2.
                    menuSelection++;
                    menuSelection %= 3;
                }
                break;
            case -1:
                if (GameData.stageCleared[1] && GameData.stageCleared[3]) {
                    menuSelection = 2;
                } else if (GameData.stageCleared[1]) {
                    if (menuSelection == 1) {
                        menuSelection = 2;
                    } else {
                        menuSelection = 1;
                    }
                } else if (GameData.stageCleared[3]) {
                    if (menuSelection == 0) {
                        menuSelection = 2;
                    } else {
                        menuSelection = 0;
                    }
                } else {
                    menuSelection += 2;
                    menuSelection %= 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Map-cursor keys (mode 0). Input is taken only on the player turn and while the active unit
     * is not in state 4.
     */
    private void onMapKey(int key) {
        if (isPlayerTurn && (activeUnit == null || activeUnit.state != 4)) {
            // Stage 2 intro: the first key opens prompt page 7 once. After that, until
            // stageCleared[0] is set, every key goes to setVolumeLevel(0) instead of the cases
            // below.
            if (introPending && stageIndex == 2) {
                menuPage = 7;
                setMode((byte) 43);
                introPending = false;
                return;
            } else if (stageIndex == 2 && !GameData.stageCleared[0]) {
                setVolumeLevel((byte) 0);
                return;
            }
            switch (key) {
                case -7:
                    // Back with a unit selected cancels the selection and its range. Without a
                    // selection it opens the option menu, preselecting row 2 when stages 1 and 3
                    // are both cleared and row 1 when only stage 1 is.
                    if (activeUnit != null) {
                        if (activeUnit.state == 4) {
                            return;
                        }
                        setActiveUnit(null);
                    } else {
                        if (GameData.stageCleared[1] && GameData.stageCleared[3]) {
                            menuSelection = 2;
                        } else if (GameData.stageCleared[1]) {
                            menuSelection = 1;
                        }
                        setMode((byte) 42);
                    }
                    cheatStep = 0;
                    break;
                case -6:
                    cameraMoving = false;
                    hoverUnit = null;
                    // Confirm with a selected player unit commits the drawn path. moveTo checks
                    // that the unit still stands on savedX, savedY and that the cursor is on the
                    // end of the path.
                    if (isPlayerTurn && activeUnit != null) {
                        if (activeUnit.team == Monster.PLAYER) {
                            moveTo(cursorX, cursorY, savedX, savedY);
                        }
                    } else {
                        // Without a selection, a unit in state 5 of either team is selected. For
                        // an enemy this only shows its range, since updatePath and the branch
                        // above act only on player units. An empty tile opens the turn menu.
                        Monster unit = unitAt(cursorX, cursorY);
                        if (isPlayerTurn && unit != null && unit.state == 5) {
                            savedX = cursorX;
                            savedY = cursorY;
                            setActiveUnit(unit);
                        }
                        if (isPlayerTurn && unit == null) {
                            menuSelection = 0;
                            setMode((byte) 20);
                        }
                    }
                    cheatStep = 0;
                    break;
                case -4:
                    // The cursor moves one tile, and the camera puts the cursor's left edge at
                    // screen centre, cursorX × 24 − 120. Only the upper bound is applied here
                    // because drawMap clamps both ends. On a 20-tile map the bound is 20 × 24 −
                    // 240 = 240, so cursor 15 gives 360 − 120 = 240.
                    cursorX++;
                    cursorX = Math.min(mapWidth - 1, cursorX);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    // updatePath extends or cuts the drawn path when a player unit is selected,
                    // and it refreshes hoverUnit in every case.
                    updatePath(cursorX, cursorY);
                    cheatStep = 0;
                    break;
                case -3:
                    cursorX = cursorX < 1 ? 0 : cursorX - 1;
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    updatePath(cursorX, cursorY);
                    cheatStep = 0;
                    break;
                case -2:
                    cursorY++;
                    cursorY = Math.min(mapHeight - 1, cursorY);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    updatePath(cursorX, cursorY);
                    cheatStep = 0;
                    break;
                case -1:
                    cursorY = cursorY < 1 ? 0 : cursorY - 1;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    updatePath(cursorX, cursorY);
                    cheatStep = 0;
                    break;
                case 48: {
                    // The 0 key jumps to the next ready player unit. In each pair of camera lines
                    // the min result replaces the max result, so only the upper bound applies
                    // here, and drawMap's clamp supplies the lower one.
                    Monster next = findNextUnit(true);
                    if (next != null) {
                        cursorX = next.gridX;
                        cursorY = next.gridY;
                        cameraY = Math.max(cursorY * 24 - 160, 0);
                        cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                        cameraX = Math.max(cursorX * 24 - 120, 0);
                        cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                        hoverUnit = next;
                    }
                    cheatStep = 0;
                    break;
                }
                // Keys 3,9,3,9,3,9 in a row end the battle with all enemies beaten.
                case 51:
                    // cheatStep counts correct keys. A 3 is accepted only at an even count and a 9
                    // only at an odd one. Any other key, including a 3 out of turn, resets it to
                    // 0. The sequence 3, 9, 3, 9, 3, 9 reaches 6.
                    if (cheatStep % 2 == 0) {
                        cheatStep++;
                        break;
                    }
                    cheatStep = 0;
                    break;
                case 57:
                    if (cheatStep % 2 == 1) {
                        cheatStep++;
                    } else {
                        cheatStep = 0;
                    }
                    if (cheatStep >= 6) {
                        cheatStep = 0;
                        endBattle(Monster.ENEMY);
                    }
                    break;
                default:
                    cheatStep = 0;
                    break;
            }
        }
    }

    /**
     * Action menu after a move (mode 1). Rows are 0 attack, 1 skills, 2 items and 3 wait, and up
     * and down wrap around.
     */
    private void onUnitMenuKey(int key) {
        switch (key) {
            case -7:
                // Back undoes the move: the unit is put back on walkStartX, walkStartY and the
                // cursor follows. activeUnit is cleared directly, not through setActiveUnit, and
                // reachableCells is already null from moveTo.
                activeUnit.gridX = walkStartX;
                activeUnit.gridY = walkStartY;
                savedX = walkStartX;
                savedY = walkStartY;
                cursorX = walkStartX;
                cursorY = walkStartY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                setMode((byte) 0);
                menuSelection = 0;
                activeUnit = null;
                targetUnit = null;
                break;
            case -6:
                if (menuSelection == 0) {
                    savedX = cursorX;
                    savedY = cursorY;
                    rangeCells = activeUnit.getAttackRangeTiles();
                    setMode((byte) 3);
                    break;
                }
                if (menuSelection == 1) {
                    menuSelection = 0;
                    setMode((byte) 2);
                    break;
                }
                if (menuSelection == 2) {
                    // Item row: refreshVisibleEntries rebuilds the usable-item list. With an empty
                    // list, a notice (mode 37) shows for 30 frames and then returns to this menu.
                    canvas.storyScene.refreshVisibleEntries();
                    if (!StoryScene.visibleEntries.isEmpty()) {
                        menuSelection = 0;
                        setMode((byte) 28);
                        break;
                    }
                    timer = 30;
                    setMode((byte) 37);
                    break;
                }
                if (menuSelection == 3) {
                    // Wait row: state 3 marks the unit as done for this turn, and the cursor moves
                    // to the next ready player unit. When none is left, the enemy turn starts.
                    activeUnit.state = 3;
                    setMode((byte) 0);
                    menuSelection = 0;
                    Monster next = findNextUnit(true);
                    if (next != null) {
                        cursorX = next.gridX;
                        cursorY = next.gridY;
                        cameraY = Math.max(cursorY * 24 - 160, 0);
                        cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                        cameraX = Math.max(cursorX * 24 - 120, 0);
                        cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                        hoverUnit = unitAt(cursorX, cursorY);
                        showCursor = true;
                    } else {
                        timer = 30;
                        startTurn(false);
                    }
                    activeUnit = null;
                    targetUnit = null;
                    adjacentUnits = new Monster[8];
                }
                break;
            case -2:
                // Adding 3 mod 4 steps up with wrap-around: from 0 it gives 3.
                menuSelection = (byte) ((menuSelection + 1) % 4);
                break;
            case -1:
                menuSelection = (byte) ((menuSelection + 3) % 4);
                break;
            default:
                break;
        }
    }

    /**
     * Skill list (mode 2). The static Monster.kind holds the chosen skill id, taken from the
     * unit's skill slots in rawData, and the preview and fight code read it from there.
     */
    private void onSkillListKey(int key) {
        switch (key) {
            case -7:
                menuSelection = 1;
                setMode((byte) 1);
                break;
            case -6:
                Monster.kind = activeUnit.rawData[menuSelection];
                // Skills with behavior 3 skip the mp check. Others need mp of at least mpCost;
                // otherwise a notice (mode 34) shows for 30 frames and returns to this list.
                if (MonsterType.types[Monster.kind].behavior != 3 && activeUnit.mp < MonsterType.types[Monster.kind].mpCost) {
                    timer = 30;
                    setMode((byte) 34);
                    return;
                }
                savedX = cursorX;
                savedY = cursorY;
                // previewSkillArea runs with the cursor still on the unit, so shapes 0 to 3 start
                // with no highlighted cells. Behavior 1 goes to enemy targeting (mode 4) and 0 to
                // ally targeting (mode 5); any other behavior stays in this list.
                rangeCells = activeUnit.getSkillRangeTiles();
                previewSkillArea();
                if (MonsterType.types[Monster.kind].behavior == 1) {
                    setMode((byte) 4);
                    break;
                }
                if (MonsterType.types[Monster.kind].behavior == 0) {
                    setMode((byte) 5);
                }
                break;
            case -2:
                menuSelection++;
                // Wraps over the unit's skillCount slots in both directions.
                if (menuSelection > (byte) (activeUnit.skillCount - 1)) {
                    menuSelection = 0;
                }
                break;
            case -1:
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (byte) (activeUnit.skillCount - 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plain fight targeting (mode 3). Confirm starts a fight only with an enemy on a tile that
     * inAttackRange accepts.
     */
    private void onFightTargetKey(int key) {
        switch (key) {
            case -7:
                // Back restores the cursor saved on entry and returns to the action menu.
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                setMode((byte) 1);
                break;
            case -6:
                if (activeUnit.inAttackRange(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && targetUnit.team == Monster.ENEMY) {
                        // Hides the cursor and hover panel, puts both units in fight poses and
                        // starts loading the fight; counter is zeroed for loadAttackFight.
                        showCursor = false;
                        hoverUnit = null;
                        setFightPoses(activeUnit, targetUnit);
                        setMode((byte) 6);
                        counter = 0;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * 24 - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            default:
                break;
        }
    }

    /**
     * Attack-skill targeting (mode 4). Confirm needs a tile that inSkillRange accepts with an
     * enemy on it, and every cursor move refreshes the area preview. The camera maths here uses
     * tileWidth and tileHeight, which equal the literal 24 used elsewhere.
     */
    private void onSkillTargetKey(int key) {
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                setMode((byte) 2);
                break;
            case -6:
                if (activeUnit.inSkillRange(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && MonsterType.types[Monster.kind].behavior == 1 && targetUnit.team == Monster.ENEMY) {
                        showCursor = false;
                        hoverUnit = null;
                        // collectSkillTargets fills adjacentUnits with the enemies that the skill
                        // area reaches, before the skill fight loads.
                        collectSkillTargets(activeUnit, targetUnit);
                        setMode((byte) 7);
                        counter = 0;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            default:
                break;
        }
    }

    /**
     * Healing-skill targeting (mode 5), like mode 4, except that the target must be a player unit
     * below maxHp. A full target shows a notice (mode 35), and drawSkillRefused returns from it to
     * this mode.
     */
    private void onHealTargetKey(int key) {
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                setMode((byte) 2);
                break;
            case -6:
                if (activeUnit.inSkillRange(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && MonsterType.types[Monster.kind].behavior == 0 && targetUnit.team == Monster.PLAYER) {
                        if (targetUnit.hp == targetUnit.maxHp) {
                            timer = 30;
                            setMode((byte) 35);
                            return;
                        }
                        hoverUnit = null;
                        // Collects the allies in the skill area; drawHealFight heals each of them
                        // at the hit frame.
                        collectSkillTargets(activeUnit, targetUnit);
                        setMode((byte) 8);
                        counter = 0;
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * tileWidth - 120, mapWidth * tileWidth - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * tileWidth - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * tileHeight - 160, mapHeight * tileHeight - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * tileHeight - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                previewSkillArea();
                break;
            default:
                break;
        }
    }

    /**
     * Item targeting (mode 18). Items reach only tiles that isAdjacent accepts and only player
     * units. menuSelection still holds the item's index in visibleEntries from mode 28.
     */
    private void onItemTargetKey(int key) {
        switch (key) {
            case -7:
                cursorX = savedX;
                cursorY = savedY;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                cameraX = Math.max(cursorX * 24 - 120, 0);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                menuSelection = 2;
                setMode((byte) 1);
                break;
            case -6:
                if (activeUnit.isAdjacent(cursorX, cursorY)) {
                    targetUnit = unitAt(cursorX, cursorY);
                    if (targetUnit != null && targetUnit.team == Monster.PLAYER) {
                        Header item = (Header) StoryScene.visibleEntries.elementAt(menuSelection);
                        // An item refuses a target it cannot help. With both amounts it refuses
                        // only when hp and mp are both full; with one amount, when that stat is
                        // full. The notice (mode 38) returns here after 30 frames. An item with
                        // neither amount is always used.
                        if (GameData.items[item.itemId].hpAmount > 0 && GameData.items[item.itemId].mpAmount > 0) {
                            if (targetUnit.hp == targetUnit.maxHp && targetUnit.mp == targetUnit.maxMp) {
                                setMode((byte) 38);
                                timer = 30;
                                return;
                            }
                        } else if (GameData.items[item.itemId].hpAmount > 0) {
                            if (targetUnit.hp == targetUnit.maxHp) {
                                setMode((byte) 38);
                                timer = 30;
                                return;
                            }
                        } else if (GameData.items[item.itemId].mpAmount > 0 && targetUnit.mp == targetUnit.maxMp) {
                            setMode((byte) 38);
                            timer = 30;
                            return;
                        }
                        // The item leaves the inventory before the effect plays; resolveItemUse
                        // applies it at GameConstants.hitFrame.
                        canvas.storyScene.consumeItem(item.itemId);
                        startItemEffect(activeUnit, targetUnit);
                        showCursor = false;
                        setMode((byte) 17);
                    }
                }
                break;
            case -4:
                cursorX++;
                cursorX = Math.min(mapWidth - 1, cursorX);
                cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            case -3:
                cursorX = cursorX < 1 ? 0 : cursorX - 1;
                cameraX = Math.max(cursorX * 24 - 120, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            case -2:
                cursorY++;
                cursorY = Math.min(mapHeight - 1, cursorY);
                cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            case -1:
                cursorY = cursorY < 1 ? 0 : cursorY - 1;
                cameraY = Math.max(cursorY * 24 - 160, 0);
                hoverUnit = unitAt(cursorX, cursorY);
                break;
            default:
                break;
        }
    }

    /**
     * Turn menu (mode 20), opened by confirm on an empty tile: 0 ends the player turn, 1 opens the
     * unit pages, 2 the chapter title and 3 the system menu.
     */
    private void onTurnMenuKey(int key) {
        switch (key) {
            case -7:
                menuSelection = 0;
                setMode((byte) 0);
                break;
            case -6:
                if (menuSelection == 0) {
                    timer = 30;
                    startTurn(false);
                    break;
                }
                if (menuSelection == 1) {
                    findSelectableUnits();
                    setMode((byte) 21);
                    break;
                }
                if (menuSelection == 2) {
                    setMode((byte) 22);
                    break;
                }
                if (menuSelection == 3) {
                    menuSelection = 0;
                    setMode((byte) 23);
                }
                break;
            case -2:
                menuSelection++;
                menuSelection %= 4;
                break;
            case -1:
                menuSelection += 3;
                menuSelection %= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Unit pages (mode 21). Left and right cycle through selectableUnits with wrap-around: adding
     * size − 1 and taking the remainder steps back, so with 3 units index 0 goes to 2.
     * findSelectableUnits must have run first.
     */
    private void onUnitPageKey(int key) {
        switch (key) {
            case -7:
                unitIndex = 0;
                menuSelection = 0;
                setMode((byte) 0);
                break;
            case -4:
                unitIndex++;
                unitIndex %= selectableUnits.size();
                selectedUnit = (Monster) selectableUnits.elementAt(unitIndex);
                break;
            case -3:
                unitIndex += selectableUnits.size() - 1;
                unitIndex %= selectableUnits.size();
                selectedUnit = (Monster) selectableUnits.elementAt(unitIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Chapter title (mode 22); confirm returns to the turn menu.
     */
    private void onChapterTitleKey(int key) {
        switch (key) {
            case -6:
                setMode((byte) 20);
                break;
            default:
                break;
        }
    }

    /**
     * Save slots (mode 26), three rows. Confirm does not save at once: it shows the saving notice
     * (mode 39), and drawSaving calls saveGame with menuSelection as the slot when its 20 frames
     * run out. Back returns to the system menu with its save row highlighted.
     */
    private void onSaveSlotKey(int key) {
        switch (key) {
            case -7:
                menuSelection = 0;
                setMode((byte) 23);
                break;
            case -6:
                timer = 20;
                setMode((byte) 39);
                break;
            case -2:
                menuSelection++;
                menuSelection %= 3;
                break;
            case -1:
                menuSelection += 2;
                menuSelection %= 3;
                break;
            default:
                break;
        }
    }

    /**
     * Load slots (mode 27). A slot whose slotStatus is negative is ignored; saveGame stores
     * stageIndex there, which marks the slot as used.
     */
    private void onLoadSlotKey(int key) {
        switch (key) {
            case -7:
                menuSelection = 1;
                setMode((byte) 23);
                break;
            case -6:
                if (GameScreen.slotStatus[menuSelection] >= 0) {
                    // Story data, the selection, units and status entries are cleared before
                    // loadGame reads the slot. The screen then re-enters itself in map mode
                    // through the transition.
                    canvas.storyScene.resetStageData();
                    canvas.storyScene.resetAll();
                    activeUnit = null;
                    targetUnit = null;
                    setActiveUnit(null);
                    units.removeAllElements();
                    StoryScene.statusEntries.removeAllElements();
                    loadGame(menuSelection);
                    menuSelection = 0;
                    canvas.transition.enterWithMode(this, canvas.mapScreen, (byte) 0);
                }
                break;
            case -2:
                menuSelection++;
                menuSelection %= 3;
                break;
            case -1:
                menuSelection += 2;
                menuSelection %= 3;
                break;
            default:
                break;
        }
    }

    /**
     * Item list (mode 28). onUnitMenuKey opens it only with a non-empty visibleEntries, which the
     * wrapping remainders below need to avoid dividing by zero. Confirm shows the adjacent tiles
     * and goes to item targeting (mode 18).
     */
    private void onItemListKey(int key) {
        switch (key) {
            case -7:
                menuSelection = 2;
                setMode((byte) 1);
                break;
            case -6:
                if (StoryScene.visibleEntries.size() > 0) {
                    savedX = cursorX;
                    savedY = cursorY;
                    rangeCells = activeUnit.getAdjacentTiles();
                    setMode((byte) 18);
                }
                break;
            case -2:
                menuSelection++;
                menuSelection %= StoryScene.visibleEntries.size();
                break;
            case -1:
                menuSelection += StoryScene.visibleEntries.size() - 1;
                menuSelection %= StoryScene.visibleEntries.size();
                break;
            default:
                break;
        }
    }

    /**
     * Level-up panel (mode 15). Confirm calls levelUp for as long as nextLevelExp reaches level ×
     * 30 + 150 at the current level, so several levels can come at once; at level 4 that threshold
     * is 270.
     */
    private void onLevelUpKey(int key) {
        switch (key) {
            case -6: {
                if (isPlayerTurn) {
                    while (activeUnit.nextLevelExp >= activeUnit.level * 30 + 150) {
                        activeUnit.levelUp();
                    }
                } else {
                    while (targetUnit.nextLevelExp >= targetUnit.level * 30 + 150) {
                        targetUnit.levelUp();
                    }
                }
                // If one side has no units left, checkDefeat has already switched to the victory
                // or defeat banner.
                if (checkDefeat()) {
                    return;
                }
                // The action then ends as a wait does: activeUnit is marked done, and sound 6 or
                // 11 plays, the categories that startTurn uses for the player and enemy turns. The
                // cursor goes to the next ready player unit, or the enemy turn starts.
                activeUnit.state = 3;
                if (isPlayerTurn) {
                    playSound(6, -1);
                } else {
                    playSound(11, -1);
                }
                setMode((byte) 0);
                Monster next = findNextUnit(true);
                if (next != null) {
                    cursorX = next.gridX;
                    cursorY = next.gridY;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    hoverUnit = unitAt(cursorX, cursorY);
                    showCursor = true;
                } else {
                    timer = 30;
                    startTurn(false);
                }
                activeUnit = null;
                targetUnit = null;
                adjacentUnits = new Monster[8];
                break;
            }
            default:
                break;
        }
    }

    /**
     * Turn popup (mode 30): confirm zeroes the timer so drawTurnPopup ends on its next frame.
     */
    private void onTurnPopupKey(int key) {
        switch (key) {
            case -6:
                timer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Any key on the victory banner. writeBackUnits returns player stats to the party list and
     * empties units, the transition to the story scene starts, and the next page and stage are
     * built.
     */
    private void onVictoryKey(int key) {
        writeBackUnits();
        turnsCompleted = 0;
        canvas.transition.enterWithMode(this, canvas.storyScene, StoryScene.DIALOG);
        canvas.storyScene.resetStageData();
        currentPage++;
        stageIndex++;
        createStage(currentPage);
    }

    /**
     * Any key on the defeat banner clears the battle and story state and returns to the menu
     * screen in its mode 3. The quit row of the system menu does the same.
     */
    public void onDefeatKey(int key) {
        activeUnit = null;
        targetUnit = null;
        setActiveUnit(null);
        turnsCompleted = 0;
        units.removeAllElements();
        canvas.storyScene.resetStageData();
        canvas.storyScene.resetAll();
        menuSelection = 0;
        canvas.menuScreen.cursor = 0;
        canvas.transition.enterWithMode(this, canvas.menuScreen, (byte) 3);
    }

    /**
     * Four rows cut from uiImages[10], a strip of 8 rows; the highlighted row comes from its lower
     * half. While clickPending is set, highlighting row i opens prompt page i + 2. It is cleared
     * at the last row, so pages 2 to 5 are shown once each as onTutorialKey walks the highlight down.
     */
    private void drawUnitMenu() {
        drawPanel(0, 0, 242, 60, 78);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            if (i == menuSelection) {
                g.setClip(0, 0, 240, 320);
                // Row height is one strip row, getHeight() / 8, with 2 px between rows. For a 128
                // px strip, row i sits at y 250 + 18i. Unselected rows draw the image at 250 + 2i,
                // so strip row i lands in the clip; the selected row draws it 64 px higher, half
                // the strip, so row i + 4 shows.
                g.drawImage(uiImages[9], 6, 250 + menuSelection * uiImages[10].getHeight() / 8, Graphics.TOP | Graphics.LEFT);
                g.setClip(6 + uiImages[9].getWidth() + 2, 250 + menuSelection * (uiImages[10].getHeight() / 8 + 2), uiImages[10].getWidth(), uiImages[10].getHeight() / 8);
                g.drawImage(uiImages[10], 6 + uiImages[9].getWidth() + 2, 250 - uiImages[10].getHeight() / 2 + menuSelection * (uiImages[10].getHeight() / 8 + 2) - menuSelection * (uiImages[10].getHeight() / 8), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                if (clickPending) {
                    menuPage = i + 2;
                    setMode((byte) 43);
                    if (i == 3) {
                        clickPending = false;
                    }
                }
            } else {
                g.setClip(10, 250 + i * (uiImages[10].getHeight() / 8 + 2), uiImages[10].getWidth(), uiImages[10].getHeight() / 8);
                g.drawImage(uiImages[10], 10, 250 + i * (uiImages[10].getHeight() / 8 + 2) - i * uiImages[10].getHeight() / 8, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Experience bar after a fight (mode 14). During expBarTick 1 to 10 the player-side unit gains
     * experience every frame; the bar stays up until frame 18.
     */
    private void drawExpBar() {
        drawPanel(0, 32, 140, 176, 40);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(70, 157, 100, 5);
        expBarTick++;
        g.drawImage(uiImages[26], 45, 157, 0);

        if (activeUnit.team == Monster.PLAYER) {
            if (expBarTick <= 10) {
                // The actor gains for damage dealt to the target and to every other unit the skill
                // reached. pendingDamage holds the damage each unit took in this fight.
                int totalDamage = 0 + targetUnit.pendingDamage;
                for (int k = 0; k < adjacentUnits.length; k++) {
                    if (adjacentUnits[k] != null && adjacentUnits[k] != targetUnit) {
                        totalDamage += adjacentUnits[k].pendingDamage;
                    }
                }
                if (targetUnit.team == Monster.ENEMY) {
                    // Gain per frame = (damage × (1 − levelGap / 12) + nextLevelExp of a dying
                    // (state 7) target) / 10 × phase, all integer division, with levelGap = own
                    // level − target level. A gap of 0 to 11 keeps the factor 1, 12 to 23 makes it
                    // 0, and a target 12 to 23 levels higher doubles it. With 30 damage at equal
                    // level, a surviving target and phase 1: 30 / 10 = 3 per frame, 30 over the ten
                    // frames.
                    activeUnit.nextLevelExp += (totalDamage * (1 - (activeUnit.level - targetUnit.level) / 12) + (targetUnit.state == 7 ? targetUnit.nextLevelExp : 0)) / 10 * phase;
                } else {
                    // When the target is not an enemy, as with healing, the same sum is divided by
                    // 30 instead of 10, which is a third of the gain.
                    activeUnit.nextLevelExp += (totalDamage * (1 - (activeUnit.level - targetUnit.level) / 12) + (targetUnit.state == 7 ? targetUnit.nextLevelExp : 0)) / 30 * phase;
                }
            }

            g.setColor(16777215);
            // A full level of level × 30 + 150 experience fills the 98 px bar, and the number
            // shows the percentage. At level 1 the threshold is 180, so 90 experience fills 49 px
            // and shows 50.
            if (activeUnit.nextLevelExp < activeUnit.level * 30 + 150) {
                g.fillRect(71, 158, 98 * activeUnit.nextLevelExp / (activeUnit.level * 30 + 150), 3);
                drawNumberRight(100 * activeUnit.nextLevelExp / (activeUnit.level * 30 + 150), 175, 154, 0, uiImages[6], g);
            } else {
                // Past the threshold, the bar shows progress into the next level against that
                // level's threshold, level × 30 + 180, capped at 98 px and 100. Level 1 with 225
                // experience is 45 over: 98 × 45 / 210 = 21 px, and the number is 21.
                int barWidth = Math.min(98 * (activeUnit.nextLevelExp - (activeUnit.level * 30 + 150)) / (activeUnit.level * 30 + 180), 98);
                g.fillRect(71, 158, barWidth, 3);
                drawNumberRight(Math.min(100 * (activeUnit.nextLevelExp - (activeUnit.level * 30 + 150)) / (activeUnit.level * 30 + 180), 100), 175, 154, 0, uiImages[6], g);
            }
        } else if (targetUnit.team == Monster.PLAYER) {
            if (expBarTick <= 10) {
                // On the enemy turn the player unit is the target. It gains from
                // activeUnit.pendingDamage, the damage its counter dealt to the enemy, with the
                // level gap taken the other way round.
                targetUnit.nextLevelExp += (activeUnit.pendingDamage * (1 - (targetUnit.level - activeUnit.level) / 12) + (activeUnit.state == 7 ? activeUnit.nextLevelExp : 0)) / 10 * phase;
            }

            g.setColor(16777215);
            if (targetUnit.nextLevelExp < targetUnit.level * 30 + 150) {
                g.fillRect(71, 158, 98 * targetUnit.nextLevelExp / (targetUnit.level * 30 + 150), 3);
                drawNumberRight(100 * targetUnit.nextLevelExp / (targetUnit.level * 30 + 150), 175, 154, 0, uiImages[6], g);
            } else {
                int barWidth = Math.min(98 * (targetUnit.nextLevelExp - (targetUnit.level * 30 + 150)) / (targetUnit.level * 30 + 180), 98);
                g.fillRect(71, 158, barWidth, 3);
                drawNumberRight(Math.min(100 * (targetUnit.nextLevelExp - (targetUnit.level * 30 + 150)) / (targetUnit.level * 30 + 180), 100), 175, 154, 0, uiImages[6], g);
            }
        }

        // At frame 18 the fight's damage records are zeroed for every unit involved, so the next
        // gain starts from 0. The action then ends, unless the experience crossed a threshold,
        // which opens the level-up panel (mode 15).
        if (expBarTick >= 18) {
            expBarTick = 0;
            activeUnit.pendingDamage = 0;
            targetUnit.pendingDamage = 0;
            for (int i = 0; i < adjacentUnits.length; i++) {
                if (adjacentUnits[i] != null) {
                    adjacentUnits[i].pendingDamage = 0;
                }
            }
            if (activeUnit.team == Monster.PLAYER) {
                if (activeUnit.nextLevelExp < activeUnit.level * 30 + 150) {
                    if (checkDefeat()) {
                        return;
                    }
                    activeUnit.state = 3;
                    setMode((byte) 0);
                    Monster next = findNextUnit(true);
                    if (next != null) {
                        cursorX = next.gridX;
                        cursorY = next.gridY;
                        cameraY = Math.max(cursorY * 24 - 160, 0);
                        cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                        cameraX = Math.max(cursorX * 24 - 120, 0);
                        cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                        hoverUnit = unitAt(cursorX, cursorY);
                        showCursor = true;
                    } else {
                        timer = 30;
                        startTurn(false);
                    }
                    activeUnit = null;
                    targetUnit = null;
                    adjacentUnits = new Monster[8];
                } else {
                    playSound(10, 1);
                    setMode((byte) 15);
                }
            } else if (activeUnit.team == Monster.ENEMY) {
                // Enemy action: the enemy is marked done, and map mode lets stepAi continue;
                // stepAi already advanced aiStep after attackAt.
                if (targetUnit.nextLevelExp < targetUnit.level * 30 + 150) {
                    if (checkDefeat()) {
                        return;
                    }
                    activeUnit.state = 3;
                    activeUnit = null;
                    targetUnit = null;
                    adjacentUnits = new Monster[8];
                    setMode((byte) 0);
                } else {
                    playSound(10, 1);
                    setMode((byte) 15);
                }
            }
        }
    }

    /**
     * Level-up preview for unit: stats before (left column) and after (right column) the levels
     * that the stored experience covers. dodgeChance is shown unchanged on both sides.
     */
    private void drawLevelUpPanel(Monster unit) {
        drawPanel(0, panelX, panelY, 128, 160);
        g.setClip(0, 0, 240, 320);
        g.drawImage(headImages[unit.spriteId], panelX + 10, panelY + 5, Graphics.TOP | Graphics.LEFT);
        if (unit.typeId < 4) {
            g.drawImage(uiImages[24], panelX + 97, panelY + shakeOffsets[GameCanvas.frameCounter / 3 % 4], 0);
        } else {
            g.drawImage(uiImages[24], panelX + 115, panelY + shakeOffsets[GameCanvas.frameCounter / 3 % 4], 0);
        }
        g.setClip(panelX + 95 + shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 32, 3, 6);
        g.drawImage(uiImages[23], panelX + 92 + shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 32, 0);
        for (int i = 0; i < 7; i++) {
            g.setClip(panelX + 82 + shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 50 + 16 * i, 3, 6);
            g.drawImage(uiImages[23], panelX + 79 + shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 50 + 16 * i, 0);
        }
        g.setClip(panelX + 53, panelY + 6, 57, 15);
        // Name row: uiImages[7] has one 15 px row per spriteId.
        g.drawImage(uiImages[7], panelX + 53, panelY + 6 - 15 * unit.spriteId, 0);
        // Count how many levels the accumulated experience covers.
        int levels = 0;
        // Each pass spends one threshold at the level reached so far. Level 2 with 450 experience:
        // 450 − 210 = 240, then 240 − 240 = 0, and 0 < 270 stops the loop, so levels is 2 and the
        // panel shows level 2 to 4.
        for (int exp = unit.nextLevelExp; exp >= (unit.level + levels) * 30 + 150; exp -= (unit.level + levels) * 30 + 150, levels++) {
        }
        drawLevelLabel(g, unit.level, panelX + 52, panelY + 29);
        drawNumberRight(unit.level + levels, panelX + 103, panelY + 31, 0, uiImages[5], g);
        g.setClip(panelX + 17, panelY + 47, 22, 10);
        // uiImages[2] is shown through 22 × 10 clips. The second copy is drawn 22 px further left,
        // so its clip shows the next label in the strip.
        g.drawImage(uiImages[2], panelX + 17, panelY + 47, 0);
        g.setClip(panelX + 17, panelY + 63, 22, 10);
        g.drawImage(uiImages[2], panelX - 5, panelY + 63, 0);
        for (int i = 0; i < 5; i++) {
            g.setClip(panelX + 16, panelY + 79 + 16 * i, 23, 11);
            // The clip moves 16 px per row but the image only 5 px, so row i shows the strip from
            // 11 × i px: 11 px labels stacked in uiImages[21].
            g.drawImage(uiImages[21], panelX + 16, panelY + 79 + 5 * i, 0);
        }
        drawNumber(unit.maxHp, panelX + 74, panelY + 49, 0, uiImages[5], g);
        drawNumber(unit.maxMp, panelX + 74, panelY + 65, 0, uiImages[5], g);
        drawNumber(unit.attack, panelX + 74, panelY + 81, 0, uiImages[5], g);
        drawNumber(unit.accuracy, panelX + 74, panelY + 97, 0, uiImages[5], g);
        drawNumber(unit.dodgeChance, panelX + 74, panelY + 113, 0, uiImages[5], g);
        drawNumber(unit.defense, panelX + 74, panelY + 129, 0, uiImages[5], g);
        drawNumber(unit.evasion, panelX + 74, panelY + 145, 0, uiImages[5], g);
        // Growth columns are read by position: 0 hp, 1 mp, 2 attack, 4 accuracy, 3 defense and 5
        // evasion, each multiplied by levels.
        drawNumberRight(unit.maxHp + GameData.characterGrowth[unit.typeId][0] * levels, panelX + 93, panelY + 49, 0, uiImages[5], g);
        drawNumberRight(unit.maxMp + GameData.characterGrowth[unit.typeId][1] * levels, panelX + 93, panelY + 65, 0, uiImages[5], g);
        drawNumberRight(unit.attack + GameData.characterGrowth[unit.typeId][2] * levels, panelX + 93, panelY + 81, 0, uiImages[5], g);
        drawNumberRight(unit.accuracy + GameData.characterGrowth[unit.typeId][4] * levels, panelX + 93, panelY + 97, 0, uiImages[5], g);
        drawNumberRight(unit.dodgeChance, panelX + 93, panelY + 113, 0, uiImages[5], g);
        drawNumberRight(unit.defense + GameData.characterGrowth[unit.typeId][3] * levels, panelX + 93, panelY + 129, 0, uiImages[5], g);
        drawNumberRight(unit.evasion + GameData.characterGrowth[unit.typeId][5] * levels, panelX + 93, panelY + 145, 0, uiImages[5], g);
    }

    /**
     * Item use (mode 17). At frame GameConstants.hitFrame the item takes effect. At hitFrame +
     * effectFrames both animations stop and the target gets its saved state back. When the
     * target's pendingDamage is positive, the action then ends the way a wait does.
     */
    private void resolveItemUse() {
        // activeUnit.frameTick is the clock here. This method only reads it and zeroes it once the
        // effect is over.
        if (activeUnit.frameTick == GameConstants.hitFrame) {
            activeUnit.useItem(targetUnit);
        } else if (activeUnit.frameTick == GameConstants.hitFrame + GameConstants.effectFrames) {
            targetUnit.frameTick = 0;
            activeUnit.frameTick = 0;
            activeUnit.state = 3;
            targetUnit.state = targetUnit.savedState;
            if (targetUnit.pendingDamage > 0) {
                activeUnit.state = 3;
                setMode((byte) 0);
                menuSelection = 0;
                Monster next = findNextUnit(true);
                if (next != null) {
                    cursorX = next.gridX;
                    cursorY = next.gridY;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    hoverUnit = unitAt(cursorX, cursorY);
                    showCursor = true;
                } else {
                    timer = 30;
                    startTurn(false);
                }
                activeUnit = null;
                targetUnit = null;
                adjacentUnits = new Monster[8];
            }
        }
    }

    /**
     * Four rows from the eight-row strip uiImages[15], 4 px apart from y 238. As in drawUnitMenu,
     * the highlighted row is taken from the strip's lower half.
     */
    private void drawTurnMenu() {
        drawPanel(0, 0, 227, 92, 93);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            if (i == menuSelection) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(uiImages[9], 10, 230 + menuSelection * (uiImages[15].getHeight() / 8 + 4) + 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(10 + uiImages[9].getWidth() + 2, 230 + (uiImages[15].getHeight() / 8 + 4) * menuSelection + 8, uiImages[15].getWidth(), uiImages[15].getHeight() / 8);
                g.drawImage(uiImages[15], 10 + uiImages[9].getWidth() + 2, 230 - uiImages[15].getHeight() / 2 + (uiImages[15].getHeight() / 8 + 4)
                                * menuSelection - uiImages[15].getHeight() / 8 * i + 8,
                        0);
            } else {
                g.setClip(10, 230 + (uiImages[15].getHeight() / 8 + 4) * i + 8, uiImages[15].getWidth(), uiImages[15].getHeight() / 8);
                g.drawImage(uiImages[15], 10, 230 + (uiImages[15].getHeight() / 8 + 4) * i
                                - uiImages[15].getHeight() / 8 * i + 8,
                        0);
            }
        }
    }

    /**
     * Unit page for selectedUnit: portrait, name row, element icon, level, hp and mp with gauges,
     * five stats and up to five skill names.
     */
    private void drawDetail() {
        drawPanel(0, panelX, panelY, 128, 160);
        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        g.fillRect(panelX + 7, panelY + 47, 41, 5);
        g.fillRect(panelX + 55, panelY + 31, 66, 5);
        g.fillRect(panelX + 55, panelY + 47, 66, 5);
        g.drawImage(headImages[selectedUnit.spriteId], panelX + 10, panelY + 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(panelX + 51, panelY + 4, 57, 15);
        g.drawImage(uiImages[7], panelX + 51, panelY + 4 - 15 * selectedUnit.spriteId, 0);
        g.setClip(panelX + 107, panelY + 5, 13, 13);
        // Element icons are 13 px wide and side by side in uiImages[14]; elementType picks the
        // column.
        g.drawImage(uiImages[14], panelX + 107 - 13 * selectedUnit.elementType, panelY + 5, 0);

        drawLevelLabel(g, selectedUnit.level, panelX + 8, panelY + 37);
        g.setClip(panelX + 8, panelY + 48, 39, 3);
        g.drawImage(uiImages[18], panelX + 8, panelY + 48, 0);
        drawNumber(selectedUnit.hp, panelX + 81, panelY + 22, 0, uiImages[5], g);
        drawNumberRight(selectedUnit.maxHp, panelX + 95, panelY + 22, 0, uiImages[5], g);
        g.setClip(panelX + 83, panelY + 22, 10, 8);
        g.drawImage(uiImages[4], panelX + 83, panelY + 22, 0);
        g.setClip(panelX + 56, panelY + 32, 64, 3);
        g.drawImage(uiImages[19], panelX + 56, panelY + 32, 0);

        drawNumber(selectedUnit.mp, panelX + 81, panelY + 38, 0, uiImages[6], g);
        drawNumberRight(selectedUnit.maxMp, panelX + 95, panelY + 38, 0, uiImages[6], g);
        g.setClip(panelX + 83, panelY + 38, 10, 8);
        g.drawImage(uiImages[33], panelX + 83, panelY + 38, 0);
        g.setClip(panelX + 56, panelY + 48, 64, 3);
        g.drawImage(uiImages[20], panelX + 56, panelY + 48, 0);

        g.setClip(panelX + 6 + shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 22, 3, 6);
        g.drawImage(uiImages[23], panelX + 6 + shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 22, 0);
        g.setClip(panelX + 122 - shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 22, 3, 6);
        g.drawImage(uiImages[23], panelX + 119 - shakeOffsets[GameCanvas.frameCounter / 3 % 4], panelY + 22, 0);
        for (int i = 0; i < 5; i++) {
            g.setClip(panelX + 12, panelY + 66 + 18 * i, 23, 11);
            // As in drawLevelUpPanel, the clip steps 18 px and the image 7 px per row, so each row
            // shows the next 11 px label.
            g.drawImage(uiImages[22], panelX + 12, panelY + 66 + 7 * i, 0);
            if (i < selectedUnit.skillCount) {
                g.setClip(panelX + 77, panelY + 66 + 18 * i, 42, 14);
                // Skill names are 14 px rows of uiImages[12] indexed by skill id, so id 3 is drawn
                // 42 px up. Skill 29 uses a fixed offset of 448 instead.
                if (selectedUnit.rawData[i] == 29) {
                    g.drawImage(uiImages[12], panelX + 77, panelY + 66 + 18 * i - 448, 0);
                } else {
                    g.drawImage(uiImages[12], panelX + 77, panelY + 66 + 18 * i - selectedUnit.rawData[i] * 14, 0);
                }
            }
        }

        drawNumberRight(selectedUnit.attack, panelX + 44, panelY + 68, 0, uiImages[6], g);
        drawNumberRight(selectedUnit.accuracy, panelX + 44, panelY + 86, 0, uiImages[6], g);
        drawNumberRight(selectedUnit.dodgeChance, panelX + 44, panelY + 104, 0, uiImages[6], g);
        drawNumberRight(selectedUnit.defense, panelX + 44, panelY + 122, 0, uiImages[6], g);
        drawNumberRight(selectedUnit.evasion, panelX + 44, panelY + 140, 0, uiImages[6], g);
    }

    private void drawTitle() {
        drawPanel(isPlayerTurn ? 0 : 1, 0, 145, 240, 30);
        g.setColor(16777215);
        g.setFont(GameData.font);
        g.setClip(0, 0, 240, 320);
        // Chapter name for stageIndex, centred on the 30 px strip at y 145.
        g.drawString(GameData.chapterNames[stageIndex], 120, (320 - GameData.hanCharWidth) / 2 - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Turn popup, counted down in frames. startTurn(true) sets mode 30 itself, so mode 16 has to
     * be set after the call. The turn number is turnsCompleted + 1; two-digit numbers start 4 px
     * further left.
     */
    private void drawTurnPopup() {
        if (--timer <= 0) {
            startTurn(true);
            showCursor = true;
            setMode((byte) 16);
            timer = 20;
        }

        g.setClip(0, 0, 240, 320);
        drawPanel(0, 0, 145, 240, 30);
        int w = uiImages[31].getWidth();
        int h = uiImages[31].getHeight();
        g.setClip((240 - w) / 2, (320 - h) / 2, w, h);
        g.drawImage(uiImages[31], (240 - w) / 2, (320 - h) / 2, Graphics.TOP | Graphics.LEFT);

        int turnNumber = turnsCompleted + 1;
        if (turnNumber < 10) {
            drawNumberRight(turnNumber, (240 - w) / 2 + 17, 156, 0, uiImages[6], g);
        } else {
            drawNumberRight(turnNumber, (240 - w) / 2 + 13, 156, 0, uiImages[6], g);
        }
    }

    /**
     * uiImages[29] holds two banners stacked. The clip shows one half: the top one here, and the
     * bottom one in drawDefeatBanner, which draws the image h px higher.
     */
    private void drawVictoryBanner() {
        drawPanel(0, 0, 145, 240, 30);
        int w = uiImages[29].getWidth();
        int h = uiImages[29].getHeight() / 2;
        g.setClip((240 - w) / 2, (320 - h) / 2, w, h);
        g.drawImage(uiImages[29], (240 - w) / 2, (320 - h) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDefeatBanner() {
        drawPanel(0, 0, 145, 240, 30);
        int w = uiImages[29].getWidth();
        int h = uiImages[29].getHeight() / 2;
        g.setClip((240 - w) / 2, (320 - h) / 2, w, h);
        g.drawImage(uiImages[29], (240 - w) / 2, (320 - h) / 2 - h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a fixed label at the bottom right of the map. Four black copies, each 1 px off
     * diagonally, form an outline, and the coloured copy is drawn on top.
     */
    void drawShopTitle() {
        g.setClip(0, 0, 240, 320);
        g.setFont(GameData.font);
        g.setColor(0);
        g.drawString("商城", 189, 289, 0);
        g.drawString("商城", 191, 289, 0);
        g.drawString("商城", 189, 291, 0);
        g.drawString("商城", 191, 291, 0);
        g.setColor(16774656);
        g.drawString("商城", 190, 290, 0);
    }

    /**
     * Row i shows a rewardTexts title and is greyed by stageCleared at 1, 3, 9; onSoftKey uses the
     * same mapping.
     */
    void drawMenuOptions(int selection) {
        for (int i = 0; i < 3; i++) {
            if (selection == i) {
                // The highlighted row uses panel style 1 and its own text colour. A cleared stage
                // greys its row whether it is highlighted or not.
                drawPanel(1, panelX, panelY + 50 * i, 128, 50);
                g.setColor(4063043);
            } else {
                drawPanel(0, panelX, panelY + 50 * i, 128, 50);
                g.setColor(4052479);
            }
            g.setClip(panelX, panelY + 50 * i, 128, 50);

            int k = 0;
            switch (i) {
                case 0:
                    k = 1;
                    break;
                case 1:
                    k = 3;
                    break;
                case 2:
                    k = 9;
                    break;
                default:
                    break;
            }

            if (GameData.stageCleared[k]) {
                g.setColor(7829367);
            }

            g.drawString(GameData.rewardTexts[k][0], 120, panelY + 50 * i + 25 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the map layers, markers, units and cursor for the current frame. It also runs
     * per-frame logic: camera scrolling, removal of dead units, the first-move prompt, the switch
     * to the action menu after a walk, and one enemy AI step.
     */
    void drawMap(Graphics g, int frame) {
        // Clamps the camera to the map. For a 20 × 15 tile map the limits are 20 × 24 − 240 = 240
        // and 15 × 24 − 320 = 40. The next two lines pin a map smaller than the screen, whose
        // limit is negative, to 0.
        cameraX = cameraX < 0 ? 0 : cameraX > mapWidth * tileWidth - 240 ? mapWidth * tileWidth - 240 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY > mapHeight * tileHeight - 320 ? mapHeight * tileHeight - 320 : cameraY;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;

        tileStartX = cameraX / tileWidth;
        tileStartY = cameraY / tileHeight;

        // Scrolling stops within 4 px of the target. This also keeps the sign division below from
        // dividing by zero.
        if (Math.abs(cameraX - targetTileX * tileWidth) < 4) {
            scrollDx = 0;
        }
        if (Math.abs(cameraY - targetTileY * tileHeight) < 4) {
            scrollDy = 0;
        }

        if (scrollDx != 0) {
            // diff / |diff| is the sign of the remaining distance. When it no longer matches the
            // direction, the camera has passed the target and scrolling stops.
            if ((targetTileX * tileWidth - cameraX) / Math.abs(targetTileX * tileWidth - cameraX) == scrollDx) {
                cameraX += scrollDx * 6;
            } else {
                scrollDx = 0;
            }
        }

        if (scrollDy != 0) {
            if ((targetTileY * tileHeight - cameraY) / Math.abs(targetTileY * tileHeight - cameraY) == scrollDy) {
                cameraY += scrollDy * 6;
            } else {
                scrollDy = 0;
            }
        }

        if (scrollDx == 0 && scrollDy == 0) {
            cameraMoving = false;
        }

        // Everything up to the matching translate is drawn in map pixels.
        g.translate(-cameraX, -cameraY);

        g.setClip(0, 0, mapWidth * tileWidth, mapHeight * tileHeight);
        // 320 / 24 + 2 = 15 rows and 240 / 24 + 2 = 12 columns. This is one more than a screen
        // needs, so partly visible tiles at both edges are covered when the camera is not aligned
        // to a tile. Cells past the map edge are skipped, and −1 means no tile.
        for (rowIndex = 0; rowIndex < 320 / tileHeight + 2; ++rowIndex) {
            for (columnIndex = tileStartX; columnIndex < tileStartX + 240 / tileWidth + 2; ++columnIndex) {
                if (tileStartY + rowIndex < mapHeight && columnIndex < mapWidth) {
                    tileLayerValue = mapLayers[0][tileStartY + rowIndex][columnIndex];
                    if (tileLayerValue > -1) {
                        g.drawImage(tileImages[tileLayerValue], columnIndex * tileWidth, (tileStartY + rowIndex) * tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setClip(0, 0, mapWidth * tileWidth, mapHeight * tileHeight);
        // Reachable cells show only in map-cursor mode. The first time they show, prompt page 1
        // opens once.
        if (sceneState == 0 && reachableCells != null) {
            if (tutorialPending) {
                menuPage = 1;
                setMode((byte) 43);
                tutorialPending = false;
            }

            for (int i = 0; i < reachableCells.length; i++) {
                // Markers are 16×16 frames inset 4 px in the 24 px tile. markerFrames[frame / 3 % 4]
                // picks frame 0, 1, 2, 1 of a strip 16 px per frame, so the animation changes
                // every 3 frames.
                g.setClip(reachableCells[i][0] * tileWidth + 4, reachableCells[i][1] * tileHeight + 4, 16, 16);
                g.drawImage(cursorImage, reachableCells[i][0] * tileWidth - markerFrames[frame / 3 % 4] * 16 + 4, reachableCells[i][1] * tileHeight + 4, 0);
            }
        }

        if (sceneState == 3 && rangeCells != null) {
            for (int i = 0; i < rangeCells.size(); i++) {
                g.setClip(((int[]) rangeCells.elementAt(i))[0] * tileWidth + 4, ((int[]) rangeCells.elementAt(i))[1] * tileHeight + 4, 16, 16);
                g.drawImage(moveMarker, ((int[]) rangeCells.elementAt(i))[0] * tileWidth - markerFrames[frame / 3 % 4] * 16 + 4, ((int[]) rangeCells.elementAt(i))[1] * tileHeight + 4, 0);
            }
        }

        if ((sceneState == 4 || sceneState == 5) && rangeCells != null) {
            for (int i = 0; i < rangeCells.size(); i++) {
                g.setClip(((int[]) rangeCells.elementAt(i))[0] * tileWidth + 4, ((int[]) rangeCells.elementAt(i))[1] * tileHeight + 4, 16, 16);
                g.drawImage(moveMarker, ((int[]) rangeCells.elementAt(i))[0] * tileWidth - markerFrames[frame / 3 % 4] * 16 + 4, ((int[]) rangeCells.elementAt(i))[1] * tileHeight + 4, 0);
            }
        }

        // Attack skills (behavior 1) mark their area with allyMarker, other skills with
        // enemyMarker.
        if ((sceneState == 4 || sceneState == 5) && highlightCells != null) {
            if (MonsterType.types[Monster.kind].behavior == 1) {
                for (int i = 0; i < highlightCells.length; i++) {
                    g.setClip(highlightCells[i][0] * tileWidth + 4, highlightCells[i][1] * tileHeight + 4, 16, 16);
                    g.drawImage(allyMarker, highlightCells[i][0] * tileWidth + 4 - markerFrames[frame / 3 % 4] * 16, highlightCells[i][1] * tileHeight + 4, 0);
                }
            } else {
                for (int i = 0; i < highlightCells.length; i++) {
                    g.setClip(highlightCells[i][0] * tileWidth + 4, highlightCells[i][1] * tileHeight + 4, 16, 16);
                    g.drawImage(enemyMarker, highlightCells[i][0] * tileWidth + 4 - markerFrames[frame / 3 % 4] * 16, highlightCells[i][1] * tileHeight + 4, 0);
                }
            }
        }

        // The item range (mode 18) is drawn with enemyMarker.
        if (sceneState == 18 && rangeCells != null) {
            for (int i = 0; i < rangeCells.size(); i++) {
                g.setClip(((int[]) rangeCells.elementAt(i))[0] * tileWidth + 4, ((int[]) rangeCells.elementAt(i))[1] * tileHeight + 4, 16, 16);
                g.drawImage(enemyMarker, ((int[]) rangeCells.elementAt(i))[0] * tileWidth - markerFrames[frame / 3 % 4] * 16 + 4, ((int[]) rangeCells.elementAt(i))[1] * tileHeight + 4, 0);
            }
        }

        // Sort units by row, then column, so lower units are drawn on top.
        int size = units.size();
        // size was taken before any removal in the loop below. The draw loop's index check skips
        // keys that point past the shrunk list.
        sortIndex = 0;
        while (sortIndex < units.size()) {
            drawUnit = (Monster) units.elementAt(sortIndex);
            // A dying unit is dropped on the frame where deathWaitTick has reached 16 in waitDeaths,
            // after rollDrops rolls its drops. The index is not advanced because removal shifts
            // the next unit into this slot.
            if (drawUnit.state == 7 && deathWaitTick == 16) {
                rollDrops(drawUnit);
                units.removeElement(drawUnit);
                drawUnit = null;
                continue;
            }
            sortKeys[sortIndex] = drawUnit.gridY * 10000 + drawUnit.gridX * 100 + sortIndex;
            sortIndex++;
        }

        sortIndex = 0;
        // Exchange sort, ascending: lower rows come later, then columns, then list order, so units
        // lower on the screen are drawn over those above them.
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (sortKeys[i] > sortKeys[j]) {
                    int temp = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = temp;
                }
            }
        }
        for (int i = 0; i < size; i++) {
            if (sortKeys[i] % 100 < units.size()) {
                ((Monster) units.elementAt(sortKeys[i] % 100)).draw(g);
            }
        }

        g.setColor(8323072);
        if (showCursor) {
            // The selection frame is 22 px square inside the tile and animates with the same
            // markerFrames frames. The arrow above the tile moves up and down by arrowBob.
            g.setClip(cursorX * 24 + 1, cursorY * 24 + 1, 22, 22);
            g.drawImage(selectImage, cursorX * 24 - markerFrames[frame / 3 % 4] * 22 + 1, cursorY * 24 + 1, 0);
            g.setClip(cursorX * 24 + 4, cursorY * 24 - 28 + arrowBob[frame / 3 % 4] + 6, 16, 12);
            g.drawImage(uiImages[25], cursorX * 24 - frame / 3 % 4 * 16 + 4, cursorY * 24 - 28 + arrowBob[frame / 3 % 4] + 6, 0);
        }

        g.setClip(0, 0, 240, 320);

        g.translate(cameraX, cameraY);
        // When the active unit's walk has finished, the action menu opens; clearing pathDone makes
        // this happen on one frame only.
        if (activeUnit != null && activeUnit.pathDone) {
            setMode((byte) 1);
            activeUnit.pathDone = false;
        }

        // The enemy turn advances from here, one step per frame, except while the turn popup is
        // up.
        if (!isPlayerTurn && sceneState != 30) {
            stepAi();
        }
    }

    /**
     * Reads a map stream: width and height as ints, then one int per cell in row-major order. Each
     * cell packs a tile, cell % 100 − 1, and a unit code, cell / 100 % 100 − 1; cell 1205 gives
     * tile 4 and unit code 11. Code 0 is a player start, a positive code an enemy of typeId code −
     * 1, and −1 nothing.
     */
    void loadMap(DataInputStream dataInputStream) throws IOException {
        tileWidth = 24;
        tileHeight = 24;

        mapWidth = (byte) dataInputStream.readInt();
        mapHeight = (byte) dataInputStream.readInt();
        layerCount = 3;
        mapLayers = new byte[layerCount][mapHeight][mapWidth];
        if (units == null) {
            units = new Vector();
        }
        for (int j = 0; j < mapHeight; j++) {
            for (int k = 0; k < mapWidth; k++) {
                int cell = dataInputStream.readInt();
                mapLayers[0][j][k] = (byte) (cell % 100 - 1);
                mapLayers[1][j][k] = (byte) (cell / 100 % 100 - 1);
                // Layer 2 caches wallFlag of each tile for terrainAt. It depends on stageIndex,
                // which must be set before loading.
                mapLayers[2][j][k] = wallFlag(mapLayers[0][j][k]);
            }
        }

        lastSelectX = -1;
        lastSelectY = -1;
        // Units are built only when the list is empty, so units already in the list before this
        // call are kept as they are.
        if (units.isEmpty()) {
            for (int j = 0; j < mapHeight; j++) {
                for (int k = 0; k < mapWidth; k++) {
                    if (mapLayers[1][j][k] == 0) {
                        pendingSpawns.addElement(new Point(k, j));
                    } else if (mapLayers[1][j][k] > 0) {
                        units.addElement(new Monster(k, j, mapLayers[1][j][k] - 1, Monster.ENEMY));
                    }
                }
            }
            buildUnits();
        }

        // tileStore is cut into tiles and released, and then a garbage collection is requested.
        splitTiles(tileStore);
        tileStore = null;
        System.gc();

        // Puts the cursor on a ready player unit found through findNextUnit from savedX, savedY.
        Monster next = findNextUnit(true);
        if (next != null) {
            cursorX = next.gridX;
            cursorY = next.gridY;
            cameraY = Math.max(cursorY * 24 - 160, 0);
            cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
            cameraX = Math.max(cursorX * 24 - 120, 0);
            cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
            hoverUnit = next;
        }
        showCursor = true;
        cameraMoving = false;
    }

    /**
     * Cuts a tile sheet into tileWidth × tileHeight images in row-major order. A 240 × 72 sheet
     * gives 10 columns, 3 rows and 30 tiles, and index 13 is row 1, column 3. Pixels past the last
     * whole tile are dropped, and a null sheet leaves tileImages unchanged.
     */
    void splitTiles(Image spriteSheet) {
        if (spriteSheet == null) {
            return;
        }

        int rows = spriteSheet.getHeight() / tileHeight;
        byte columns = (byte) (spriteSheet.getWidth() / tileWidth);
        tileImages = new Image[rows * columns];

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < columns; ++c) {
                tileImages[r * columns + c] = Image.createImage(tileWidth, tileHeight);
                tileImages[r * columns + c].getGraphics().drawImage(spriteSheet, -tileWidth * c, -tileHeight * r, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns 1 for the tile numbers listed for the current stage's tileset (0 to 6). It returns 0
     * for every other tile, including −1 for no tile, and for any other tileset value. loadMap
     * caches the result in mapLayers[2], and terrainAt reads it from there.
     */
    byte wallFlag(int tile) {
        byte tileset = GameData.mapTilesets[GameData.stageMapIds[stageIndex]];
        if (tileset == 0) {
            switch (tile) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                case 31:
                case 33:
                case 38:
                case 39:
                case 40:
                case 41:
                case 44:
                case 45:
                case 46:
                case 51:
                case 52:
                case 53:
                case 55:
                case 56:
                case 57:
                case 61:
                case 63:
                case 64:
                case 65:
                case 68:
                case 69:
                    return 1;
            }
        } else if (tileset == 1) {
            switch (tile) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                case 31:
                case 33:
                case 38:
                case 39:
                case 40:
                case 41:
                case 44:
                case 46:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 68:
                    return 1;
            }
        } else if (tileset == 2) {
            switch (tile) {
                case 6:
                case 7:
                case 8:
                case 15:
                case 16:
                case 17:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                    return 1;
            }
        } else if (tileset == 3) {
            switch (tile) {
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 12:
                case 13:
                case 20:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 36:
                case 37:
                case 38:
                case 39:
                case 41:
                case 43:
                case 44:
                case 45:
                case 46:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 55:
                case 58:
                case 59:
                    return 1;
            }
        } else if (tileset == 4) {
            switch (tile) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                case 39:
                case 42:
                case 44:
                case 46:
                case 47:
                case 48:
                case 53:
                case 56:
                case 58:
                case 65:
                case 66:
                case 67:
                case 68:
                    return 1;
            }
        } else if (tileset == 5) {
            switch (tile) {
                case 3:
                case 4:
                case 5:
                case 13:
                case 15:
                case 16:
                case 23:
                case 24:
                case 25:
                case 26:
                case 33:
                case 34:
                case 35:
                case 36:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 94:
                case 95:
                case 96:
                case 97:
                case 98:
                    return 1;
            }
        } else if (tileset == 6) {
            switch (tile) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 13:
                case 15:
                case 16:
                case 17:
                case 24:
                case 25:
                case 26:
                case 30:
                case 35:
                case 39:
                case 44:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 74:
                case 75:
                    return 1;
            }
        }

        return 0;
    }

    /**
     * Creates one player unit for each StoryScene.pendingItems entry, on the spawn tile with the
     * same index. pendingSpawns therefore needs at least that many entries, or elementAt throws.
     * Spawns left over are discarded with the list.
     */
    void buildUnits() {
        for (int i = 0; i < StoryScene.pendingItems.size(); i++) {
            Point point = (Point) pendingSpawns.elementAt(i);
            CharacterStats stats = (CharacterStats) StoryScene.pendingItems.elementAt(i);
            Monster mapUnit = new Monster(point.x, point.y, stats.attack, Monster.PLAYER);

            // Fields map by fixed position, not by name: for example stats.attack becomes typeId,
            // stats.luck spriteId and stats.maxHp nextLevelExp. writeBackUnits and saveGame follow
            // the same mapping, so a change here must be made in all three.
            mapUnit.sizeClass = stats.speed;
            mapUnit.role = stats.defense;
            mapUnit.spriteId = stats.luck;
            mapUnit.level = stats.mana;
            mapUnit.nextLevelExp = stats.maxHp;
            mapUnit.maxHp = mapUnit.hp = stats.hp;
            mapUnit.maxMp = mapUnit.mp = stats.maxMp;
            mapUnit.attack = stats.mp;
            mapUnit.accuracy = stats.exp;
            mapUnit.defense = stats.gold;
            mapUnit.evasion = stats.nextExp;
            mapUnit.dodgeChance = stats.skillPoints;
            mapUnit.moveRange = stats.armor;
            mapUnit.elementType = stats.weaponId;

            // Five skill slots, read by the skill list and the detail page; skillCount tells how
            // many are in use.
            mapUnit.rawData = new byte[5];
            mapUnit.rawData[0] = stats.armorId;
            mapUnit.rawData[1] = stats.rank;
            mapUnit.rawData[2] = stats.elementType;
            mapUnit.rawData[3] = stats.statusFlags;
            mapUnit.rawData[4] = stats.critRate;

            mapUnit.skillCount = stats.evade;

            units.addElement(mapUnit);

        }
        pendingSpawns.removeAllElements();
    }

    /**
     * Copies each player unit's progress back into the StoryScene.pendingItems entry whose attack
     * equals its typeId, using the reverse of buildUnits's mapping, and then empties units.
     * sizeClass, role and spriteId are not copied back.
     */
    void writeBackUnits() {
        for (int i = 0; i < units.size(); i++) {
            Monster monster = (Monster) units.elementAt(i);
            if (monster.team == Monster.PLAYER) {
                for (int j = 0; j < StoryScene.pendingItems.size(); j++) {
                    CharacterStats stats = (CharacterStats) StoryScene.pendingItems.elementAt(j);
                    if (monster.typeId == stats.attack) {
                        stats.mana = monster.level;
                        stats.maxHp = monster.nextLevelExp;
                        // stats.hp and stats.maxMp receive the maxima, and buildUnits sets hp and
                        // mp from them, so every unit starts the next battle at full hp and mp.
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
                        break;
                    }
                }
            }
        }
        units.removeAllElements();
    }

    /**
     * Record layout, in the order loadGame must read it: per stage a boolean and a progress byte;
     * five prompt flags; stage, turn, hero, map and phase fields; the party list; the event list;
     * status entries; the Npc tables; turnsCompleted; then units. Enemy units store only hp and mp
     * after the common fields; player units store their full stats and skills. slotStatus gets
     * stageIndex first, which marks the slot as used for onLoadSlotKey.
     */
    void saveGame(int slot) {
        byte[] saveBytes = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            GameScreen.slotStatus[slot] = stageIndex;

            for (int i = 0; i < GameData.stageCleared.length; i++) {
                dos.writeBoolean(GameData.stageCleared[i]);
                dos.writeByte(GameData.stageProgress[i]);
            }

            dos.writeBoolean(bonusPending);
            dos.writeBoolean(tutorialPending);
            dos.writeBoolean(hintPending);
            dos.writeBoolean(introPending);
            dos.writeBoolean(clickPending);

            dos.writeByte(stageIndex);
            dos.writeByte(currentPage);
            dos.writeByte(StoryScene.hero.progress);
            dos.writeShort(StoryScene.hero.tileIndex);
            dos.writeByte(StoryScene.hero.direction);
            dos.writeByte(StoryScene.stageMap.mapId);
            dos.writeInt(phase);

            // List sizes are written as single bytes, and each list field as a byte or short, so
            // larger values are truncated. loadGame has to read the same widths in the same order.
            dos.writeByte(StoryScene.pendingItems.size());
            for (int i = 0; i < StoryScene.pendingItems.size(); i++) {
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).attack);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).defense);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).speed);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).luck);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).mana);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).maxHp);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).hp);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).maxMp);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).mp);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).exp);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).gold);
                dos.writeShort(((CharacterStats) StoryScene.pendingItems.elementAt(i)).nextExp);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).skillPoints);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).armor);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).weaponId);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).armorId);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).rank);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).elementType);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).statusFlags);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).critRate);
                dos.writeByte(((CharacterStats) StoryScene.pendingItems.elementAt(i)).evade);
            }

            dos.writeByte(StoryScene.eventList.size());
            for (int i = 0; i < StoryScene.eventList.size(); i++) {
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).attack);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).defense);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).speed);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).luck);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).mana);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).maxHp);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).hp);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).maxMp);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).mp);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).exp);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).gold);
                dos.writeShort(((CharacterStats) StoryScene.eventList.elementAt(i)).nextExp);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).skillPoints);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).armor);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).weaponId);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).armorId);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).rank);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).elementType);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).statusFlags);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).critRate);
                dos.writeByte(((CharacterStats) StoryScene.eventList.elementAt(i)).evade);
            }

            // Status entries: a short count, then for each entry itemId as a short and quantity as
            // a byte.
            short size = (short) StoryScene.statusEntries.size();
            dos.writeShort(size);
            for (int i = 0; i < size; i++) {
                Header header = (Header) StoryScene.statusEntries.elementAt(i);
                dos.writeShort(header.itemId);
                dos.writeByte(header.quantity);
            }

            for (int i = 0; i < Npc.shown.length; i++) {
                dos.writeBoolean(Npc.shown[i]);
            }

            for (int i = 0; i < Npc.npcRedirect.length; i++) {
                dos.writeShort(Npc.npcRedirect[i]);
            }

            dos.writeInt(turnsCompleted);

            dos.writeInt(units.size());
            Monster monster = null;
            for (int i = 0; i < units.size(); i++) {
                monster = (Monster) units.elementAt(i);
                dos.writeInt(monster.gridX);
                dos.writeInt(monster.gridY);
                dos.writeInt(monster.typeId);
                dos.writeByte(monster.team);
                dos.writeInt(monster.state);

                if (monster.team == Monster.ENEMY) {
                    dos.writeShort(monster.hp);
                    dos.writeShort(monster.mp);
                } else {
                    dos.writeByte(monster.sizeClass);
                    dos.writeByte(monster.role);
                    dos.writeByte(monster.spriteId);
                    dos.writeByte(monster.level);
                    dos.writeShort(monster.nextLevelExp);
                    dos.writeShort(monster.hp);
                    dos.writeShort(monster.mp);
                    dos.writeShort(monster.maxHp);
                    dos.writeShort(monster.maxMp);
                    dos.writeShort(monster.attack);
                    dos.writeShort(monster.accuracy);
                    dos.writeShort(monster.defense);
                    dos.writeShort(monster.evasion);
                    dos.writeByte(monster.dodgeChance);
                    dos.writeByte(monster.moveRange);
                    dos.writeByte(monster.elementType);
                    for (int j = 0; j < 5; j++) {
                        dos.writeByte(monster.rawData[j]);
                    }

                    dos.writeByte(monster.skillCount);
                }
            }

            // If building the record throws, saveBytes stays null, the record write below then
            // fails inside its own catch, and no record is stored.
            saveBytes = out.toByteArray();
            dos.close();
            out.close();
        } catch (Exception exception) {
        }
        try {
            RecordStore rms = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
            // Record ids in a record store start at 1, so slot 0 is record 1.
            rms.setRecord(slot + 1, saveBytes, 0, saveBytes.length);
            rms.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Collects the player units in list order for the unit pages and selects the first. It expects
     * at least one player unit, since elementAt(0) throws on an empty vector.
     */
    public void findSelectableUnits() {
        if (!selectableUnits.isEmpty()) {
            selectableUnits.removeAllElements();
        }
        for (int i = 0; i < units.size(); i++) {
            Monster monster = (Monster) units.elementAt(i);
            if (monster.team == Monster.PLAYER) {
                selectableUnits.addElement(monster);
            }
        }
        selectedUnit = (Monster) selectableUnits.elementAt(0);
    }

    /**
     * Puts the defender in state 6 and the attacker in state 1, with both frame counters at 0;
     * nothing happens if either is null.
     */
    public void setFightPoses(Monster sourceMonster, Monster targetMonster) {
        if (targetMonster != null && sourceMonster != null) {
            targetMonster.frameTick = 0;
            targetMonster.state = 6;
            sourceMonster.frameTick = 0;
            sourceMonster.state = 1;
        }
    }

    /**
     * Keeps the target's state in savedState before switching it to 8; resolveItemUse and endFight
     * restore it from there.
     */
    public void startItemEffect(Monster sourceMonster, Monster targetMonster) {
        if (targetMonster != null && sourceMonster != null) {
            targetMonster.frameTick = 0;
            targetMonster.savedState = targetMonster.state;
            targetMonster.state = 8;
            sourceMonster.frameTick = 0;
        }
    }

    /**
     * Returns the first unit in units standing on (x, y), dying units included, or null. The
     * search is linear in the unit count.
     */
    public Monster unitAt(int x, int y) {
        searchEnumerator = units.elements();

        while (searchEnumerator.hasMoreElements()) {
            foundUnit = (Monster) searchEnumerator.nextElement();
            if (foundUnit.gridX == x && foundUnit.gridY == y) {
                return foundUnit;
            }
        }
        return null;
    }

    /**
     * Finds the player unit the cursor should go to next. With no unit on savedX, savedY it
     * returns the first player unit, one in state 5 when must is true. Otherwise must is not
     * consulted: it returns the first ready player unit after that unit in list order, wrapping to
     * the first ready one, which can be the unit itself. With C and D ready and the current unit
     * D, the result is C.
     */
    public Monster findNextUnit(boolean must) {
        lookupUnit = unitAt(savedX, savedY);

        if (lookupUnit == null) {
            scanEnumerator = units.elements();
            while (scanEnumerator.hasMoreElements()) {
                lookupUnit = (Monster) scanEnumerator.nextElement();
                if (lookupUnit.team == Monster.PLAYER && (!must || must && lookupUnit.state == 5)) {
                    return lookupUnit;
                }
                lookupUnit = null;
            }
            return null;
        }

        // Look for a ready unit after the current one, then wrap around.
        boolean passedCurrent = false;
        scanEnumerator = units.elements();
        while (scanEnumerator.hasMoreElements()) {
            Monster candidate = (Monster) scanEnumerator.nextElement();
            if (passedCurrent) {
                if (candidate.team == Monster.PLAYER && candidate.state == 5) {
                    return candidate;
                }
                continue;
            }
            if (candidate == lookupUnit) {
                passedCurrent = true;
            }
        }

        scanEnumerator = units.elements();
        while (scanEnumerator.hasMoreElements()) {
            lookupUnit = (Monster) scanEnumerator.nextElement();
            if (lookupUnit.team == Monster.PLAYER && lookupUnit.state == 5) {
                return lookupUnit;
            }
            lookupUnit = null;
        }
        return null;
    }

    /**
     * Starts the selected unit's walk along the drawn path. It acts only when the unit is not in
     * state 4, still stands on (preX, preY), and the path ends at (x, y), the cursor. A
     * destination held by another unit instead cuts the path back to its start cell.
     */
    public void moveTo(int x, int y, int preX, int preY) {
        if (activeUnit != null && activeUnit.state != 4 && activeUnit.gridX == preX && activeUnit.gridY == preY && pathSteps[pathLength - 1][0] == x && pathSteps[pathLength - 1][1] == y) {
            Monster occupant;
            if ((occupant = unitAt(x, y)) != null && occupant != activeUnit) {
                pathLength = 1;
                return;
            }
            reachableCells = null;
            int[][] pathToSave = new int[pathLength][3];
            // System.arraycopy copies the row references, so the unit's path shares its rows with
            // pathSteps; setActiveUnit allocates a new pathSteps for the next selection.
            System.arraycopy(pathSteps, 0, pathToSave, 0, pathToSave.length);
            // walkStartX/walkStartY keep the starting tile so that back (-7) in the action menu can
            // return the unit there.
            walkStartX = savedX;
            walkStartY = savedY;
            activeUnit.setPath(pathToSave);
            pathLength = 0;
        }
    }

    public int terrainAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return mapLayers[2][y][x];
        }
        return 1;
    }

    /**
     * Selecting a unit fills reachableCells from Monster.moveTiles after computeMoveRange and
     * starts a path holding only the unit's own tile. pathSteps gets one row per reachable cell,
     * so a drawn path is never longer than that count. Passing null clears the range, the path and
     * Monster.moveTiles.
     */
    public void setActiveUnit(Monster monster) {
        activeUnit = monster;
        if (activeUnit != null) {
            moveBudget = monster.moveRange;
            int count = 0;
            activeUnit.computeMoveRange();
            reachableCells = new int[Monster.moveTiles.size()][2];
            Enumeration enumeration = Monster.moveTiles.elements();
            while (enumeration.hasMoreElements()) {
                int[] array = (int[]) enumeration.nextElement();
                reachableCells[count][0] = array[0];
                reachableCells[count++][1] = array[1];
            }
            pathLength = 0;
            pathSteps = new int[count][3];

            pathSteps[pathLength][0] = monster.gridX;
            pathSteps[pathLength][1] = monster.gridY;
            pathLength++;
        } else {
            Monster.moveTiles.removeAllElements();
            reachableCells = null;
            pathLength = 0;
        }
    }

    /**
     * Edits the drawn path as the cursor moves onto (x, y). A reachable cell already on the path
     * cuts the path back to it. A new reachable cell is appended when moveBudget covers its
     * tileCost; otherwise the path is rebuilt with findPath. A cell outside the range, or one
     * holding an enemy, only lowers moveBudget.
     */
    public void updatePath(int x, int y) {
        hoverUnit = unitAt(cursorX, cursorY);
        if (activeUnit == null || activeUnit.state == 4 || activeUnit.team == Monster.ENEMY) {
            return;
        }
        Monster occupant;
        if ((occupant = unitAt(x, y)) != null && occupant.team == Monster.ENEMY) {
            moveBudget -= Monster.tileCost(x, y);
            return;
        }
        boolean isPathCell = false;
        for (int i = 0; i < reachableCells.length; i++) {
            if (reachableCells[i][0] == x && reachableCells[i][1] == y) {
                isPathCell = true;
                break;
            }
        }
        if (isPathCell) {
            for (int j = 0; j < pathLength; j++) {
                if (pathSteps[j][0] == x && pathSteps[j][1] == y) {
                    if (j + 1 < pathLength) {
                        // Dropping the last digit removes the turn suffix that stepDirection appended,
                        // so the cell that becomes the new end holds its plain direction again,
                        // for example 28 back to 2.
                        pathSteps[j][2] = pathSteps[j][2] / 10;
                    }
                    pathLength = j;
                    pathLength++;
                    return;
                }
            }
            if (moveBudget >= Monster.tileCost(x, y)) {
                moveBudget -= Monster.tileCost(x, y);
                pathSteps[pathLength][0] = x;
                pathSteps[pathLength][1] = y;
                pathSteps[pathLength][2] = stepDirection(x, y);
                pathLength++;
                return;
            }
            // Out of budget: rebuild the shortest path to the cell.
            moveBudget = activeUnit.moveRange;
            // The rebuilt path charges every cell, the start included: with moveRange 5 and four
            // cells of cost 1, moveBudget ends at 1.
            Vector path = findPath(activeUnit.gridX, activeUnit.gridY, x, y, activeUnit.typeId);
            pathLength = 0;
            for (int j = 0; j < path.size(); j++) {
                Point2 node = (Point2) path.elementAt(j);
                moveBudget -= Monster.tileCost(node.x, node.y);
                pathSteps[pathLength][0] = node.x;
                pathSteps[pathLength][1] = node.y;
                // The start cell keeps direction 0; stepDirection runs only for later cells, each
                // against the cell written just before it.
                if (pathLength != 0) {
                    pathSteps[pathLength][2] = stepDirection(node.x, node.y);
                }
                pathLength++;
            }
            return;
        }
        moveBudget -= Monster.tileCost(x, y);
    }

    /**
     * Returns the direction from the path's last cell to (x, y) by the sign of the change: 0 up, 1
     * down, 2 left, 3 right. It compares against row pathLength − 1, so callers call it before
     * advancing pathLength.
     */
    public int stepDirection(int x, int y) {
        int i;
        if (pathSteps[pathLength - 1][0] > x) {
            i = 2;
        } else if (pathSteps[pathLength - 1][0] < x) {
            i = 3;
        } else if (pathSteps[pathLength - 1][1] > y) {
            i = 0;
        } else {
            i = 1;
        }
        // From the second step on, the previous cell's code gets a second digit for its shape. It
        // is 5 for a straight vertical run, 4 for a horizontal run, 6 to 9 for the turn pairs, and
        // none for a reversal. Going down and then left turns code 1 into 19. Row 0, the start,
        // never gets one.
        if (pathLength > 1) {
            int n = 0;
            if (pathSteps[pathLength - 1][2] == i) {
                n = ((i < 2) ? 5 : 4);
            }
            if (pathSteps[pathLength - 1][2] == 0) {
                if (i == 2) {
                    n = 7;
                } else if (i == 3) {
                    n = 6;
                }
            } else if (pathSteps[pathLength - 1][2] == 1) {
                if (i == 2) {
                    n = 9;
                } else if (i == 3) {
                    n = 8;
                }
            } else if (pathSteps[pathLength - 1][2] == 2) {
                if (i == 0) {
                    n = 8;
                } else if (i == 1) {
                    n = 6;
                }
            } else if (pathSteps[pathLength - 1][2] == 3) {
                if (i == 0) {
                    n = 9;
                } else if (i == 1) {
                    n = 7;
                }
            }
            if (n != 0) {
                pathSteps[pathLength - 1][2] = pathSteps[pathLength - 1][2] * 10 + n;
            }
        }
        return i;
    }

    /**
     * Both branches set every unit, of either side, to state 5 (ready). The player branch aims at
     * the first player unit, found with findNextUnit(false), and opens the turn popup (mode 30).
     * The enemy branch resets aiStep so stepAi starts a new pass, hides the cursor and shows
     * the banner (mode 16).
     */
    public void startTurn(boolean isPlayer) {
        if (isPlayer) {
            soundCategory = 6;
            lastMusicId = soundCategory;
            playSound(soundCategory, -1);
            Monster next = findNextUnit(false);
            if (next != null) {
                cursorX = next.gridX;
                cursorY = next.gridY;
                hoverUnit = next;
                // Aims the view so the unit is 4 tiles from the left and 5 from the top, clamped
                // to the map. The cursor-centred lines after this if replace that camera position.
                tileStartX = next.gridX - 4;
                tileStartY = next.gridY - 5;
                tileStartX = tileStartX < 0 ? 0 : tileStartX;
                tileStartX = Math.min((mapWidth * tileWidth - 240) / tileWidth, tileStartX);
                tileStartY = tileStartY < 0 ? 0 : tileStartY;
                tileStartY = Math.min((mapHeight * tileHeight - 320) / tileHeight, tileStartY);
                cameraX = tileStartX * tileWidth;
                cameraY = tileStartY * tileHeight;
                cameraMoving = false;

                Enumeration enumeration = units.elements();
                while (enumeration.hasMoreElements()) {
                    activeUnit = (Monster) enumeration.nextElement();
                    activeUnit.state = 5;
                }
                activeUnit = null;
                isPlayerTurn = true;
                timer = 30;
                setMode((byte) 30);
            } else {
                cameraMoving = false;
                Enumeration enumeration = units.elements();
                while (enumeration.hasMoreElements()) {
                    activeUnit = (Monster) enumeration.nextElement();
                    activeUnit.state = 5;
                }
                activeUnit = null;
                isPlayerTurn = true;
                timer = 30;
                setMode((byte) 30);
            }

            // Both player branches end here, so the camera centres on the cursor; the upper bounds
            // are applied here and drawMap adds the lower ones.
            cameraY = Math.max(cursorY * 24 - 160, 0);
            cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
            cameraX = Math.max(cursorX * 24 - 120, 0);
            cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
        } else {
            soundCategory = 11;
            lastMusicId = soundCategory;
            playSound(soundCategory, -1);

            Enumeration enumeration = units.elements();
            while (enumeration.hasMoreElements()) {
                activeUnit = (Monster) enumeration.nextElement();
                activeUnit.state = 5;
            }
            activeUnit = null;
            aiStep = 0;
            isPlayerTurn = false;
            showCursor = false;
            setMode((byte) 16);
        }
    }

    /**
     * Runs once per drawn frame during the enemy turn and acts for at most one unit per call.
     * aiStep below 5 prepares the pass. From 5 on, aiStep − 5 indexes units. Reaching 5 +
     * units.size() ends the pass.
     */
    public void stepAi() {
        if (aiStep < 5) {
            // lastSelectX/Y are reset to -1 in loadMap. When both are set and a unit stands there,
            // that unit is moved to index 0 and the pass starts at aiStep 6, which is index 1.
            if (lastSelectX != -1 && lastSelectY != -1) {
                lastUnit = unitAt(lastSelectX, lastSelectY);
                if (lastUnit != null) {
                    units.removeElement(lastUnit);
                    units.insertElementAt(lastUnit, 0);
                    pathFound = true;
                    aiStep = 6;
                } else {
                    pathFound = false;
                    aiStep = 5;
                }
            } else {
                pathFound = false;
                aiStep = 5;
            }
            unitEnumeration = units.elements();
        } else if (aiStep < 5 + units.size()) {
            // Modes in which a fight, banner, death, experience, level-up, defeat, drop or cleanup
            // screen is running. The pass waits on the same unit until they end.
            if (sceneState == 16
                    || sceneState == 6
                    || sceneState == 7
                    || sceneState == 8
                    || sceneState == 9
                    || sceneState == 10
                    || sceneState == 11
                    || sceneState == 13
                    || sceneState == 14
                    || sceneState == 15
                    || sceneState == 32
                    || sceneState == 36
                    || sceneState == 41) {
                return;
            }
            activeUnit = (Monster) units.elementAt(aiStep - 5);
            // Also waits while the unit walks (state 4), while the camera is moving or the AI is
            // paused, and while the unit is dying.
            if (activeUnit.state == 4 || cameraMoving || aiPaused || activeUnit.state == 7) {
                return;
            }
            // Player units, and enemies already done (state 3), are passed over.
            if (activeUnit.team == Monster.PLAYER || activeUnit.state == 3) {
                ++aiStep;
                return;
            }

            Monster near = nearestEnemy(activeUnit);
            // An enemy more than 6 tiles away, on either axis, from its nearest player unit is
            // passed over without acting and without being marked done.
            if (near != null && (Math.abs(activeUnit.gridX - near.gridX) > 6 || Math.abs(activeUnit.gridY - near.gridY) > 6)) {
                aiStep++;
                return;
            }

            // The camera must reach the unit first. moveCamera returns false until it has, and the
            // unit is tried again on the next frame.
            if (!moveCamera(activeUnit, true)) {
                cameraMoving = true;
                return;
            }

            activeUnit.computeMoveRange();
            int[] best = activeUnit.findBestTarget(units);
            // The third value from findBestTarget decides. A positive value starts an attack on
            // the unit at (best[0], best[1]), −5000 means no target is in reach, and any other
            // value falls through to the free-tile move below.
            if (best[2] > 0) {
                attackAt(best[0], best[1]);
                ++aiStep;
                return;
            }

            /*
             * No target in reach: walk toward the nearest player unit.
             */
            if (best[2] == -5000) {
                Monster target = nearestEnemy(activeUnit);
                if (target == null) {
                    endBattle(Monster.PLAYER);
                    return;
                }

                if (Math.abs(activeUnit.gridX - target.gridX) <= 6 && Math.abs(activeUnit.gridY - target.gridY) <= 6) {
                    // planPath does not advance aiStep, so this unit comes up again on a later
                    // frame.
                    planPath(activeUnit, target.gridX, target.gridY, false);
                    return;
                }
                activeUnit.state = 3;
                aiStep++;
                return;
            }

            /*
             * Fallback: find a free tile and path toward it.
             */
            int[] freeTile = activeUnit.findEmptyTile();
            planPath(activeUnit, freeTile[0], freeTile[1], false);
        } else {
            /* All AI units have acted: end the battle if one side is gone, else start the player's turn. */
            if (checkVictory()) {
                isPlayerTurn = true;
                return;
            }

            // turnsCompleted counts finished enemy turns. drawTurnPopup shows turnsCompleted + 1 as
            // the turn number, and saveGame stores it.
            turnsCompleted++;
            startTurn(true);
        }
    }

    /**
     * Moves the view toward monster. On the player turn it moves the cursor onto the unit and sets
     * a scroll target with the unit 4 tiles from the left and 5 from the top; drawMap does the
     * scrolling, and the method returns false. On the enemy turn it returns true once the camera
     * has arrived.
     */
    public boolean moveCamera(Monster monster, boolean must) {
        if (isPlayerTurn) {
            cursorX = monster.gridX;
            cursorY = monster.gridY;
            targetTileX = monster.gridX - 4;
            targetTileY = monster.gridY - 5;
            targetTileX = targetTileX < 0 ? 0 : targetTileX;
            // (mapWidth × tileWidth − 240) / tileWidth is the last left tile that still fills the
            // screen: 10 on a 20-tile map.
            targetTileX = Math.min((mapWidth * tileWidth - 240) / tileWidth, targetTileX);
            targetTileY = targetTileY < 0 ? 0 : targetTileY;
            targetTileY = Math.min((mapHeight * tileHeight - 320) / tileHeight, targetTileY);
            scrollDx = 0;
            scrollDy = 0;
            if (tileStartX > targetTileX) {
                scrollDx = -1;
            } else if (tileStartX < targetTileX) {
                scrollDx = 1;
            }

            if (tileStartY > targetTileY) {
                scrollDy = -1;
            } else if (tileStartY < targetTileY) {
                scrollDy = 1;
            }
            return false;
        } else {
            tileStartX = monster.gridX - 4;
            tileStartY = monster.gridY - 5;
            tileStartX = tileStartX < 0 ? 0 : tileStartX;
            tileStartX = Math.min((mapWidth * tileWidth - 240) / tileWidth, tileStartX);
            tileStartY = tileStartY < 0 ? 0 : tileStartY;
            tileStartY = Math.min((mapHeight * tileHeight - 320) / tileHeight, tileStartY);
            // A gap over 100 px is jumped at once, and a gap under 4 px counts as arrived; in
            // between, the camera moves 4 px per call on each axis. A 24 px gap takes six 4 px
            // steps, and the seventh call returns true.
            if (Math.abs(cameraX - tileStartX * tileWidth) > 100 || Math.abs(cameraY - tileStartY * tileHeight) > 100) {
                cameraX = tileStartX * tileWidth;
                cameraY = tileStartY * tileHeight;
                return true;
            } else if (Math.abs(cameraX - tileStartX * tileWidth) < 4 && Math.abs(cameraY - tileStartY * tileHeight) < 4) {
                scrollDx = 0;
                scrollDy = 0;
                return true;
            } else {
                cameraX = cameraX > tileStartX * tileWidth ? cameraX - 4 : cameraX < tileStartX * tileWidth ? cameraX + 4 : cameraX;
                cameraY = cameraY > tileStartY * tileHeight ? cameraY - 4 : cameraY < tileStartY * tileHeight ? cameraY + 4 : cameraY;
            }
            return false;
        }
    }

    /**
     * Starts the enemy's attack on the unit at (x, y) and switches to the plain fight loader (mode
     * 6) or the skill fight loader (mode 7).
     */
    public void attackAt(int x, int y) {
        targetUnit = unitAt(x, y);

        // A roll at or above skillChance starts a plain fight (mode 6). Below it, the unit uses
        // its skillId and goes to the skill fight (mode 7).
        if (GameCanvas.randomRange(0, 100) >= activeUnit.skillChance) {
            setFightPoses(activeUnit, targetUnit);
            setMode((byte) 6);
        } else {
            Monster.kind = activeUnit.skillId;
            collectSkillTargets(activeUnit, targetUnit);
            setMode((byte) 7);
        }
        // The poses are set again after either branch, so the skill fight also starts with both
        // units in fight poses.
        if (targetUnit != null) {
            setFightPoses(activeUnit, targetUnit);
        }
    }

    /**
     * Moves an AI unit along the search path toward (targetX, targetY), as far as its moveRange
     * allows. A null path advances aiStep so the pass moves on; otherwise aiStep is not
     * advanced here.
     */
    public void planPath(Monster monster, int targetX, int targetY, boolean keepAll) {
        int i = 0;
        Vector path = findPath(monster.gridX, monster.gridY, targetX, targetY, monster.typeId);

        if (path == null) {
            aiStep += 1;
            return;
        }

        /** AI 路径处理 **/
        if (!keepAll) {
            // Without keepAll, the last cell, the target's own tile, is dropped. Trailing cells
            // that hold any unit are then removed.
            path.removeElementAt(path.size() - 1);
        }
        while (path.size() > 0) {
            Point2 node = (Point2) path.elementAt(path.size() - 1);
            if (unitAt(node.x, node.y) == null) {
                break;
            }
            path.removeElementAt(path.size() - 1);
        }

        /** 根据单位 moveRange 截断路径 **/
        int movePoints = monster.moveRange;
        int validPathLen = path.size();
        // Example: moveRange 3 and a six-cell path [start, a, b, c, d, e] leave movePoints at 2, 1
        // and 0 after a, b and c, and at −1 at d, so validPathLen is 4: the start and three steps.
        // Terrain cost is not counted here.
        for (int j = 1; j < path.size(); j++) {   // j=1：从第一步开始扣
            movePoints--;  // 每走一格扣 1 点
            if (movePoints < 0) {
                validPathLen = j; // 截断路径
                break;
            }
        }

        /** 如果结尾被占用则继续回退一步 **/
        while (validPathLen > 0) {
            // The first cell is the unit's own tile, where unitAt finds the unit itself, so this
            // loop can shrink the path to nothing.
            Point2 lastPt = (Point2) path.elementAt(validPathLen - 1);
            if (unitAt(lastPt.x, lastPt.y) != null) {        // 占用 → 回退
                validPathLen--;
            } else {
                break;
            }
        }

        // Copy steps into int array for the unit
        int[][] steps = new int[validPathLen][3];
        Enumeration e = path.elements();
        for (; (i < validPathLen && e.hasMoreElements()); ++i) {
            Point2 node = (Point2) e.nextElement();
            steps[i][0] = node.x;
            steps[i][1] = node.y;
        }


        monster.setPath(steps);
    }

    /**
     * Searches four-way neighbours from (fromX, fromY) to (toX, toY) and returns the cells from
     * start to goal, or null when the goal cannot be reached. The goal tile is accepted even when
     * Monster.isPassable rejects it, so a path can end on an occupied or blocked target.
     */
    public Vector findPath(int fromX, int fromY, int toX, int toY, int unitType) {
        openList.removeAllElements();
        closedList.removeAllElements();

        Point2 start = new Point2();
        Point2 goal = new Point2(toX, toY);

        start.x = fromX;
        start.y = fromY;
        start.costSoFar = 0;
        start.estimate = pathHeuristic(fromX, fromY, toX, toY, unitType);
        start.totalCost = start.costSoFar + start.estimate;

        openList.addElement(start);

        while (openList.size() > 0) {
            // lowestCost ranks nodes by costSoFar alone, so estimate and totalCost are stored on
            // each node without changing the order in which nodes are visited.
            Point2 current = lowestCost(openList);
            openList.removeElement(current);

            if (current.samePosition(goal)) {
                return buildPath(current);
            }

            closedList.addElement(current);

            Vector neighbors = neighborsOf(current, unitType, toX, toY);
            for (int i = 0; i < neighbors.size(); i++) {
                Point2 neighbor = (Point2) neighbors.elementAt(i);
                // A cell already in the open list is updated there, not in this fresh node.
                boolean isInOpen = false;
                for (int k = 0; k < openList.size() && !isInOpen; k++) {
                    if (((Point2) openList.elementAt(k)).samePosition(neighbor)) {
                        neighbor = (Point2) openList.elementAt(k);
                        isInOpen = true;
                    }
                }

                boolean isInClosed = containsNode(closedList, neighbor);

                if (!isInClosed) {
                    if (!isInOpen) {
                        // The step cost is the tileCost of the cell being left, current, not of
                        // the neighbour being entered.
                        neighbor.costSoFar = current.costSoFar + Monster.tileCost(current.x, current.y);
                        neighbor.estimate = pathHeuristic(neighbor.x, neighbor.y, toX, toY, unitType);
                        neighbor.totalCost = neighbor.costSoFar + neighbor.estimate;

                        neighbor.parent = current;
                        openList.addElement(neighbor);
                    } else if (current.costSoFar + Monster.tileCost(current.x, current.y) < neighbor.costSoFar) {
                        neighbor.parent = current;
                        neighbor.costSoFar = current.costSoFar + Monster.tileCost(current.x, current.y);
                        neighbor.estimate = pathHeuristic(neighbor.x, neighbor.y, toX, toY, unitType);
                        neighbor.totalCost = neighbor.costSoFar + neighbor.estimate;
                    }
                }
            }
        }

        return null;
    }

    /* ==========================================================
       Path search helpers
       ========================================================== */

    private boolean containsNode(Vector list, Point2 node) {
        for (int i = 0; i < list.size(); i++) {
            if (((Point2) list.elementAt(i)).samePosition(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks parent links back from the goal and inserts each at the front, so index 0 is the start
     * cell; planPath and updatePath rely on that order.
     */
    private Vector buildPath(Point2 endNode) {
        Vector result = new Vector();
        Point2 current = endNode;

        result.addElement(current);

        while (current.parent != null) {
            result.insertElementAt(current.parent, 0);
            current = current.parent;
        }

        openList.removeAllElements();
        closedList.removeAllElements();

        return result;
    }

    /* ==========================================================
       Average terrain cost over the box spanned by both cells
       ========================================================== */

    public int pathHeuristic(int x1, int y1, int x2, int y2, int unitType) {
        // Sums tileCost over the rectangle between both cells and divides by their Manhattan
        // distance. From (2, 3) to (4, 3) with cost 1 per cell: 3 / 2 = 1. For the same cell, the
        // sum is not divided.
        int total = 0;
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int maxX = Math.max(x1, x2);
        int maxY = Math.max(y1, y2);

        for (int rx = minX; rx <= maxX; rx++) {
            for (int ry = minY; ry <= maxY; ry++) {
                total += Monster.tileCost(rx, ry);
            }
        }

        if (Math.abs(maxY - minY) + Math.abs(maxX - minX) != 0) {
            total /= Math.abs(maxY - minY) + Math.abs(maxX - minX);
        }

        return total;
    }

    /* ==========================================================
       4-direction Neighbors
       ========================================================== */

    public Vector neighborsOf(Point2 center, int unitType, int toX, int toY) {
        // Neighbours in the order up, down, left, right, limited to the map. The returned vector
        // is neighborCells itself and is cleared on the next call.
        neighborCells.removeAllElements();

        if (center.y - 1 >= 0 && (Monster.isPassable(center.x, center.y - 1, unitType) || center.x == toX && center.y - 1 == toY)) {
            neighborCells.addElement(new Point2(center.x, center.y - 1));
        }

        if (center.y + 1 < mapHeight && (Monster.isPassable(center.x, center.y + 1, unitType) || center.x == toX && center.y + 1 == toY)) {
            neighborCells.addElement(new Point2(center.x, center.y + 1));
        }

        if (center.x - 1 >= 0 && (Monster.isPassable(center.x - 1, center.y, unitType) || center.x - 1 == toX && center.y == toY)) {
            neighborCells.addElement(new Point2(center.x - 1, center.y));
        }

        if (center.x + 1 < mapWidth && (Monster.isPassable(center.x + 1, center.y, unitType) || center.x + 1 == toX && center.y == toY)) {
            neighborCells.addElement(new Point2(center.x + 1, center.y));
        }

        return neighborCells;
    }

    /* ==========================================================
       Find the node with the lowest travelled cost in a list
       ========================================================== */

    public Point2 lowestCost(Vector list) {
        // The smallest costSoFar wins, and the earlier node wins ties. A cost of 90000 or more is
        // never picked, and a list that is empty or holds only such costs makes elementAt(−1)
        // throw.
        int bestIndex = -1;
        int bestVal = 90000;

        for (int i = 0; i < list.size(); i++) {
            Point2 node = (Point2) list.elementAt(i);
            if (node.costSoFar < bestVal) {
                bestIndex = i;
                bestVal = node.costSoFar;
            }
        }
        return (Point2) list.elementAt(bestIndex);
    }

    /* ==========================================================
       Find the player unit nearest to a unit
       ========================================================== */

    public Monster nearestEnemy(Monster unit) {
        // Returns the nearest player unit by Manhattan distance, the earlier one in units on ties,
        // or null when there is none.
        Monster nearest = null;

        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            Monster m = (Monster) enumeration.nextElement();

            if (m.team == Monster.PLAYER) {
                if (nearest == null) {
                    nearest = m;
                    continue;
                }
                if (Math.abs(unit.gridX - m.gridX) + Math.abs(unit.gridY - m.gridY)
                        < Math.abs(nearest.gridX - unit.gridX) + Math.abs(nearest.gridY - unit.gridY)) {
                    nearest = m;
                }
            }
        }
        return nearest;
    }

    /**
     * Counts each side, dying units included until drawMap removes them. With no player unit left
     * it ends the battle as a defeat (endBattle(PLAYER)); otherwise, with no enemy left, as a
     * victory. An empty map counts as a defeat.
     */
    public boolean checkVictory() {
        byte playerCount = 0;
        byte enemyCount = 0;

        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            Monster unit = (Monster) enumeration.nextElement();
            if (unit.team == Monster.PLAYER) {
                playerCount++;
                continue;
            }
            if (unit.team == Monster.ENEMY) {
                enemyCount++;
            }
        }
        if (playerCount == 0) {
            endBattle(Monster.PLAYER);
            return true;
        }
        if (enemyCount == 0) {
            endBattle(Monster.ENEMY);
            return true;
        }
        return false;
    }

    /**
     * Same count and outcome as checkVictory; the action-ending paths call this one.
     */
    public boolean checkDefeat() {
        byte playerCount = 0;
        byte enemyCount = 0;

        Enumeration enumeration = units.elements();
        while (enumeration.hasMoreElements()) {
            Monster unit = (Monster) enumeration.nextElement();
            if (Monster.PLAYER == unit.team) {
                playerCount++;
                continue;
            }
            if (Monster.ENEMY == unit.team) {
                enemyCount++;
            }
        }
        if (playerCount == 0) {
            endBattle(Monster.PLAYER);
            return true;
        }
        if (enemyCount == 0) {
            endBattle(Monster.ENEMY);
            return true;
        }
        return false;
    }

    /**
     * defeatedTeam is the side that has been wiped out. ENEMY gives the victory banner (mode 31)
     * and PLAYER the defeat banner (mode 32), each with its music category kept in lastMusicId.
     */
    public void endBattle(byte defeatedTeam) {
        if (defeatedTeam == Monster.ENEMY) {
            soundCategory = 9;
            lastMusicId = soundCategory;
            playSound(soundCategory, -1);
            setMode((byte) 31);
        } else if (defeatedTeam == Monster.PLAYER) {
            soundCategory = 7;
            lastMusicId = soundCategory;
            playSound(soundCategory, -1);
            setMode((byte) 32);
        }
    }

    /**
     * Plain fight set-up (mode 6). cursorSprite always holds the player-side unit and shadowSprite
     * the enemy, whichever side attacked. Loading happens in this one frame behind a black screen,
     * and counter moves it straight on to mode 9.
     */
    private void loadAttackFight() {
        ++counter;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Loading screen: the transition's header image and three icons at the bottom right.
        g.drawImage(canvas.transition.headerImage, 100, 282, 0);
        g.setColor(16711680);
        for (int i = 0; i < 3; ++i) {
            g.drawImage(canvas.transition.iconImage, 184 + i * 13, 290, 0);
        }
        if (isPlayerTurn) {
            SpriteRegistry.cursorSprite = new SpriteAnim("/fightSpx/" + activeUnit.spriteId + ".sprite", loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0));
            SpriteRegistry.shadowSprite = new SpriteAnim("/fightSpx/" + targetUnit.spriteId + ".sprite", loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0));
            SpriteRegistry.cursorSprite.setAnimation(0);
            SpriteRegistry.shadowSprite.setAnimation(2);
            // lastX/lastY come from the attacker's sprite and offsetX/offsetY from the defender's;
            // drawAttackFight counts its frames against them.
            SpriteRegistry.lastX = SpriteRegistry.cursorSprite.animations[0][1];
            SpriteRegistry.lastY = SpriteRegistry.cursorSprite.animations[1][1];
            SpriteRegistry.offsetX = SpriteRegistry.shadowSprite.animations[0][1];
            SpriteRegistry.offsetY = SpriteRegistry.shadowSprite.animations[1][1];
        } else {
            SpriteRegistry.cursorSprite = new SpriteAnim("/fightSpx/" + targetUnit.spriteId + ".sprite", loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0));
            SpriteRegistry.shadowSprite = new SpriteAnim("/fightSpx/" + activeUnit.spriteId + ".sprite", loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0));
            SpriteRegistry.cursorSprite.setAnimation(2);
            SpriteRegistry.shadowSprite.setAnimation(0);
            SpriteRegistry.lastX = SpriteRegistry.shadowSprite.animations[0][1];
            SpriteRegistry.lastY = SpriteRegistry.shadowSprite.animations[1][1];
            SpriteRegistry.offsetX = SpriteRegistry.cursorSprite.animations[0][1];
            SpriteRegistry.offsetY = SpriteRegistry.cursorSprite.animations[1][1];
        }

        SpriteRegistry.effectSprite = new SpriteAnim("/effectSpx/28.sprite", loadImage("/effectSpx/28.bin", 0));
        fightEffectImage = loadImage("/fightImage/b.bin", 143);
        fightBackground = loadImage("/fightBg/" + GameData.fightBackgroundIds[stageIndex] + ".bin", 0);
        fightSurface = loadImage("/fightSurface/" + GameData.fightBackgroundIds[stageIndex] + ".bin", 0);
        if (counter >= 1) {
            setMode((byte) 9);
            counter = 0;
        }
    }

    /**
     * Skill fight set-up (mode 7), one frame, like loadAttackFight. On the player turn the caster
     * plays animation 3 + 2 × menuSelection, the skill slot, and drawSkillFight switches to 4 + 2
     * × menuSelection at lastX. An enemy caster always uses 3 and 4. The effect sprite is the file
     * named by Monster.kind.
     */
    private void loadSkillFight() {
        ++counter;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (isPlayerTurn) {
            SpriteRegistry.cursorSprite = new SpriteAnim("/fightSpx/" + activeUnit.spriteId + ".sprite", loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0));
            SpriteRegistry.shadowSprite = new SpriteAnim("/fightSpx/" + targetUnit.spriteId + ".sprite", loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0));
            SpriteRegistry.cursorSprite.setAnimation(3 + 2 * menuSelection);
            SpriteRegistry.shadowSprite.setAnimation(2);
            SpriteRegistry.lastX = SpriteRegistry.cursorSprite.animations[3 + 2 * menuSelection][1];
            SpriteRegistry.lastY = SpriteRegistry.cursorSprite.animations[4 + 2 * menuSelection][1];
        } else {
            SpriteRegistry.cursorSprite = new SpriteAnim("/fightSpx/" + targetUnit.spriteId + ".sprite", loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0));
            SpriteRegistry.shadowSprite = new SpriteAnim("/fightSpx/" + activeUnit.spriteId + ".sprite", loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0));
            SpriteRegistry.cursorSprite.setAnimation(2);
            SpriteRegistry.shadowSprite.setAnimation(3);
            SpriteRegistry.lastX = SpriteRegistry.shadowSprite.animations[3][1];
            SpriteRegistry.lastY = SpriteRegistry.shadowSprite.animations[4][1];
        }

        SpriteRegistry.effectSprite = new SpriteAnim("/effectSpx/" + Monster.kind + ".sprite", loadImage("/effectSpx/" + Monster.kind + ".bin", 0));
        fightEffectImage = loadImage("/fightImage/b.bin", 143);
        fightBackground = loadImage("/fightBg/" + GameData.fightBackgroundIds[stageIndex] + ".bin", 0);
        fightSurface = loadImage("/fightSurface/" + GameData.fightBackgroundIds[stageIndex] + ".bin", 0);
        if (counter >= 1) {
            setMode((byte) 10);
            counter = 0;
        }
    }

    /**
     * Healing fight set-up (mode 8). A unit healing itself gets no second sprite, and
     * drawHealFight then puts the effect on the caster. Skill 29 uses effect file 15.
     */
    private void loadHealFight() {
        ++counter;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        SpriteRegistry.cursorSprite = new SpriteAnim("/fightSpx/" + activeUnit.spriteId + ".sprite", loadImage("/fightSpx/" + activeUnit.spriteId + ".bin", 0));
        if (targetUnit != activeUnit) {
            SpriteRegistry.shadowSprite = new SpriteAnim("/fightSpx/" + targetUnit.spriteId + ".sprite", loadImage("/fightSpx/" + targetUnit.spriteId + ".bin", 0));
        } else {
            SpriteRegistry.shadowSprite = null;
        }

        SpriteRegistry.cursorSprite.setAnimation(3 + 2 * menuSelection);
        if (SpriteRegistry.shadowSprite != null) {
            SpriteRegistry.shadowSprite.setAnimation(2);
        }

        SpriteRegistry.lastX = SpriteRegistry.cursorSprite.animations[3 + 2 * menuSelection][1];
        SpriteRegistry.lastY = SpriteRegistry.cursorSprite.animations[4 + 2 * menuSelection][1];

        if (Monster.kind == 29) {
            SpriteRegistry.effectSprite = new SpriteAnim("/effectSpx/15.sprite", loadImage("/effectSpx/15.bin", 0));
        } else {
            SpriteRegistry.effectSprite = new SpriteAnim("/effectSpx/" + Monster.kind + ".sprite", loadImage("/effectSpx/" + Monster.kind + ".bin", 0));
        }
        fightEffectImage = loadImage("/fightImage/b.bin", 143);
        fightBackground = loadImage("/fightBg/" + GameData.fightBackgroundIds[stageIndex] + ".bin", 0);
        fightSurface = loadImage("/fightSurface/" + GameData.fightBackgroundIds[stageIndex] + ".bin", 0);
        if (counter >= 1) {
            setMode((byte) 11);
            counter = 0;
        }
    }

    /**
     * Plain fight playback (mode 9), timed by animFrame against lastX, lastY, offsetX and offsetY.
     * With 10, 8, 12 and 8, the hit lands at frame 10 and the attacker idles at 18. The counter is
     * checked at 36, lands at 48 and idles at 56, and the fight ends at 74.
     */
    private void drawAttackFight() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(fightBackground, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(fightSurface, 120, 190, Graphics.VCENTER | Graphics.HCENTER);

        if (activeUnit.team == Monster.PLAYER) {
            drawBattleCompare(activeUnit, targetUnit);
        } else {
            drawBattleCompare(targetUnit, activeUnit);
        }

        g.translate(70, 180);

        // The player-side sprite is drawn while that unit has hp above 0; on the enemy turn that
        // unit is the target.
        if (isPlayerTurn && activeUnit.hp > 0 || !isPlayerTurn && targetUnit.hp > 0) {
            SpriteRegistry.cursorSprite.paint(g);
            SpriteRegistry.cursorSprite.nextFrame();
        }

        if (isPlayerTurn && targetUnit.hp > 0 || !isPlayerTurn && activeUnit.hp > 0) {
            SpriteRegistry.shadowSprite.paint(g);
            SpriteRegistry.shadowSprite.nextFrame();
        }
        g.translate(-70, -180);
        // Hit effect on the defender
        if (animFrame >= SpriteRegistry.lastX && animFrame < SpriteRegistry.lastX + 16) {
            g.translate(isPlayerTurn ? 150 : 70, 180);
            SpriteRegistry.effectSprite.paint(g);
            SpriteRegistry.effectSprite.nextFrame();
            g.translate(isPlayerTurn ? -150 : -70, -180);
        }
        // Hit effect of the counterattack
        if (animFrame >= SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX && animFrame < SpriteRegistry.lastX + 42 + SpriteRegistry.offsetX) {
            g.translate(isPlayerTurn ? 70 : 150, 180);
            SpriteRegistry.effectSprite.paint(g);
            SpriteRegistry.effectSprite.nextFrame();
            g.translate(isPlayerTurn ? -70 : -150, -180);
        }

        // Damage dealt to the defender
        if (animFrame >= SpriteRegistry.lastX + 4 && animFrame < SpriteRegistry.lastX + 14) {
            if (targetUnit.pendingDamage != 0) {
                // The number rises 1 px per frame from y 120, at x 158 over the enemy side and x
                // 82 over the player side.
                drawDamageNumber(targetUnit.pendingDamage, animFrame - (SpriteRegistry.lastX + 4), isPlayerTurn ? 158 : 82, 120 - (animFrame - (SpriteRegistry.lastX + 4)), 0, fightEffectImage, g);
            } else {
                drawMiss(isPlayerTurn ? 158 : 82, 120, g);
            }
        }

        // Damage dealt by the counterattack
        if (animFrame >= SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + 4 && animFrame < SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + 14) {
            if (activeUnit.pendingDamage != 0) {
                drawDamageNumber(activeUnit.pendingDamage, animFrame - (SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + 4), isPlayerTurn ? 82 : 158, 120 - (animFrame - (SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + 4)), 0, fightEffectImage, g);
            } else {
                drawMiss(isPlayerTurn ? 82 : 158, 120, g);
            }
        }

        ++animFrame;
        if (isPlayerTurn) {
            if (animFrame == SpriteRegistry.lastX) {
                SpriteRegistry.cursorSprite.setAnimation(1);
                activeUnit.attack(targetUnit, (byte) 0);
            } else if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY) {
                SpriteRegistry.cursorSprite.setAnimation(2);
            } else if (animFrame == SpriteRegistry.lastX + 26) {
                // There is no counter when the defender is down or canAttack returns false; the
                // fight ends early.
                if (targetUnit.hp <= 0 || !targetUnit.canAttack(activeUnit)) {
                    endFight();
                    return;
                }
                SpriteRegistry.shadowSprite.setAnimation(0);
            } else if (animFrame == SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX) {
                SpriteRegistry.shadowSprite.setAnimation(1);
                targetUnit.attack(activeUnit, (byte) 0);
            } else if (animFrame == SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + SpriteRegistry.offsetY) {
                SpriteRegistry.shadowSprite.setAnimation(2);
            } else if (animFrame == SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + 26) {
                endFight();
                return;
            }
        } else {
            if (animFrame == SpriteRegistry.lastX) {
                SpriteRegistry.shadowSprite.setAnimation(1);
                activeUnit.attack(targetUnit, (byte) 0);
            } else if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY) {
                SpriteRegistry.shadowSprite.setAnimation(2);
            } else if (animFrame == SpriteRegistry.lastX + 26) {
                if (targetUnit.hp <= 0 || !targetUnit.canAttack(activeUnit)) {
                    endFight();
                    return;
                }
                SpriteRegistry.cursorSprite.setAnimation(0);
            } else if (animFrame == SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX) {
                SpriteRegistry.cursorSprite.setAnimation(1);
                targetUnit.attack(activeUnit, (byte) 0);
            } else if (animFrame == SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + SpriteRegistry.offsetY) {
                SpriteRegistry.cursorSprite.setAnimation(2);
            } else if (animFrame == SpriteRegistry.lastX + 26 + SpriteRegistry.offsetX + 26) {
                endFight();
                return;
            }
        }
    }

    /**
     * Skill attack (mode 10). Damage and the mp cost are applied once, 12 frames before the effect
     * animation ends, and the number shows over the next 10 frames. With a 40-frame effect, damage
     * lands at frame 28 and the number shows on frames 28 to 37. Every unit collected by
     * collectSkillTargets is hit in the same frame.
     */
    private void drawSkillFight() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        g.drawImage(fightBackground, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(fightSurface, 120, 190, Graphics.VCENTER | Graphics.HCENTER);
        if (activeUnit.team == Monster.PLAYER) {
            drawBattleCompare(activeUnit, targetUnit);
        } else {
            drawBattleCompare(targetUnit, activeUnit);
        }
        g.translate(70, 180);
        // Both sprites stay on screen until the effect animation ends, even at 0 hp.
        if (isPlayerTurn && activeUnit.hp > 0 || !isPlayerTurn && targetUnit.hp > 0 || animFrame < SpriteRegistry.effectSprite.getFrameCount()) {
            SpriteRegistry.cursorSprite.paint(g);
            SpriteRegistry.cursorSprite.nextFrame();
        }

        if (isPlayerTurn && targetUnit.hp > 0 || !isPlayerTurn && activeUnit.hp > 0 || animFrame < SpriteRegistry.effectSprite.getFrameCount()) {
            SpriteRegistry.shadowSprite.paint(g);
            SpriteRegistry.shadowSprite.nextFrame();
        }
        g.translate(-70, -180);
        if (animFrame >= 0 && animFrame < SpriteRegistry.effectSprite.getFrameCount()) {
            // Casters with spriteId 18 to 21 get the effect at x −22 instead of x 70.
            if (activeUnit.spriteId >= 18 && activeUnit.spriteId <= 21) {
                g.translate(-22, 180);
                SpriteRegistry.effectSprite.paint(g);
                SpriteRegistry.effectSprite.nextFrame();
                g.translate(22, -180);
            } else {
                g.translate(70, 180);
                SpriteRegistry.effectSprite.paint(g);
                SpriteRegistry.effectSprite.nextFrame();
                g.translate(-70, -180);
            }
        }
        if (animFrame >= SpriteRegistry.effectSprite.getFrameCount() - 12 && animFrame < SpriteRegistry.effectSprite.getFrameCount() - 2) {
            drawDamageNumber(targetUnit.pendingDamage, animFrame - (SpriteRegistry.effectSprite.getFrameCount() - 12), isPlayerTurn ? 158 : 82, 120 - (animFrame - (SpriteRegistry.effectSprite.getFrameCount() - 12)), 0, fightEffectImage, g);
        }
        ++animFrame;
        if (isPlayerTurn) {
            if (animFrame == SpriteRegistry.effectSprite.getFrameCount() - 12) {
                activeUnit.skillAttack(targetUnit);
                if (adjacentUnits != null) {
                    for (int k = 0; k < adjacentUnits.length; k++) {
                        if (adjacentUnits[k] != null && adjacentUnits[k] != targetUnit) {
                            activeUnit.skillAttack(adjacentUnits[k]);
                        }
                    }
                }
                // MonsterType.mpCost is the value onSkillListKey
                // checks before allowing the skill.
                activeUnit.mp -= MonsterType.types[Monster.kind].mpCost;
            }

            if (animFrame == SpriteRegistry.lastX) {
                SpriteRegistry.cursorSprite.setAnimation(4 + 2 * menuSelection);
            }
            if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY) {
                SpriteRegistry.cursorSprite.setAnimation(2);
            }
            // Ten frames after the caster's second animation ends, area skills (shapes other than
            // 0 and 6) go to the cleanup screen (mode 41), and single-target skills go straight to
            // endFight.
            if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY + 10) {
                if (MonsterType.types[Monster.kind].areaShape != 0 && MonsterType.types[Monster.kind].areaShape != 6) {
                    setMode((byte) 41);
                } else {
                    endFight();
                }
                return;
            }
        } else {
            if (animFrame == SpriteRegistry.effectSprite.getFrameCount() - 12) {
                activeUnit.skillAttack(targetUnit);
                if (adjacentUnits != null) {
                    for (int k = 0; k < adjacentUnits.length; k++) {
                        if (adjacentUnits[k] != null && adjacentUnits[k] != targetUnit) {
                            activeUnit.skillAttack(adjacentUnits[k]);
                        }
                    }
                }
                activeUnit.mp -= MonsterType.types[Monster.kind].mpCost;
            }

            if (animFrame == SpriteRegistry.lastX) {
                SpriteRegistry.shadowSprite.setAnimation(4);
            }
            if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY) {
                SpriteRegistry.shadowSprite.setAnimation(2);
            }
            if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY + 10) {
                if (MonsterType.types[Monster.kind].areaShape != 0 && MonsterType.types[Monster.kind].areaShape != 6) {
                    setMode((byte) 41);
                } else {
                    endFight();
                }
            }
        }
    }

    /**
     * Healing playback (mode 11), timed like drawSkillFight. The caster is drawn at x 70 and any
     * other target at x 170 through applyFlipTransform. The number shows at x 82 when the caster
     * heals itself, else at x 158.
     */
    private void drawHealFight() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        g.drawImage(fightBackground, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(fightSurface, 120, 190, Graphics.VCENTER | Graphics.HCENTER);
        drawBattleCompare(activeUnit, targetUnit);

        g.translate(70, 180);
        SpriteRegistry.cursorSprite.paint(g);
        SpriteRegistry.cursorSprite.nextFrame();
        g.translate(-70, -180);

        if (SpriteRegistry.shadowSprite != null) {
            g.translate(170, 180);
            SpriteRegistry.shadowSprite.applyFlipTransform();
            SpriteRegistry.shadowSprite.paint(g);
            SpriteRegistry.shadowSprite.applyFlipTransform();
            g.translate(-170, -180);
            SpriteRegistry.shadowSprite.nextFrame();
        }

        if (animFrame >= 0 && animFrame < SpriteRegistry.effectSprite.getFrameCount()) {
            if (SpriteRegistry.shadowSprite == null) {
                g.translate(70, 180);
                SpriteRegistry.effectSprite.paint(g);
                SpriteRegistry.effectSprite.nextFrame();
                g.translate(-70, -180);
            } else {
                g.translate(140, 180);
                SpriteRegistry.effectSprite.paint(g);
                SpriteRegistry.effectSprite.nextFrame();
                g.translate(-140, -180);
            }
        }

        if (animFrame >= SpriteRegistry.effectSprite.getFrameCount() - 12 && animFrame < SpriteRegistry.effectSprite.getFrameCount() - 2) {
            drawDamageNumber(targetUnit.pendingDamage, animFrame - (SpriteRegistry.effectSprite.getFrameCount() - 12), SpriteRegistry.shadowSprite == null ? 82 : 158, 120 - (animFrame - (SpriteRegistry.effectSprite.getFrameCount() - 12)), 0, fightEffectImage, g);
        }

        ++animFrame;

        if (animFrame == SpriteRegistry.effectSprite.getFrameCount() - 12) {
            activeUnit.skillAttack(targetUnit);
            if (adjacentUnits != null) {
                for (int k = 0; k < adjacentUnits.length; k++) {
                    if (adjacentUnits[k] != null && adjacentUnits[k] != targetUnit) {
                        activeUnit.skillAttack(adjacentUnits[k]);
                        // Allies reached by the skill keep their state in savedState so endFight
                        // can restore it.
                        adjacentUnits[k].savedState = adjacentUnits[k].state;
                    }
                }
            }
            activeUnit.mp -= MonsterType.types[Monster.kind].mpCost;
        }

        if (animFrame == SpriteRegistry.lastX) {
            SpriteRegistry.cursorSprite.setAnimation(4 + 2 * menuSelection);
        }
        if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY) {
            SpriteRegistry.cursorSprite.setAnimation(2);
        }
        if (animFrame == SpriteRegistry.lastX + SpriteRegistry.lastY + 10) {
            if (MonsterType.types[Monster.kind].areaShape != 0 && MonsterType.types[Monster.kind].areaShape != 6) {
                setMode((byte) 41);
            } else {
                // For shapes 0 and 6 the target sits in adjacentUnits[0], but the loop above skips
                // it. Saving its state here lets endFight restore it like the other allies.
                targetUnit.savedState = targetUnit.state;
                endFight();
            }
        }
    }

    /**
     * Mode 41. On its first frame it frees the fight assets and sets the reached units: opponents
     * go to state 6, allies save their state and go to 8. It then waits GameConstants.hitFrame +
     * GameConstants.effectFrames frames before endFight.
     */
    private void fightCleanup() {
        if (cleanupTimer == 0) {
            SpriteRegistry.cursorSprite = null;
            SpriteRegistry.shadowSprite = null;
            SpriteRegistry.effectSprite = null;
            fightEffectImage = null;
            fightBackground = null;
            fightSurface = null;
            System.gc();
            for (int i = 0; i < adjacentUnits.length; i++) {
                if (adjacentUnits[i] != null) {
                    if (activeUnit.team != adjacentUnits[i].team) {
                        adjacentUnits[i].state = 6;
                    } else {
                        adjacentUnits[i].savedState = adjacentUnits[i].state;
                        adjacentUnits[i].state = 8;
                    }
                    adjacentUnits[i].frameTick = 0;
                }
            }
        } else if (cleanupTimer >= GameConstants.hitFrame + GameConstants.effectFrames) {
            cleanupTimer = 0;
            endFight();
            return;
        }
        cleanupTimer++;
    }

    /**
     * Frees the fight assets and resets states: the attacker and an opposing target to 5, reached
     * opponents to 5, reached allies to their saved savedState. Any unit at exactly 0 hp enters
     * state 7 and the death wait (mode 13). Otherwise the experience screen (mode 14) follows only
     * when the player side dealt damage; if it dealt none, the action ends at once.
     */
    private void endFight() {
        SpriteRegistry.cursorSprite = null;
        SpriteRegistry.shadowSprite = null;
        SpriteRegistry.effectSprite = null;
        fightEffectImage = null;
        fightBackground = null;
        fightSurface = null;
        System.gc();

        animFrame = 0;
        menuSelection = 0;
        activeUnit.state = 5;
        if (activeUnit.team != targetUnit.team) {
            targetUnit.state = 5;
        }

        for (int i = 0; i < adjacentUnits.length; i++) {
            if (adjacentUnits[i] != null) {
                if (activeUnit.team != adjacentUnits[i].team) {
                    adjacentUnits[i].state = 5;
                } else {
                    adjacentUnits[i].state = adjacentUnits[i].savedState;
                }
            }
        }

        boolean anyDied = false;
        // Only hp of exactly 0 counts as a death here.
        if (activeUnit.hp == 0) {
            activeUnit.state = 7;
            activeUnit.frameTick = -1;
            anyDied = true;
        }
        if (targetUnit.hp == 0) {
            targetUnit.state = 7;
            targetUnit.frameTick = -1;
            anyDied = true;
        }

        for (int i = 0; i < adjacentUnits.length; i++) {
            if (adjacentUnits[i] != null && adjacentUnits[i].hp == 0) {
                adjacentUnits[i].state = 7;
                adjacentUnits[i].frameTick = -1;
                anyDied = true;
            }
        }

        if (anyDied) {
            setMode((byte) 13);
        } else {
            showCursor = true;
            animFrame = 0;
            if (isPlayerTurn && targetUnit.pendingDamage == 0 || !isPlayerTurn && activeUnit.pendingDamage == 0) {
                activeUnit.state = 3;
                setMode((byte) 0);

                Monster next = findNextUnit(true);
                if (next != null) {
                    cursorX = next.gridX;
                    cursorY = next.gridY;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    hoverUnit = unitAt(cursorX, cursorY);
                    showCursor = true;
                } else {
                    timer = 30;
                    startTurn(false);
                }

                activeUnit = null;
                targetUnit = null;
                adjacentUnits = new Monster[8];
            } else {
                setMode((byte) 14);
            }
        }
    }

    /**
     * Death wait (mode 13), 17 frames. drawMap removes dying units at frame 16 and queues their
     * drops. At frame 17 any queued drops are shown first (mode 36). That screen returns here with
     * deathWaitTick still at 17 or more, so the rest runs on the next frame.
     */
    private void waitDeaths() {
        deathWaitTick++;

        if (deathWaitTick >= 17) {
            if (!rewardList.isEmpty()) {
                timer = 40;
                setMode((byte) 36);
                return;
            }
            deathWaitTick = 0;
            showCursor = true;
            animFrame = 0;
            // Player turn with the attacker dead: the action is over, and the cursor moves on as
            // after a wait. Enemy turn with the player target dead: the enemy is done and stepAi
            // resumes. Any other death leads to the experience screen.
            if (isPlayerTurn && activeUnit.state == 7) {
                if (checkDefeat()) {
                    return;
                }
                setMode((byte) 0);
                Monster next = findNextUnit(true);
                if (next != null) {
                    cursorX = next.gridX;
                    cursorY = next.gridY;
                    cameraY = Math.max(cursorY * 24 - 160, 0);
                    cameraY = Math.min(cursorY * 24 - 160, mapHeight * 24 - 320);
                    cameraX = Math.max(cursorX * 24 - 120, 0);
                    cameraX = Math.min(cursorX * 24 - 120, mapWidth * 24 - 240);
                    hoverUnit = unitAt(cursorX, cursorY);
                    showCursor = true;
                } else {
                    timer = 30;
                    startTurn(false);
                }

                activeUnit = null;
                targetUnit = null;
                adjacentUnits = new Monster[8];
            } else if (!isPlayerTurn && targetUnit.state == 7) {
                if (checkDefeat()) {
                    return;
                }
                activeUnit.state = 3;
                activeUnit = null;
                targetUnit = null;
                adjacentUnits = new Monster[8];
                setMode((byte) 0);
            } else {
                setMode((byte) 14);
                // The hint prompt (page 6) appears once; onTutorialKey leads from it back to mode 14.
                if (hintPending) {
                    menuPage = 6;
                    setMode((byte) 43);
                    hintPending = false;
                }
            }
        }
    }

    /**
     * Draws value centred on x from a strip of 10 digit columns and 3 rows: column d − 1 for
     * digits 1 to 9 and column 9 for 0. frame picks row 0 for frames 0 to 5, row 1 for 6 and 7,
     * and row 2 for 8 and 9, and from frame 10 on nothing is drawn. Negative values draw nothing.
     */
    private void drawDamageNumber(int value, int frame, int x, int y, int gap, Image image, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int rowHeight = image.getHeight() / 3;
        int digits = countDigits(value);
        if (value == 0) {
            graphics.setClip(x - digitWidth / 2, y, digitWidth, rowHeight);
            if (frame < 6) {
                graphics.drawImage(image, x - digitWidth / 2 - 9 * digitWidth, y, 0);
            } else if (frame < 8) {
                graphics.drawImage(image, x - digitWidth / 2 - 9 * digitWidth, y - rowHeight, 0);
            } else if (frame < 10) {
                graphics.drawImage(image, x - digitWidth / 2 - 9 * digitWidth, y - rowHeight * 2, 0);
            }
        } else {
            // Digits are placed right to left from x + digits × width / 2. With width 10 and
            // countDigits giving 3, the value 305 puts 5 at x + 5, 0 at x − 5 and 3 at x − 15.
            int drawX = x + digits * digitWidth / 2;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                drawX -= digitWidth + gap;
                graphics.setClip(drawX, y, digitWidth, rowHeight);
                if (digit != 0) {
                    if (frame < 6) {
                        graphics.drawImage(image, drawX - (digit - 1) * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 8) {
                        graphics.drawImage(image, drawX - (digit - 1) * digitWidth, y - rowHeight, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 10) {
                        graphics.drawImage(image, drawX - (digit - 1) * digitWidth, y - rowHeight * 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (frame < 6) {
                        graphics.drawImage(image, drawX - 9 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 8) {
                        graphics.drawImage(image, drawX - 9 * digitWidth, y - rowHeight, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 10) {
                        graphics.drawImage(image, drawX - 9 * digitWidth, y - rowHeight * 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Builds the label from uiImages[32]: a 40 px piece from the start of the strip at x − 36,
     * then twice the 18 px piece that starts 45 px into the strip, at x + 4 and x + 22.
     */
    private void drawMiss(int x, int y, Graphics graphics) {
        graphics.setClip(x - 36, y, 40, 22);
        graphics.drawImage(uiImages[32], x - 36, y, 0);
        graphics.setClip(x + 4, y, 18, 22);
        graphics.drawImage(uiImages[32], x - 41, y, 0);
        graphics.setClip(x + 22, y, 18, 22);
        graphics.drawImage(uiImages[32], x - 23, y, 0);
    }

    /**
     * Notice for modes 34 and 35. When timer runs out, 34 returns to the skill list (mode 2) and
     * 35 to heal targeting (mode 5).
     */
    private void drawSkillRefused() {
        if (--timer <= 0) {
            if (sceneState == 34) {
                setMode((byte) 2);
            } else {
                setMode((byte) 5);
            }
        }
        drawPanel(0, 0, 145, 240, 30);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(GameData.font);
        if (sceneState == 34) {
            g.drawString("\u6cd5\u529b\u4e0d\u8db3", 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (sceneState == 35) {
            g.drawString("\u76ee\u6807\u7cbe\u529b\u5145\u6c9b", 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Notice after a refused item; it returns to item targeting (mode 18) when timer runs out.
     */
    private void drawItemRefused() {
        if (--timer <= 0) {
            setMode((byte) 18);
        }
        drawPanel(0, 0, 145, 240, 30);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(GameData.font);
        g.drawString("\u76ee\u6807\u7cbe\u529b\u5145\u6c9b", 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Notice for an empty item list; it returns to the action menu (mode 1) when timer runs out.
     */
    private void drawNoItems() {
        if (--timer <= 0) {
            setMode((byte) 1);
        }
        drawPanel(0, 0, 145, 240, 30);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(GameData.font);
        g.drawString("\u6ca1\u6709\u6d88\u8017\u54c1\u4e86", 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The save runs on the frame that the notice's timer reaches 0, so the notice is drawn for 20
     * frames before the work starts. The confirmation (mode 40) then shows for 20 frames and
     * returns to the slot list.
     */
    private void drawSaving() {
        if (--timer <= 0) {
            timer = 20;
            saveGame(menuSelection);
            setMode((byte) 40);
        }
        drawPanel(0, 0, 145, 240, 30);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(GameData.font);
        g.drawString("\u4fdd\u5b58\u4e2d", 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawSaved() {
        if (--timer <= 0) {
            setMode((byte) 26);
        }
        drawPanel(0, 0, 145, 240, 30);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(GameData.font);
        g.drawString("\u4fdd\u5b58\u6210\u529f", 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows each drop in rewardList for 40 frames, with herbNames giving the name for the item id.
     * After the last one it clears the list and returns to the death wait (mode 13), whose tick is
     * still 17 or more.
     */
    private void drawItemGain() {
        if (--timer <= 0) {
            rewardIndex++;
            if (rewardIndex == rewardList.size()) {
                rewardIndex = 0;
                rewardList.removeAllElements();
                setMode((byte) 13);
                return;
            }
            timer = 40;
        }
        drawPanel(0, 0, 145, 240, 30);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.setFont(GameData.font);
        g.drawString("\u83b7\u5f97" + GameData.herbNames[((Integer) rewardList.elementAt(rewardIndex)).intValue()], 120, 160 - GameData.hanCharWidth / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Turn banner (mode 16): the top half of uiImages[30] on the player turn, the bottom half on
     * the enemy turn. When timer runs out it calls startTurn again for the same side and then sets
     * mode 0, replacing the mode that startTurn set; on the enemy side this also resets aiStep.
     * While bonusPending is set, prompt page 0 opens once.
     */
    public void drawTurnBanner() {
        if (isPlayerTurn) {
            if (--timer <= 0) {
                startTurn(true);
                showCursor = true;
                setMode((byte) 0);
                if (bonusPending) {
                    menuPage = 0;
                    setMode((byte) 43);
                    bonusPending = false;
                }
            }
        } else if (--timer <= 0) {
            startTurn(false);
            setMode((byte) 0);
        }
        g.setClip(0, 0, 240, 320);
        drawPanel(isPlayerTurn ? 0 : 1, 0, 145, 240, 30);
        int width = uiImages[30].getWidth();
        int height = uiImages[30].getHeight() / 2;
        if (isPlayerTurn) {
            g.setClip((240 - width) / 2, (320 - height) / 2, width, height);
            g.drawImage(uiImages[30], (240 - width) / 2, (320 - height) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip((240 - width) / 2, (320 - height) / 2, width, height);
            g.drawImage(uiImages[30], (240 - width) / 2, (320 - height) / 2 - height, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Skill list above the bottom bar: one 16 px row per skill, with a panel (skillCount + 1) × 16
     * high; with 3 skills, row 0 is at y 234. Names are 14 px rows of uiImages[12] by skill id.
     * The highlighted row sits right of the pointer and takes its name from 224 px further down
     * the strip. The bar shows the selected skill's 11 px row of uiImages[13].
     */
    public void drawSkillMenu() {
        drawPanel(0, 0, 320 - (activeUnit.skillCount + 1) * 16 - 30, 120, (activeUnit.skillCount + 1) * 16);
        for (int i = 0; i < activeUnit.skillCount; i++) {
            if (menuSelection == i) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(uiImages[9], 12, 290 - (activeUnit.skillCount - i + 1) * 16 + 5, 0);
                g.setClip(29, 290 - (activeUnit.skillCount - i) * 16 - 8, 42, 14);
                if (activeUnit.rawData[i] == 29) {
                    g.drawImage(uiImages[12], 29, 290 - (activeUnit.skillCount - i) * 16 - 8 - 462, 0);
                } else {
                    g.drawImage(uiImages[12], 29, 290 - (activeUnit.skillCount - i) * 16 - 8 - 224 - activeUnit.rawData[i] * 14, 0);
                }
                drawNumberRight(MonsterType.types[activeUnit.rawData[i]].mpCost, 79, 290 - (activeUnit.skillCount - i) * 16 - 3, 0, uiImages[11], g);
            } else {
                g.setClip(12, 290 - (activeUnit.skillCount - i) * 16 - 8, 42, 14);
                if (activeUnit.rawData[i] == 29) {
                    g.drawImage(uiImages[12], 12, 290 - (activeUnit.skillCount - i) * 16 - 8 - 448, 0);
                } else {
                    g.drawImage(uiImages[12], 12, 290 - (activeUnit.skillCount - i) * 16 - 8 - activeUnit.rawData[i] * 14, 0);
                }
                drawNumberRight(MonsterType.types[activeUnit.rawData[i]].mpCost, 62, 290 - (activeUnit.skillCount - i) * 16 - 3, 0, uiImages[6], g);
            }
        }
        drawPanel(0, 0, 290, 240, 30);
        g.setClip(60, 299, 119, 11);
        if (activeUnit.rawData[menuSelection] == 29) {
            g.drawImage(uiImages[13], 60, 123, 0);
        } else {
            g.drawImage(uiImages[13], 60, 299 - activeUnit.rawData[menuSelection] * 11, 0);
        }
    }

    /**
     * Same layout as the skill list. item.itemId picks the icon row, 84 px further for the
     * highlighted entry. Needs a non-empty list, because menuSelection is read back at the end.
     */
    private void drawItemMenu() {
        int size = StoryScene.visibleEntries.size();
        drawPanel(0, 0, 320 - (size + 1) * 16 - 30, 120, (size + 1) * 16);
        for (int i = 0; i < size; i++) {
            Header item = (Header) StoryScene.visibleEntries.elementAt(i);
            if (menuSelection == i) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(uiImages[9], 12, 290 - (size - i + 1) * 16 + 5, 0);
                g.setClip(29, 290 - (size - i) * 16 - 8, 40, 14);
                g.drawImage(uiImages[27], 29, 290 - (size - i) * 16 - 8 - 84 - item.itemId * 14, 0);
                drawNumberRight(item.quantity, 79, 290 - (size - i) * 16 - 3, 0, uiImages[11], g);
            } else {
                g.setClip(12, 290 - (size - i) * 16 - 8, 40, 14);
                g.drawImage(uiImages[27], 12, 290 - (size - i) * 16 - 8 - item.itemId * 14, 0);
                drawNumberRight(item.quantity, 62, 290 - (size - i) * 16 - 3, 0, uiImages[6], g);
            }
        }
        Header selected = (Header) StoryScene.visibleEntries.elementAt(menuSelection);
        drawPanel(0, 0, 290, 240, 30);
        g.setClip(70, 299, 119, 11);
        g.drawImage(uiImages[28], 70, 299 - selected.itemId * 11, 0);
    }

    /**
     * Rebuilds highlightCells for the skill in Monster.kind. Shape 0 gives the cursor cell, 1 the
     * cursor and its four neighbours, 2 and 3 the two or three cells from the unit toward the
     * cursor, 4 the unit's four neighbours and 5 its eight. Shapes 0 to 3 give nothing when the
     * cursor is on the unit, 2 and 3 nothing off its row and column, and other shapes nothing at
     * all.
     */
    void previewSkillArea() {
        highlightCells = null;
        switch (MonsterType.types[Monster.kind].areaShape) {
            case 0:
                if (activeUnit.gridX == cursorX && activeUnit.gridY == cursorY) {
                    break;
                }
                highlightCells = new int[1][2];
                highlightCells[0][0] = cursorX;
                highlightCells[0][1] = cursorY;
                break;
            case 1:
                if (activeUnit.gridX == cursorX && activeUnit.gridY == cursorY) {
                    break;
                }
                highlightCells = new int[5][2];
                highlightCells[0][0] = cursorX;
                highlightCells[0][1] = cursorY;
                highlightCells[1][0] = cursorX - 1;
                highlightCells[1][1] = cursorY;
                highlightCells[2][0] = cursorX + 1;
                highlightCells[2][1] = cursorY;
                highlightCells[3][0] = cursorX;
                highlightCells[3][1] = cursorY - 1;
                highlightCells[4][0] = cursorX;
                highlightCells[4][1] = cursorY + 1;
                break;
            case 2:
                if (activeUnit.gridX == cursorX && activeUnit.gridY == cursorY) {
                    break;
                }
                if (cursorX > activeUnit.gridX && cursorY == activeUnit.gridY) {
                    highlightCells = new int[2][2];
                    highlightCells[0][0] = activeUnit.gridX + 1;
                    highlightCells[0][1] = activeUnit.gridY;
                    highlightCells[1][0] = activeUnit.gridX + 2;
                    highlightCells[1][1] = activeUnit.gridY;
                    break;
                }
                if (cursorX < activeUnit.gridX && cursorY == activeUnit.gridY) {
                    highlightCells = new int[2][2];
                    highlightCells[0][0] = activeUnit.gridX - 1;
                    highlightCells[0][1] = activeUnit.gridY;
                    highlightCells[1][0] = activeUnit.gridX - 2;
                    highlightCells[1][1] = activeUnit.gridY;
                    break;
                }
                if (cursorX == activeUnit.gridX && cursorY < activeUnit.gridY) {
                    highlightCells = new int[2][2];
                    highlightCells[0][0] = activeUnit.gridX;
                    highlightCells[0][1] = activeUnit.gridY - 1;
                    highlightCells[1][0] = activeUnit.gridX;
                    highlightCells[1][1] = activeUnit.gridY - 2;
                    break;
                }
                if (cursorX == activeUnit.gridX && cursorY > activeUnit.gridY) {
                    highlightCells = new int[2][2];
                    highlightCells[0][0] = activeUnit.gridX;
                    highlightCells[0][1] = activeUnit.gridY + 1;
                    highlightCells[1][0] = activeUnit.gridX;
                    highlightCells[1][1] = activeUnit.gridY + 2;
                }
                break;
            case 3:
                if (activeUnit.gridX == cursorX && activeUnit.gridY == cursorY) {
                    break;
                }
                if (cursorX > activeUnit.gridX && cursorY == activeUnit.gridY) {
                    highlightCells = new int[3][2];
                    highlightCells[0][0] = activeUnit.gridX + 1;
                    highlightCells[0][1] = activeUnit.gridY;
                    highlightCells[1][0] = activeUnit.gridX + 2;
                    highlightCells[1][1] = activeUnit.gridY;
                    highlightCells[2][0] = activeUnit.gridX + 3;
                    highlightCells[2][1] = activeUnit.gridY;
                    break;
                }
                if (cursorX < activeUnit.gridX && cursorY == activeUnit.gridY) {
                    highlightCells = new int[3][2];
                    highlightCells[0][0] = activeUnit.gridX - 1;
                    highlightCells[0][1] = activeUnit.gridY;
                    highlightCells[1][0] = activeUnit.gridX - 2;
                    highlightCells[1][1] = activeUnit.gridY;
                    highlightCells[2][0] = activeUnit.gridX - 3;
                    highlightCells[2][1] = activeUnit.gridY;
                    break;
                }
                if (cursorX == activeUnit.gridX && cursorY < activeUnit.gridY) {
                    highlightCells = new int[3][2];
                    highlightCells[0][0] = activeUnit.gridX;
                    highlightCells[0][1] = activeUnit.gridY - 1;
                    highlightCells[1][0] = activeUnit.gridX;
                    highlightCells[1][1] = activeUnit.gridY - 2;
                    highlightCells[2][0] = activeUnit.gridX;
                    highlightCells[2][1] = activeUnit.gridY - 3;
                    break;
                }
                if (cursorX == activeUnit.gridX && cursorY > activeUnit.gridY) {
                    highlightCells = new int[3][2];
                    highlightCells[0][0] = activeUnit.gridX;
                    highlightCells[0][1] = activeUnit.gridY + 1;
                    highlightCells[1][0] = activeUnit.gridX;
                    highlightCells[1][1] = activeUnit.gridY + 2;
                    highlightCells[2][0] = activeUnit.gridX;
                    highlightCells[2][1] = activeUnit.gridY + 3;
                }
                break;
            case 4:
                highlightCells = new int[4][2];
                highlightCells[0][0] = activeUnit.gridX;
                highlightCells[0][1] = activeUnit.gridY + 1;
                highlightCells[1][0] = activeUnit.gridX;
                highlightCells[1][1] = activeUnit.gridY - 1;
                highlightCells[2][0] = activeUnit.gridX + 1;
                highlightCells[2][1] = activeUnit.gridY;
                highlightCells[3][0] = activeUnit.gridX - 1;
                highlightCells[3][1] = activeUnit.gridY;
                break;
            case 5:
                highlightCells = new int[8][2];
                highlightCells[0][0] = activeUnit.gridX;
                highlightCells[0][1] = activeUnit.gridY + 1;
                highlightCells[1][0] = activeUnit.gridX;
                highlightCells[1][1] = activeUnit.gridY - 1;
                highlightCells[2][0] = activeUnit.gridX + 1;
                highlightCells[2][1] = activeUnit.gridY;
                highlightCells[3][0] = activeUnit.gridX - 1;
                highlightCells[3][1] = activeUnit.gridY;
                highlightCells[4][0] = activeUnit.gridX + 1;
                highlightCells[4][1] = activeUnit.gridY + 1;
                highlightCells[5][0] = activeUnit.gridX + 1;
                highlightCells[5][1] = activeUnit.gridY - 1;
                highlightCells[6][0] = activeUnit.gridX - 1;
                highlightCells[6][1] = activeUnit.gridY + 1;
                highlightCells[7][0] = activeUnit.gridX - 1;
                highlightCells[7][1] = activeUnit.gridY - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Collects the units the skill reaches into adjacentUnits, using the same shapes as
     * previewSkillArea. Mobility 1 takes the cells around the target. 2 and 3 follow the line from
     * the attacker toward the target, so they need both in one row or column. 4 and 5 take the
     * cells around the attacker. 0 and 6 take the target only.
     */
    public void collectSkillTargets(Monster attacker, Monster target) {
        // All eight slots are cleared first, since each shape fills only some of them.
        for (int i = 0; i < adjacentUnits.length; i++) {
            adjacentUnits[i] = null;
        }
        System.gc();
        if (target != null && attacker != null) {
            switch (MonsterType.types[Monster.kind].areaShape) {
                case 0:
                    adjacentUnits[0] = target;
                    break;
                case 1:
                    adjacentUnits[0] = target;
                    adjacentUnits[1] = unitAt(target.gridX + 1, target.gridY);
                    adjacentUnits[2] = unitAt(target.gridX - 1, target.gridY);
                    adjacentUnits[3] = unitAt(target.gridX, target.gridY + 1);
                    adjacentUnits[4] = unitAt(target.gridX, target.gridY - 1);
                    break;
                case 2:
                    // Shapes 2 and 3 take the units on the line out from the attacker, not the
                    // target as such. A target off the attacker's row and column leaves the list
                    // empty.
                    if (attacker.gridX == target.gridX) {
                        if (attacker.gridY < target.gridY) {
                            adjacentUnits[0] = unitAt(attacker.gridX, attacker.gridY + 1);
                            adjacentUnits[1] = unitAt(attacker.gridX, attacker.gridY + 2);
                            break;
                        }
                        if (attacker.gridY > target.gridY) {
                            adjacentUnits[0] = unitAt(attacker.gridX, attacker.gridY - 1);
                            adjacentUnits[1] = unitAt(attacker.gridX, attacker.gridY - 2);
                        }
                        break;
                    }
                    if (attacker.gridY == target.gridY) {
                        if (attacker.gridX < target.gridX) {
                            adjacentUnits[0] = unitAt(attacker.gridX + 1, attacker.gridY);
                            adjacentUnits[1] = unitAt(attacker.gridX + 2, attacker.gridY);
                            break;
                        }
                        if (attacker.gridX > target.gridX) {
                            adjacentUnits[0] = unitAt(attacker.gridX - 1, attacker.gridY);
                            adjacentUnits[1] = unitAt(attacker.gridX - 2, attacker.gridY);
                        }
                    }
                    break;
                case 3:
                    if (attacker.gridX == target.gridX) {
                        if (attacker.gridY < target.gridY) {
                            adjacentUnits[0] = unitAt(attacker.gridX, attacker.gridY + 1);
                            adjacentUnits[1] = unitAt(attacker.gridX, attacker.gridY + 2);
                            adjacentUnits[2] = unitAt(attacker.gridX, attacker.gridY + 3);
                            break;
                        }
                        if (attacker.gridY > target.gridY) {
                            adjacentUnits[0] = unitAt(attacker.gridX, attacker.gridY - 1);
                            adjacentUnits[1] = unitAt(attacker.gridX, attacker.gridY - 2);
                            adjacentUnits[2] = unitAt(attacker.gridX, attacker.gridY - 3);
                        }
                        break;
                    }
                    if (attacker.gridY == target.gridY) {
                        if (attacker.gridX < target.gridX) {
                            adjacentUnits[0] = unitAt(attacker.gridX + 1, attacker.gridY);
                            adjacentUnits[1] = unitAt(attacker.gridX + 2, attacker.gridY);
                            adjacentUnits[2] = unitAt(attacker.gridX + 3, attacker.gridY);
                            break;
                        }
                        if (attacker.gridX > target.gridX) {
                            adjacentUnits[0] = unitAt(attacker.gridX - 1, attacker.gridY);
                            adjacentUnits[1] = unitAt(attacker.gridX - 2, attacker.gridY);
                            adjacentUnits[2] = unitAt(attacker.gridX - 3, attacker.gridY);
                        }
                    }
                    break;
                case 4:
                    adjacentUnits[0] = unitAt(attacker.gridX + 1, attacker.gridY);
                    adjacentUnits[1] = unitAt(attacker.gridX - 1, attacker.gridY);
                    adjacentUnits[2] = unitAt(attacker.gridX, attacker.gridY + 1);
                    adjacentUnits[3] = unitAt(attacker.gridX, attacker.gridY - 1);
                    break;
                case 5:
                    adjacentUnits[0] = unitAt(attacker.gridX + 1, attacker.gridY);
                    adjacentUnits[1] = unitAt(attacker.gridX - 1, attacker.gridY);
                    adjacentUnits[2] = unitAt(attacker.gridX, attacker.gridY + 1);
                    adjacentUnits[3] = unitAt(attacker.gridX, attacker.gridY - 1);
                    adjacentUnits[4] = unitAt(attacker.gridX + 1, attacker.gridY + 1);
                    adjacentUnits[5] = unitAt(attacker.gridX - 1, attacker.gridY - 1);
                    adjacentUnits[6] = unitAt(attacker.gridX - 1, attacker.gridY + 1);
                    adjacentUnits[7] = unitAt(attacker.gridX + 1, attacker.gridY - 1);
                    break;
                case 6:
                    adjacentUnits[0] = target;
                    break;
                default:
                    break;
            }
            Monster.instanceCount = 0;
            // Healing skills keep only allies, attack skills only opponents.
            for (int i = 0; i < adjacentUnits.length; i++) {
                if (adjacentUnits[i] != null) {
                    if (MonsterType.types[Monster.kind].behavior == 0) {
                        if (attacker.team != adjacentUnits[i].team) {
                            adjacentUnits[i] = null;
                        }
                    } else if (MonsterType.types[Monster.kind].behavior == 1 && attacker.team == adjacentUnits[i].team) {
                        adjacentUnits[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Five rows from the ten-row strip uiImages[16], laid out like the action menu, with the
     * highlighted row taken from the strip's lower half.
     */
    private void drawSystemMenu() {
        drawPanel(0, 0, 220, 80, 100);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i++) {
            if (i == menuSelection) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(uiImages[9], 6, 230 + menuSelection * uiImages[16].getHeight() / 10, Graphics.TOP | Graphics.LEFT);
                g.setClip(6 + uiImages[9].getWidth() + 2, 230 + menuSelection * (uiImages[16].getHeight() / 10 + 2), uiImages[16].getWidth(), uiImages[16].getHeight() / 10);
                g.drawImage(uiImages[16], 6 + uiImages[9].getWidth() + 2, 230 - uiImages[16].getHeight() / 2 + menuSelection * (uiImages[16].getHeight() / 10 + 2) - menuSelection * (uiImages[16].getHeight() / 10), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(10, 230 + i * (uiImages[16].getHeight() / 10 + 2), uiImages[16].getWidth(), uiImages[16].getHeight() / 10);
                g.drawImage(uiImages[16], 10, 230 + i * (uiImages[16].getHeight() / 10 + 2) - i * uiImages[16].getHeight() / 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * System menu (mode 23): 0 save slots, 1 load slots, 2 sound on with music category 6, 3 sound
     * off, 4 quit to the menu screen. Opening the save list preselects slot 1 and the load list
     * slot 0; back returns to the turn menu.
     */
    public void onSystemMenuKey(int key) {
        switch (key) {
            case -7:
                setMode((byte) 20);
                menuSelection = 0;
                break;
            case -6:
                if (menuSelection == 0) {
                    menuSelection = 1;
                    setMode((byte) 26);
                    break;
                }
                if (menuSelection == 1) {
                    menuSelection = 0;
                    setMode((byte) 27);
                    break;
                }
                if (menuSelection == 2) {
                    soundEnabled = true;
                    soundCategory = 6;
                    playSound(soundCategory, -1);
                    break;
                }
                if (menuSelection == 3) {
                    soundEnabled = false;
                    stopAllSounds();
                    break;
                }
                if (menuSelection == 4) {
                    activeUnit = null;
                    targetUnit = null;
                    setActiveUnit(null);
                    turnsCompleted = 0;
                    units.removeAllElements();
                    canvas.storyScene.resetStageData();
                    canvas.storyScene.resetAll();
                    menuSelection = 0;
                    canvas.menuScreen.cursor = 0;
                    canvas.transition.enterWithMode(this, canvas.menuScreen, (byte) 3);
                }
                break;
            case -2:
                menuSelection = (byte) ((menuSelection + 1) % 5);
                break;
            case -1:
                menuSelection = (byte) ((menuSelection + 4) % 5);
                break;
            default:
                break;
        }
    }

    // Rolls the item drops of a defeated enemy.
    void rollDrops(Monster unit) {
        // The first roll is against dropChance1, and only when it fails is there a second roll
        // against dropChance2, so an enemy drops at most one item. The drop is added to the story
        // scene's items and queued for drawItemGain.
        if (unit.team == Monster.ENEMY) {
            if (GameCanvas.randomRange(0, 100) < unit.dropChance1) {
                canvas.storyScene.addItem(unit.dropItem1);
                rewardList.addElement(new Integer(unit.dropItem1));
            } else if (GameCanvas.randomRange(0, 100) < unit.dropChance2) {
                canvas.storyScene.addItem(unit.dropItem2);
                rewardList.addElement(new Integer(unit.dropItem2));
            }
        }
    }
}
