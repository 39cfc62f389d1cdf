/*
 * Plays battle 0 of a new game through JUnit tests that run in name order and share one map, so
 * each test relies on the positions, hp and bag the earlier ones left. Tests steer the game with
 * key presses and check map fields read by reflection, together with the map modes the watcher
 * thread logs. Taking seen.size() before an action limits a check to the modes that action
 * produced. rig fixes the random rolls before attacks or the enemy turn, so hits, drops and skill
 * use are certain. The last test wins by a key cheat and carries the party into battle 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6-11, 13 (victory, drops), 14 and 23, played in order through battle 0 of a new game:
 * party 孙悟空 (3,7), 唐三藏 (4,7), 猪八戒 (5,7), 沙僧 (6,7), 龙女 (3,8); 小妖 (3,5), (7,5), 虎妖 (5,4).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends BattleHarness {
    static Object hero, monk, pig, sha, dragon, tiger;

    @BeforeClass
    public static void start() throws Exception {
        toBattle();
        hero = partyMember(0);
        monk = partyMember(1);
        pig = partyMember(2);
        sha = partyMember(3);
        dragon = partyMember(4);
        tiger = unitAt(5, 4);
    }

    @Test
    public void a_selectTraceMoveAndUndo() {
        // OK on the hero selects him and opens his reachable cells; UP then LEFT traces start,
        // (3,6), (2,6): three steps.
        cursorTo(3, 7);
        press(OK);
        tutorials();
        assertTrue(field(map, "activeUnit") == hero);
        assertTrue(((int[][]) field(map, "reachableCells")).length > 1);
        presses(UP, LEFT);
        assertEquals(3, num(map, "pathLength"));
        press(RIGHT); // back onto the path: cut to the start and (3,6)
        assertEquals(2, num(map, "pathLength"));
        assertArrayEquals(new int[] {3, 6}, Arrays.copyOf(((int[][]) field(map, "pathSteps"))[1], 2));
        press(OK);
        waitUntil(() -> mode() == 1, 5000);
        assertArrayEquals(new int[] {3, 6}, at(hero));
        tutorials();
        // BACK in the action menu undoes the move: the hero returns to (3,7) and nothing stays
        // selected.
        press(BACK);
        assertEquals(0, mode());
        assertArrayEquals(new int[] {3, 7}, at(hero));
        assertNull(field(map, "activeUnit"));
    }

    @Test
    public void b_attackKillsDropsAndLevelsUp() {
        Object imp = unitAt(3, 5);
        walk(hero, 3, 6);
        row(0);
        press(OK);
        assertEquals(3, mode());
        press(UP);
        int mark = seen.size();
        // rig tries seeds from 0 upward until the first roll of randomRange(0, 100) falls in
        // 11..100 and the fourth in 0..49; the null entries accept any value.
        rig(roll(11, 100), null, null, roll(0, 49)); // a hit, then the drop roll: item 0
        press(OK);
        until(15);
        List<Integer> modes = seenSince(mark);
        assertTrue(modes.toString(), modes.containsAll(Arrays.asList(6, 9, 13, 36, 14)));
        assertTrue(!units().contains(imp));
        assertTrue(num(hero, "nextLevelExp") >= 180);
        // Closing the level-up panel (mode 15) applies the new level, and the attack leaves the
        // hero in the acted state 3.
        press(OK);
        assertEquals(2, num(hero, "level"));
        assertEquals(94, num(hero, "maxHp"));
        assertEquals(3, num(hero, "state"));
        assertEquals(3, herbs(0)); // two from the story and the drop
    }

    @Test
    public void c_counterAttackAndExperienceBar() {
        walk(sha, 6, 4);
        row(0);
        press(OK);
        // Sha stands at (6,4), right of the tiger at (5,4), so LEFT picks the tiger; the rigged
        // rolls make both his blow and the counter-attack land.
        press(LEFT);
        int mark = seen.size();
        rig(roll(11, 100), null, null, roll(11, 100)); // both blows land
        press(OK);
        playerTurn();
        assertTrue(seenSince(mark).containsAll(Arrays.asList(6, 9, 14)));
        assertTrue(num(tiger, "hp") < 70);
        assertTrue(num(sha, "hp") < num(sha, "maxHp"));
        assertTrue(num(sha, "nextLevelExp") > 0);
        assertEquals(3, num(sha, "state"));
    }

    @Test
    public void d_skillCostsSpAndRefusesAFullTarget() {
        walk(monk, 5, 6);
        row(1);
        press(OK);
        assertEquals(2, mode());
        set(monk, "mp", (short) 5);
        int mark = seen.size();
        press(OK);
        waitUntil(() -> mode() == 2, 5000);
        assertTrue(seenSince(mark).contains(34)); // 法力不足
        set(monk, "mp", (short) 80);
        press(OK);
        assertEquals(5, mode());
        press(OK); // the monk himself, at full hp
        waitUntil(() -> mode() == 5, 5000);
        assertTrue(seenSince(mark).contains(35));
        set(sha, "hp", (short) 10);
        cursorTo(6, 4);
        press(OK);
        playerTurn();
        // The heal costs 15 mp: 80 - 65 = 65 left.
        assertEquals(65, num(monk, "mp"));
        assertTrue(num(sha, "hp") > 10);
        assertTrue(seenSince(mark).containsAll(Arrays.asList(8, 11)));
    }

    @Test
    public void e_herbFromTheBag() {
        set(monk, "hp", (short) 5);
        walk(pig, 5, 7);
        row(2);
        press(OK);
        assertEquals(28, mode());
        Vector<?> list = (Vector<?>) field(null, "StoryScene.visibleEntries");
        while (num(list.get(menuRow()), "itemId") != 0) {
            press(DOWN);
        }
        press(OK);
        assertEquals(18, mode());
        int mark = seen.size();
        cursorTo(5, 7); // himself, at full hp
        press(OK);
        waitUntil(() -> mode() == 18, 5000);
        assertTrue(seenSince(mark).contains(38));
        cursorTo(5, 6);
        press(OK);
        playerTurn();
        // A herb heals up to 100: 5 + 100 = 105, capped at the monk's maxHp; one herb leaves the
        // bag.
        assertEquals(Math.min(105, num(monk, "maxHp")), num(monk, "hp"));
        assertEquals(2, herbs(0));
        assertEquals(3, num(pig, "state"));
        // An empty bag says so and stays in the menu.
        Vector<?> bag = (Vector<?>) field(null, "StoryScene.statusEntries");
        Vector<?> kept = new Vector<>(bag);
        bag.clear();
        walk(dragon, 3, 8);
        row(2);
        press(OK);
        waitUntil(() -> mode() == 1, 5000);
        assertTrue(seen.contains(37));
        ((Vector<Object>) bag).addAll(kept);
        press(BACK);
    }

    @Test
    public void f_endTurnAndTheEnemyTurn() {
        Object imp = unitAt(7, 5);
        int mark = seen.size();
        rig(roll(0, 99)); // the tiger uses its skill
        turnMenu(0);
        press(OK);
        // Ending the turn hands control to the enemy at once; playerTurn then waits through the
        // whole enemy turn.
        assertTrue(!playerTurnFlag());
        playerTurn();
        List<Integer> modes = seenSince(mark);
        assertTrue(modes.toString(), modes.containsAll(Arrays.asList(16, 7, 10, 6, 9, 30)));
        assertTrue(!Arrays.equals(new int[] {7, 5}, at(imp)) || !units().contains(imp));
        assertEquals(40, num(tiger, "mp"));
        assertEquals(1, num(map, "turnsCompleted"));
        // A new player turn resets every unit, enemies included, to state 5.
        for (Object u : units()) {
            assertEquals(5, num(u, "state"));
        }
    }

    @Test
    public void g_unitPagesAndChapterTitle() {
        turnMenu(1);
        press(OK);
        assertEquals(21, mode());
        assertTrue(field(map, "selectedUnit") == hero);
        // RIGHT steps from the hero to the monk; LEFT twice wraps from the hero to the last
        // selectable unit.
        press(RIGHT);
        assertTrue(field(map, "selectedUnit") == monk);
        presses(LEFT, LEFT);
        assertEquals(((Vector<?>) field(map, "selectableUnits")).size() - 1, num(map, "unitIndex"));
        press(BACK);
        assertEquals(0, mode());
        turnMenu(2);
        press(OK);
        assertEquals(22, mode());
        // OK on the chapter title (mode 22) returns to the turn menu (mode 20).
        press(OK);
        assertEquals(20, mode());
        press(BACK);
        assertEquals(0, mode());
    }

    @Test
    public void h_waitEndsTheAction() {
        walk(dragon, 3, 8);
        row(3);
        press(OK);
        assertEquals(0, mode());
        assertEquals(3, num(dragon, "state"));
        assertTrue(playerTurnFlag());
    }

    @Test
    public void i_eachTutorialPageShowsOnce() {
        // The watcher logs a page only when the page number changes on the map screen, so pages 0
        // to 6 each appear once, in order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), pages);
        // introPending is page 7, stage 2's
        for (String flag : new String[] {"bonusPending", "tutorialPending", "hintPending", "clickPending"}) {
            assertTrue(!(Boolean) field(null, "BaseScreen." + flag));
        }
    }

    @Test
    public void j_cheatWinsAndTheNextChapterFollows() {
        // After this key sequence the map stays in mode 0, and 9 then opens the victory screen
        // (mode 31) directly.
        presses('3', '9', '3', '9', '3');
        assertEquals(0, mode());
        press('9');
        assertEquals(31, mode());
        press(OK);
        waitUntil(() -> current() == field(game(), "storyScene"), 5000);
        assertEquals(1, num(null, "BaseScreen.currentPage"));
        assertEquals(1, num(null, "BaseScreen.stageIndex"));
        Object heroStats = ((Vector<?>) field(null, "StoryScene.pendingItems")).get(0);
        assertEquals(2, num(heroStats, "mana")); // the level won in battle
        storyToBattle();
        playerTurn();
        assertEquals(4, count(1)); // battle 1: map 3
        assertEquals(2, num(partyMember(0), "level"));
    }

    /**
     * Quantity of the bag entry (statusEntries) with this item id, or 0 when none has it.
     */
    static int herbs(int id) {
        for (Object h : (Vector<?>) field(null, "StoryScene.statusEntries")) {
            if (num(h, "itemId") == id) {
                return num(h, "quantity");
            }
        }
        return 0;
    }
}
