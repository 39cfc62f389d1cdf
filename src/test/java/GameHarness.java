import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GameAppBase in MicroEmulator's headless runner (once per test JVM: Surefire forks one
 * for each test class), presses keys as the player does and reads the game's state and frame.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    /** The title screen's phases in the order the start showed them. */
    public static final java.util.List<Integer> startPhases = new java.util.ArrayList<>();

    /** Starts the MIDlet, with extra emulator arguments first, and waits for the title menu. */
    public static void startToTitle(String... args) throws Exception {
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--device";
        all[args.length + 1] = "org/microemu/device/large/device.xml";
        all[args.length + 2] = "GameAppBase";
        System.setProperty("java.awt.headless", "true");
        Thread runner = new Thread(() -> Headless.main(all));
        runner.setDaemon(true);
        runner.start();
        waitUntil(() -> {
            if (game() == null || field(game(), "menuScreen") == null) {
                return false;
            }
            int phase = num(field(game(), "menuScreen"), "sceneState");
            if (startPhases.isEmpty() || startPhases.get(startPhases.size() - 1) != phase) {
                startPhases.add(phase);
            }
            return phase == 9 && field(game(), "currentScene") == field(game(), "menuScreen");
        }, 60000);
        // The sound question: row 0 turns the sound on, then the title.
        confirmUntil(() -> num(field(game(), "menuScreen"), "sceneState") == 3, 30000);
    }

    /** The GameCanvas, or null before the MIDlet has made it. */
    public static Object game() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GameAppBase")) {
            return null;
        }
        return field(midlet, "gameScreen");
    }

    /** The screen the game loop drives. */
    public static Object current() {
        return field(game(), "currentScene");
    }

    /** From the title, row 0: a new game; returns once the story screen runs. */
    public static void newGame() {
        Object title = field(game(), "menuScreen");
        while (num(title, "cursor") != 0) {
            press(UP);
        }
        press(OK);
        waitUntil(() -> current() == field(game(), "storyScene"), 10000);
    }

    /** Confirms whatever the screen asks (dialog pages, captions, narration) until done holds. */
    public static void confirmUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            press(FIRE);
        }
    }

    /** Plays the story on until the battle map is loading or shown. */
    public static void storyToBattle() {
        Object map = field(game(), "mapScreen");
        Object transition = field(game(), "transition");
        confirmUntil(() -> current() == map || current() == transition && field(transition, "scene") == map, 60000);
        waitUntil(() -> current() == map, 10000);
    }

    /**
     * Presses and releases a key. On the game's canvas the key goes straight to its key handlers,
     * as the display would, and the press returns once the loop has taken it and drawn a frame;
     * another screen gets it through the display.
     */
    public static void press(int key) {
        Object canvas = game();
        if (canvas != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas) {
            try {
                Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
                Method released = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
                pressed.setAccessible(true);
                released.setAccessible(true);
                pressed.invoke(canvas, key);
                released.invoke(canvas, key);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            waitUntil(() -> ((java.util.Vector<?>) field(canvas, "keys")).isEmpty(), 10000);
            frames(2);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            frames(3);
        }
    }

    public static void presses(int... keys) {
        for (int k : keys) {
            press(k);
        }
    }

    /** Waits until the game loop has drawn n more frames. */
    public static void frames(int n) {
        int start = num(null, "GameCanvas.frameCounter");
        waitUntil(() -> num(null, "GameCanvas.frameCounter") - start >= n, 10000);
    }

    public static void waitUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The frame as the phone shows it. */
    public static BufferedImage frame() {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 240, 320);
        g.dispose();
        return image;
    }

    /** A class of the game, from the MIDlet's class loader. */
    public static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A field of target, or with a null target a static field named "Class.field"; a dotted path
     * goes on through the fields.
     */
    public static Object field(Object target, String path) {
        String[] names = path.split("\\.");
        int i = 0;
        Class<?> type;
        if (target == null) {
            type = gameClass(names[0]);
            i = 1;
        } else {
            type = target.getClass();
        }
        Object value = target;
        try {
            for (; i < names.length; i++) {
                value = find(type, names[i]).get(value);
                if (value == null) {
                    return null;
                }
                type = value.getClass();
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return value;
    }

    public static int num(Object target, String path) {
        return ((Number) field(target, path)).intValue();
    }

    public static void set(Object target, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? target : field(target, path.substring(0, dot));
        Class<?> type = owner == null ? gameClass(path.substring(0, dot)) : owner.getClass();
        if (owner == null && target != null) {
            throw new AssertionError("no owner for " + path);
        }
        try {
            find(type, path.substring(dot + 1)).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }
}
