import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 15 in the shop: the purchase prompt, answered unpaid by the billing stand-in, or paid here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends GameHarness {
    static Object map;

    @BeforeClass
    public static void toBattle() throws Exception {
        startWithBillingTwin();
        map = toMapMode();
    }

    /** Starts the game with the tests' twin of the billing stand-in ahead on its class path. */
    static void startWithBillingTwin() throws Exception {
        startToTitle("--appclasspath", "target/test-classes" + java.io.File.pathSeparator + "target/classes");
    }

    /** A new game played into its battle, with the turn banner and first tutorial page closed. */
    static Object toMapMode() {
        newGame();
        storyToBattle();
        Object battle = current();
        press(OK); // the turn banner, then the first tutorial page, which the 0 key closes
        waitUntil(() -> num(battle, "sceneState") == 43, 5000);
        press('0');
        waitUntil(() -> num(battle, "sceneState") == 0, 5000);
        return battle;
    }

    @Before
    public void unpaid() {
        paid(false);
    }

    /** Sets the answer of the tests' twin of the billing stand-in. */
    static void paid(boolean paid) {
        System.getProperties().put("billing.paid", paid);
    }

    static int sent() {
        Integer sent = (Integer) System.getProperties().get("billing.sent");
        return sent == null ? 0 : sent;
    }

    /** Opens the shop (back key on the map) if needed, picks a line and confirms; the prompt asks. */
    static void ask(int line, int row) {
        if (num(map, "sceneState") != 42) {
            press(BACK);
        }
        assertEquals(42, num(map, "sceneState"));
        for (int i = 0; i < 3 && num(map, "menuSelection") != line; i++) {
            press(DOWN);
        }
        press(OK);
        assertTrue((Boolean) field(null, "BaseScreen.pendingSound"));
        assertEquals(row, num(null, "BaseScreen.volumeLevel"));
    }

    /** Confirms the prompt and waits for its result line; returns it once the prompt closed. */
    static String buy() {
        press(OK);
        String[] seen = new String[1];
        waitUntil(() -> {
            Object text = field(game(), "promptText");
            if (text != null && !"保存中".equals(text)) {
                seen[0] = (String) text;
            }
            return !(Boolean) field(null, "BaseScreen.pendingSound");
        }, 10000);
        return seen[0];
    }

    static int level(int member) {
        return num(((Vector<?>) field(null, "StoryScene.pendingItems")).get(member), "mana");
    }

    @Test
    public void a_backClosesThePromptAndUnpaidChangesNothing() {
        ask(0, 1);
        press(BACK);
        assertFalse((Boolean) field(null, "BaseScreen.pendingSound"));
        int before = level(0);
        ask(0, 1);
        assertEquals("短信发送失败", buy());
        assertEquals(before, level(0));
        assertEquals(0, sent());
        press(BACK);
        assertEquals(0, num(map, "sceneState"));
    }

    @Test
    public void b_paidRowsRunTheirRewardOnce() {
        paid(true);
        int before = level(0);
        ask(0, 1);
        assertEquals("保存成功", buy());
        assertEquals(before + 3, level(0));

        ask(1, 3);
        assertEquals("保存成功", buy());
        assertEquals(4, num(null, "BaseScreen.phase"));
        assertTrue(((boolean[]) field(null, "GameData.stageCleared"))[3]);

        ask(2, 9);
        assertEquals("保存成功", buy());
        assertEquals(3, sent());
        assertEquals(31, num(map, "sceneState")); // the victory screen
        confirmUntil(() -> num(null, "BaseScreen.currentPage") == 1, 10000);
    }
}
