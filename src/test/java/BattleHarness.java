import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/** Battle helpers: the map screen's mode, units, cursor moves, menu rows and the modes seen. */
public abstract class BattleHarness extends GameHarness {
    static Object map;
    /** Every map mode in the order it was seen, and the tutorial pages shown. */
    static final List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
    static final List<Integer> pages = Collections.synchronizedList(new ArrayList<>());

    /** Starts the game, plays the story into battle 0 and waits for the player's turn. */
    static void toBattle() throws Exception {
        startToTitle();
        newGame();
        storyToBattle();
        map = field(game(), "mapScreen");
        Thread watch = new Thread(() -> {
            int last = -1;
            while (true) {
                int m = num(map, "sceneState");
                // A page that follows a page within one frame shows only as a new menuPage.
                int m2 = m == 43 ? 430 + num(map, "menuPage") : m;
                if (m2 != last && current() == map) {
                    seen.add(m);
                    if (m == 43) {
                        pages.add(num(map, "menuPage"));
                    }
                    last = m2;
                }
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        playerTurn();
    }

    static int mode() {
        return num(map, "sceneState");
    }

    static boolean playerTurnFlag() {
        return (Boolean) field(null, "MapScreen.isPlayerTurn");
    }

    /** Waits for map mode on the player's turn, closing tutorial pages and level-up panels. */
    static void playerTurn() {
        waitUntil(() -> {
            if (current() == map && mode() == 43) {
                press('0');
            } else if (current() == map && mode() == 15) {
                press(OK);
            }
            return current() == map && mode() == 0 && playerTurnFlag() && field(map, "activeUnit") == null;
        }, 90000);
    }

    /** Waits for the mode, closing tutorial pages on the way. */
    static void until(int m) {
        waitUntil(() -> {
            if (mode() == 43 && m != 43) {
                press('0');
            }
            return mode() == m;
        }, 30000);
    }

    /** Closes the tutorial pages that are up. */
    static void tutorials() {
        frames(2);
        while (mode() == 43) {
            press('0');
            frames(2);
        }
    }

    static Vector<?> units() {
        return (Vector<?>) field(map, "units");
    }

    static Object unitAt(int x, int y) {
        for (Object u : units()) {
            if (num(u, "gridX") == x && num(u, "gridY") == y) {
                return u;
            }
        }
        return null;
    }

    static Object partyMember(int type) {
        for (Object u : units()) {
            if (num(u, "team") == 0 && num(u, "typeId") == type) {
                return u;
            }
        }
        return null;
    }

    static int count(int team) {
        int n = 0;
        for (Object u : units()) {
            n += num(u, "team") == team ? 1 : 0;
        }
        return n;
    }

    static int[] at(Object unit) {
        return new int[] {num(unit, "gridX"), num(unit, "gridY")};
    }

    static void cursorTo(int x, int y) {
        while (num(map, "cursorX") != x) {
            press(num(map, "cursorX") < x ? RIGHT : LEFT);
        }
        while (num(map, "cursorY") != y) {
            press(num(map, "cursorY") < y ? DOWN : UP);
        }
    }

    /** Selects the unit, traces a path to (x, y) and walks there; returns in the action menu. */
    static void walk(Object unit, int x, int y) {
        cursorTo(num(unit, "gridX"), num(unit, "gridY"));
        press(OK);
        tutorials();
        cursorTo(x, y);
        press(OK);
        waitUntil(() -> mode() != 0, 5000);
        tutorials();
    }

    static int menuRow() {
        return num(null, "MapScreen.menuSelection");
    }

    static void row(int r) {
        while (menuRow() != r) {
            press(DOWN);
        }
    }

    /** The turn menu (mode 20), opened from an empty tile. */
    static void turnMenu(int r) {
        int x = num(map, "cursorX");
        int y = num(map, "cursorY");
        while (unitAt(x, y) != null) { // the nearest empty tile up or to the left
            x = x > 0 && unitAt(x - 1, y) == null ? x - 1 : x;
            y = unitAt(x, y) != null ? y - 1 : y;
        }
        cursorTo(x, y);
        press(OK);
        row(r);
    }

    /** Seeds the game's dice so that roll i of randomRange(0, 100) lies in want[i] = {lo, hi}. */
    static void rig(int[]... want) {
        for (long s = 0;; s++) {
            Random r = new Random(s);
            boolean ok = true;
            for (int[] w : want) {
                int v = (r.nextInt() & 0x7FFFFFFF) % 101;
                ok &= w == null || v >= w[0] && v <= w[1];
            }
            if (ok) {
                ((Random) field(null, "GameCanvas.random")).setSeed(s);
                return;
            }
        }
    }

    static int[] roll(int lo, int hi) {
        return new int[] {lo, hi};
    }

    /** The modes seen from mark on. */
    static List<Integer> seenSince(int mark) {
        synchronized (seen) {
            return new ArrayList<>(seen.subList(mark, seen.size()));
        }
    }
}
