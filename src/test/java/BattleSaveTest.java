/*
 * Drives one battle through the system menu. The JUnit tests run in name order on a single game,
 * which the class setup brings to the player's first turn, so each test starts from the map the
 * previous one left. Saving in b records the hero's move and the bag. c and d then move or clear
 * things and check through assertSaved that loading, in battle or from the title, brings back
 * exactly that snapshot. The last test empties the party to reach the defeat screen and then the
 * title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12, 16 and 13 (defeat): the system menu's music rows, save to a slot, load it in battle,
 * quit to the title, continue from the title (row 1), and a lost battle back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleSaveTest extends BattleHarness {
    /**
     * Found once by party type; assertSaved looks them up again after a load so later tests reach
     * the units now on the map.
     */
    static Object hero, monk;

    @BeforeClass
    public static void start() throws Exception {
        toBattle();
        hero = partyMember(0);
        monk = partyMember(1);
    }

    @Test
    public void a_musicOffAndOn() {
        turnMenu(3);
        press(OK);
        assertEquals(23, mode());
        row(3);
        press(OK);
        assertTrue(!(Boolean) field(null, "BaseScreen.soundEnabled"));
        row(2);
        press(OK);
        assertTrue((Boolean) field(null, "BaseScreen.soundEnabled"));
        presses(BACK, BACK);
        assertEquals(0, mode());
    }

    @Test
    public void b_saveToSlotOne() throws Exception {
        // The hero moves and waits (action row 3) before the save, so the save holds him at (3,6)
        // in state 3, as assertSaved expects.
        walk(hero, 3, 6);
        row(3);
        press(OK);
        turnMenu(3);
        press(OK);
        press(OK);
        assertEquals(26, mode());
        press(UP); // the list opens on the second slot
        // Marks the end of the mode log so only the modes the save itself passes through are
        // checked.
        int mark = seen.size();
        press(OK);
        waitUntil(() -> mode() == 26, 5000);
        assertTrue(seenSince(mark).containsAll(Arrays.asList(39, 40))); // 保存中, 保存成功
        assertEquals(0, ((byte[]) field(null, "GameScreen.slotStatus"))[0]);
        // Opening without creating makes this throw if the save wrote no store; record 1 must hold
        // more than 1000 bytes.
        RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
        assertTrue(store.getRecordSize(1) > 1000);
        store.closeRecordStore();
        presses(BACK, BACK, BACK);
        assertEquals(0, mode());
    }

    @Test
    public void c_loadTheSlotInBattle() {
        // This move comes after the save, so the load must undo it: assertSaved wants the monk
        // back at (4,7) and not yet acted (state 5).
        walk(monk, 4, 6);
        row(3);
        press(OK);
        turnMenu(3);
        press(OK);
        row(1);
        press(OK);
        assertEquals(27, mode());
        press(OK);
        waitUntil(() -> current() == map && mode() == 0, 10000);
        assertSaved();
    }

    @Test
    public void d_quitToTheTitleAndContinue() {
        turnMenu(3);
        press(OK);
        row(4);
        press(OK);
        Object title = field(game(), "menuScreen");
        waitUntil(() -> current() == title && num(title, "sceneState") == 3, 10000);
        assertEquals(0, units().size());
        assertEquals(0, ((Vector<?>) field(null, "StoryScene.pendingItems")).size());
        // As after a restart: no story map parsed, no sprites or heads loaded.
        set(field(null, "StoryScene.stageMap"), "tileMap", null);
        Arrays.fill((Object[]) field(null, "SpriteRegistry.sprites"), null);
        Arrays.fill((Object[]) field(null, "BaseScreen.headImages"), null);
        // One DOWN on the title reaches the continue row.
        press(DOWN);
        press(OK); // row 1: the saved slots
        assertEquals(5, num(title, "sceneState"));
        press(OK);
        waitUntil(() -> current() == map && mode() == 0, 10000);
        frames(5); // drawn
        assertSaved();
    }

    @Test
    public void e_defeatReturnsToTheTitle() {
        // Every party unit drops to 1 hp so enemy blows finish them. Each pass ends the turn and
        // waits for either defeat (mode 32) or the next player turn, closing tutorial pages and
        // level-up panels on the way.
        for (Object u : units()) {
            if (num(u, "team") == 0) {
                set(u, "hp", (short) 1);
            }
        }
        while (mode() != 32) {
            turnMenu(0);
            press(OK);
            waitUntil(() -> {
                if (mode() == 43) {
                    press('0'); // a counter-attack's first kill
                } else if (mode() == 15) {
                    press(OK);
                }
                return mode() == 32 || playerTurnFlag() && mode() == 0 && field(map, "activeUnit") == null;
            }, 60000);
        }
        assertEquals(0, count(0));
        press(OK);
        Object title = field(game(), "menuScreen");
        waitUntil(() -> current() == title && num(title, "sceneState") == 3, 10000);
        assertEquals(0, units().size());
        frames(2); // every screen draws in place after the battle map's camera moved
        // The battle map's camera translates the shared Graphics; once the title has drawn, its
        // origin must be back at zero.
        Graphics graphics = (Graphics) field(game(), "graphics");
        assertEquals(0, graphics.getTranslateX());
        assertEquals(0, graphics.getTranslateY());
    }

    /** The units, party and bag as saved in b. */
    static void assertSaved() {
        // The saved battle holds 8 units, the hero has acted (state 3) with maxHp 90, and the bag
        // has 2 entries beside 5 pending items.
        assertEquals(8, units().size());
        hero = partyMember(0);
        monk = partyMember(1);
        assertArrayEquals(new int[] {3, 6}, at(hero));
        assertEquals(3, num(hero, "state"));
        assertArrayEquals(new int[] {4, 7}, at(monk));
        assertEquals(5, num(monk, "state"));
        assertEquals(90, num(hero, "maxHp"));
        assertEquals(5, ((Vector<?>) field(null, "StoryScene.pendingItems")).size());
        assertEquals(2, ((Vector<?>) field(null, "StoryScene.statusEntries")).size());
    }
}
