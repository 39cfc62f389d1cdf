import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 19: title row 5 ends the MIDlet. */
public class ExitTest extends GameHarness {
    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        startToTitle();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Thread loop = (Thread) field(game(), "loop");
        presses(DOWN, DOWN, DOWN, DOWN); // the sound question leaves the cursor on row 1
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(OK);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
