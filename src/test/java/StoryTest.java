/*
 * Plays one game from a new start through the story, its battles and the credits, back to a fresh
 * new game. All four tests share one MIDlet and run in name order, each picking up the state the
 * one before left behind. StoryScene's statics are read with field(null, "StoryScene..."). holds()
 * tells when the story waits for a key, confirm() presses FIRE and waits until state() changes,
 * and playUntil() repeats confirm() while holds() and the goal is still false. winBattle() answers
 * the map phases by sceneState. The billing class path lets t4 buy the later chapters as a paid
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 4, 5 and 21: a new game, the story's scripts, the battles it starts, the ending (after
 * the stage-2 battle, bought open as a paid player through the tests' billing twin).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        PurchaseTest.startWithBillingTwin();
    }

    @Test
    public void t1NewGameBuildsThePartyAndReachesTheFirstDialog() {
        // newGame returns once the story scene is the one the loop drives.
        newGame();
        assertEquals(4, list("pendingItems").size());
        assertEquals(2, list("eventList").size());
        assertEquals(1, list("statusEntries").size()); // three herbs of kind 2
        assertEquals(2, num(list("statusEntries").get(0), "itemId"));
        assertEquals(3, num(list("statusEntries").get(0), "quantity"));
        // The hero starts on tile 63; t2 expects tile 65 after the scripted walk.
        assertEquals(63, num(hero(), "tileIndex"));
        assertEquals(5, Array.getLength(field(null, "StoryScene.stageMap.tileMap.npcs")));
        assertTrue(Array.getLength(field(story(), "tiles")) > 0);
        waitUntil(StoryTest::holds, 5000); // the frame-0 narration, faded in on black
        assertEquals(3, mode());
        assertEquals(2, lines().length);
        // The mask drops the alpha byte so that only the RGB value is compared.
        assertEquals(0xF0F0F0, num(story(), "fadeColor") & 0xFFFFFF);
        playUntil(() -> mode() == 4);
        assertEquals("平顶山", lines()[0][0]);
        playUntil(() -> mode() == 2);
        assertEquals("唐三藏", speaker());
    }

    @Test
    public void t2SpeakerDialogPagesWithConfirmAndReturnsToTheScript() {
        // This picks up on the first speaker page that t1 left open.
        waitUntil(StoryTest::holds, 5000);
        assertEquals(1, num(story(), "pageCount"));
        // Head image 23 is expected at x 0, the left side of the text panel.
        assertPortrait(23, 0);
        confirm();
        waitUntil(StoryTest::holds, 5000);
        int pages = num(story(), "pageCount");
        assertTrue(pages >= 3);
        // pageIndex counts lines, not pages, so with pageCount 5 the loop expects pageIndex 0, 2
        // and 4 and confirms three times.
        for (int page = 0; page < pages; page += 2) { // two lines a page
            waitUntil(StoryTest::holds, 5000);
            assertEquals("孙悟空", speaker());
            assertEquals(page, num(story(), "pageIndex"));
            confirm();
        }
        waitUntil(StoryTest::holds, 5000);
        assertEquals("猪八戒", speaker());
        confirm();
        // After the last dialog the story is back in the script, mode 1, with dialogIndex reset to
        // 0.
        assertEquals(1, mode());
        assertEquals(0, num(null, "StoryScene.dialogIndex"));
        waitUntil(() -> num(null, "MapScriptLoader.eventIndex") >= 5, 5000); // the hero walks, turns
        assertEquals(65, num(hero(), "tileIndex"));
        assertEquals(120, num(hero(), "posX"));
        assertEquals(1, num(hero(), "direction"));
    }

    @Test
    public void t3ScriptChangesSceneAndReachesTheBattle() {
        // Plays on through the script until the speaker page of that name shows.
        playUntil(() -> mode() == 2 && "金角".equals(speaker()));
        waitUntil(StoryTest::holds, 5000);
        assertEquals(101, num(npc(3), "tileIndex")); // walked three tiles left
        assertEquals(0, num(npc(3), "direction")); // and turned up
        assertEquals(90, num(npc(4), "tileIndex")); // 金角 put on tile 90
        assertPortrait(0, 200);
        playUntil(() -> mode() == 4);
        assertEquals("山下妖气冲天", lines()[0][0]);
        assertEquals(64, num(null, "PlayerCharacter.cameraY")); // scrolled to the bottom edge
        assertFalse((Boolean) field(null, "PlayerCharacter.drawEnabled"));
        assertFalse(((boolean[]) field(null, "Npc.shown"))[6]);
        playUntil(() -> mode() == 3);
        assertEquals("金角逃回洞中，", lines()[0][0]); // the later form of the narration
        assertEquals(1, num(hero(), "progress"));
        assertEquals(0, num(null, "PlayerCharacter.cameraY"));
        assertTrue((Boolean) field(null, "PlayerCharacter.drawEnabled"));
        playUntil(() -> mode() == 2);
        assertEquals("龙女小青", speaker());
        waitUntil(StoryTest::holds, 5000);
        assertEquals(4, Array.getLength(field(null, "MapScriptLoader.events"))); // scene 4
        assertEquals(0, num(npc(4), "npcId")); // figure 0 put on the hero's tile
        assertEquals(65, num(npc(4), "tileIndex"));
        assertEquals(0, num(list("statusEntries").get(1), "itemId"));
        assertEquals(2, num(list("statusEntries").get(1), "quantity"));
        assertEquals(1, num(null, "StoryScene.spare")); // scene 4's code 7 is passed over
        assertEquals(65, num(hero(), "tileIndex"));
        assertEquals(5, list("pendingItems").size());
        assertEquals(1, list("eventList").size());
        assertNull(((Object[]) field(null, "BaseScreen.headImages"))[24]); // dropped by the change
        assertPortrait(26, 0);
        Object map = field(game(), "mapScreen");
        // Confirms the last dialog until the map screen takes over; it opens in phase 30, the turn
        // banner, on stage 0.
        playUntil(() -> current() == map);
        assertEquals(30, num(map, "sceneState"));
        assertEquals(0, num(null, "BaseScreen.stageIndex"));
    }

    @Test
    public void t4EndingCreditsReturnToTheTitle() {
        // t3 left the stage-0 battle on screen; after the win the story plays on to the next
        // battle.
        winBattle();
        playUntil(() -> current() == field(game(), "mapScreen"));
        assertEquals(1, num(null, "BaseScreen.currentPage"));
        winBattle();
        Object map = field(game(), "mapScreen");
        playUntil(() -> current() == map);
        assertEquals(2, num(null, "BaseScreen.stageIndex"));
        // On stage 2 the lock prompt is answered paid, so the later chapters open and the last
        // battle can be won.
        UnlockTest.toTheLock(map);
        PurchaseTest.paid(true);
        assertEquals("保存成功", PurchaseTest.buy());
        winBattle();
        // Mode 9 is the credits.
        playUntil(() -> mode() == 9);
        assertEquals(3, num(null, "BaseScreen.currentPage"));
        int counter = num(story(), "counter");
        // The counter keeps rising across the key, which shows the credits run on rather than
        // ending early.
        press(FIRE); // keys wait for the credits
        assertEquals(9, mode());
        assertTrue(num(story(), "counter") > counter);
        Object title = field(game(), "menuScreen");
        // The story hands over to another scene first, and then the title has to become current.
        playUntil(() -> current() != story());
        waitUntil(() -> current() == title, 5000);
        assertEquals(3, num(title, "sceneState"));
        // After the credits the SNS center is shown over the canvas, so BACK has to go through the
        // display.
        assertEquals("calvatec.SNS.calvatecSNSCenter", display().getClass().getName());
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(BACK);
        waitUntil(() -> display() == game(), 5000);
        // currentPage back at 0 shows that the finished run was reset.
        assertEquals(0, num(null, "BaseScreen.currentPage"));
        newGame(); // a fresh party and fresh figures, nothing left from the last one
        assertEquals(4, list("pendingItems").size());
        assertEquals(26, num(list("eventList").get(0), "luck"));
        assertEquals(104, num(npc(3), "tileIndex"));
    }

    static Object story() {
        return field(game(), "storyScene");
    }

    static int mode() {
        return num(story(), "sceneState");
    }

    static Object hero() {
        return field(null, "StoryScene.hero");
    }

    static Object npc(int i) {
        return Array.get(field(null, "StoryScene.stageMap.tileMap.npcs"), i);
    }

    static Vector<?> list(String name) {
        return (Vector<?>) field(null, "StoryScene." + name);
    }

    static String[][] lines() {
        return (String[][]) field(null, "StoryScene.dialogLines");
    }

    static String speaker() {
        return lines()[num(null, "StoryScene.dialogIndex")][0];
    }

    static Object display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The story waits for a key: a drawn speaker page or caption, a faded-in narration, the credits' end. */
    static boolean holds() {
        // Returns false whenever another scene is in front, so playUntil never presses keys meant
        // for the story on other screens.
        if (current() != story()) {
            return false;
        }
        // This is StoryScene's own counter, not GameCanvas.frameCounter.
        int fc = num(null, "StoryScene.frameCounter");
        switch (mode()) {
        case 2: return (Boolean) field(null, "StoryScene.pageDrawn");
        // A narration waits once at least 14 frames have passed and it is not fading out.
        case 3: return fc >= 14 && !(Boolean) field(story(), "fadeOut");
        case 4: return fc >= 0;
        case 9: return (Boolean) field(story(), "scrollDone");
        default: return false;
        }
    }

    /** Confirms each thing the story waits on until done holds; done is read while it waits. */
    static void playUntil(BooleanSupplier done) {
        waitUntil(() -> {
            // holds is read before done, and a key is pressed only if done was still false, so no
            // confirm is sent past the goal.
            boolean waiting = holds();
            if (done.getAsBoolean()) {
                return true;
            }
            if (waiting) {
                confirm();
            }
            return false;
        }, 60000);
    }

    /** Presses confirm and waits until the story has taken the key. */
    static void confirm() {
        // Any change in scene, mode, dialog, page, line group or fade shows the key was taken; a
        // FIRE that changes none of them makes confirm time out after 5 seconds.
        String before = state();
        press(FIRE);
        waitUntil(() -> !state().equals(before), 5000);
    }

    static String state() {
        return current() + " " + mode() + " " + field(null, "StoryScene.dialogIndex") + " "
                + field(story(), "pageIndex") + " " + field(story(), "lineGroup") + " " + field(story(), "fadeOut");
    }

    /** Wins the battle on screen with the cheat 3 9 3 9 3 9 and leaves its victory banner. */
    static void winBattle() {
        Object map = field(game(), "mapScreen");
        waitUntil(() -> current() == map, 10000);
        // Each poll handles one phase: OK for the banners 30 and 31, '0' for the tutorial page 43,
        // and the key sequence in phase 0. Other phases only poll again, and the wait ends once
        // the map stops being the current scene.
        waitUntil(() -> {
            int f = num(map, "sceneState");
            if (current() != map) {
                return true;
            } else if (f == 30 || f == 31) {
                press(OK);
            } else if (f == 43) {
                press('0');
            } else if (f == 0) {
                presses('3', '9', '3', '9', '3', '9');
            } else {
                return false;
            }
            waitUntil(() -> current() != map || num(map, "sceneState") != f, 10000); // the key is taken
            return false;
        }, 30000);
    }

    /** The frame shows head image k at x, above the text panel. */
    static void assertPortrait(int k, int x) {
        javax.microedition.lcdui.Image head = (javax.microedition.lcdui.Image) ((Object[]) field(null, "BaseScreen.headImages"))[k];
        // The panel takes two character widths plus 22 from the bottom and the head sits 40 above
        // it; if hanCharWidth were 16, y would be 320 - 54 - 40 = 226.
        int y = 320 - (num(null, "GameData.hanCharWidth") * 2 + 22) - 40;
        int[] px = new int[1];
        // One pixel at (3, 36) of the head image is compared with the frame's pixel at the same
        // offset from (x, y), alpha masked off.
        head.getRGB(px, 0, 1, 3, 36, 1, 1);
        assertEquals(px[0] & 0xFFFFFF, frame().getRGB(x + 3, y + 36) & 0xFFFFFF);
    }
}
