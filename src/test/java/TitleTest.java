/*
 * Starts the MIDlet once and keeps its title screen, then checks the start phases, the menu's
 * wrap, help, about, sound and pausing. The tests have no fixed order, so each one begins on row 0
 * and checks the cursor and sceneState that its keys should leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2, 17, 18 and 22: the start, the title menu, sound, help, about, pause and resume. */
public class TitleTest extends GameHarness {
    static Object title;

    @BeforeClass
    public static void start() throws Exception {
        startToTitle();
        title = field(game(), "menuScreen");
    }

    @Before
    public void backToTopRow() {
        // Pressing UP wraps from the top row to row 6, so the loop always ends on row 0.
        while (num(title, "cursor") != 0) {
            press(UP);
        }
    }

    @Test
    public void startShowsSplashLogoAndSoundQuestionBeforeTheTitle() {
        // startPhases can hold earlier phases, so only the part from the first phase 1 onwards
        // must be exactly 1, 0, 9.
        assertEquals(Arrays.asList(1, 0, 9), startPhases.subList(startPhases.indexOf(1), startPhases.size()));
        assertEquals(3, num(title, "sceneState"));
        // Sound is on because startToTitle answered the sound question with row 0.
        assertTrue((Boolean) field(null, "BaseScreen.soundEnabled"));
        assertTrue(field(title, "background") != null);
    }

    @Test
    public void titleMenuWrapsBothWays() {
        press(UP);
        assertEquals(6, num(title, "cursor"));
        press(DOWN);
        assertEquals(0, num(title, "cursor"));
        press('8'); // 8 moves down as the help text says
        assertEquals(1, num(title, "cursor"));
    }

    @Test
    public void helpAndAboutOpenAndReturnToTheirRows() {
        // Row 3 opens the help page, phase 4; closing it keeps the cursor on row 3.
        presses(DOWN, DOWN, DOWN, OK);
        assertEquals(4, num(title, "sceneState"));
        frames(2);
        assertEquals(0, frame().getRGB(5, 5) & 0xFFFFFF); // the help page is drawn on black
        press(BACK);
        assertEquals(3, num(title, "sceneState"));
        assertEquals(3, num(title, "cursor"));
        // Row 4 opens the about page, phase 6, and '#' closes it as BACK does for help.
        presses(DOWN, FIRE);
        assertEquals(6, num(title, "sceneState"));
        press('#');
        assertEquals(3, num(title, "sceneState"));
        assertEquals(4, num(title, "cursor"));
    }

    @Test
    public void soundTurnsOffAndOn() {
        // Row 2 opens the sound menu, phase 7; its row 1 turns sound off, and '5' confirms row 0
        // to turn it back on.
        presses(DOWN, DOWN, OK);
        assertEquals(7, num(title, "sceneState"));
        presses(DOWN, OK);
        assertFalse((Boolean) field(null, "BaseScreen.soundEnabled"));
        presses(UP, '5');
        assertTrue((Boolean) field(null, "BaseScreen.soundEnabled"));
        press(BACK);
        assertEquals(3, num(title, "sceneState"));
        assertEquals(2, num(title, "cursor"));
    }

    @Test
    public void pauseAndResumeKeepTheScreen() throws Exception {
        // The 200 ms wait lets a frame already being drawn finish; after it the counter must stay
        // put for 300 ms while paused.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        int frame = num(null, "GameCanvas.frameCounter");
        Thread.sleep(300);
        assertEquals(frame, num(null, "GameCanvas.frameCounter"));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        frames(3);
        assertEquals(3, num(title, "sceneState"));
        assertTrue(field(game(), "currentScene") == title);
    }
}
