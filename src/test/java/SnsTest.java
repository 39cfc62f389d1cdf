/*
 * Starts a local HTTP server and hands its address to the MIDlet through a JAD properties file,
 * then checks the SNS center opened from title row 6. The server and the game are shared by both
 * tests, which run in name order. That order matters: the first test needs the server answering,
 * and the second stops it so that the same center must show a failure. Each test opens the center
 * from the title and leaves it with the back key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Job 20: title row 6 opens the SNS center, which asks the stand-in SNS server on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnsTest extends GameHarness {
    /**
     * Shared by both tests; b_ stops it, so it has to run after a_.
     */
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() to build the URL.
        server = sns.SnsServer.start(0);
        File jad = new File("target/sns-test.jad");
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(("SNS-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/sns\n").getBytes("UTF-8"));
        }
        startToTitle("--propertiesjad", jad.getPath());
    }

    static Object openCenter() {
        Object title = field(game(), "menuScreen");
        // Moving up from row 0 wraps to row 6, so from the top row one press is enough.
        while (num(title, "cursor") != 6) {
            press(UP);
        }
        press(OK);
        // The center replaces the game canvas as the current displayable, so the canvas stops
        // being current once it opens.
        waitUntil(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != game(), 5000);
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    @Test
    public void a_centerShowsTheAnswerForTheFieldsSentAndBackReturns() {
        Object center = openCenter();
        waitUntil(() -> num(center, "state") == 2, 10000);
        assertEquals("西游伏魔录: request 1 for app YOUR_APP_ID; 0 players finished.", field(center, "message"));
        press(BACK);
        // The center is current here, so press delivers BACK through the display rather than the
        // canvas.
        assertSame(game(), MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(3, num(field(game(), "menuScreen"), "sceneState"));
    }

    @Test
    public void b_withTheServerDownTheFailureShowsAndTheModeFlips() {
        // stop(0) closes the server at once, so the center's next request to that port finds
        // nothing listening.
        server.stop(0);
        Object center = openCenter();
        // The wait is longer than for the answer, leaving time for the failed connection to be
        // reported.
        waitUntil(() -> num(center, "state") == 3, 20000);
        assertEquals(1, num(center, "mode"));
        assertTrue(((String) field(center, "message")).contains("failed"));
        press(BACK);
    }
}
