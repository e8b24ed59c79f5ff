package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does (MicroEmulator headless, the compiled game on its
 * class path, record stores in memory) and drives it through the canvas like a user.
 * The game's classes live in the MIDlet's class loader, so they are reached by reflection.
 */
public final class GameDriver {

    /**
     * Negative codes for the arrows, fire and soft keys. Digit keys are pressed as their character
     * codes ('8' is 56), which stay positive.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static MIDlet midlet;

    /** Starts the MIDlet once per test JVM and waits until its canvas is shown. */
    public static synchronized void start() throws Exception {
        // Only one MIDlet per JVM. Later calls return at once, so all test classes share the same
        // running game and its static state, and a game destroyed by one test stays destroyed.
        if (midlet != null) {
            return;
        }
        // The game is loaded from the compiled class folder, so the tests need the main classes
        // built first.
        String classes = new File("target/classes").getAbsoluteFile().toURI().toString();
        Headless.main(new String[] {"--classpath", classes, "--resizableDevice", "360", "640", "--rms", "memory", "main.cMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The game has started once a frame is in progress (screenGraphics set) or the state has
        // left 1.
        waitFor("the game thread", () -> get("main.GameScreen", "screenGraphics") != null || (Integer) get("main.GameScreen", "screenState") != 1, 10000);
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        // Game classes must be resolved through the MIDlet's loader. The test's own loader would
        // give other Class objects, whose statics are not the game's.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Reads a static field of a game class. */
    public static Object get(String className, String field) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    public static int getInt(String className, String field) {
        // Number covers byte, short and int fields alike.
        return ((Number) get(className, field)).intValue();
    }

    /** Writes a static field of a game class. */
    public static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of a game class. */
    public static Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** From the start through the music prompt (left soft key: music on) and loading to the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        waitForScreen(8, 8000);
        frames(3);
        press(LEFT_SOFT);
        waitForScreen(5, 15000);
        frames(3);
    }

    /** From the start through the chapter map to the first chapter's gate map, once it takes keys. */
    public static void toGateMap() throws Exception {
        toMainMenu();
        press(FIRE);
        waitForScreen(29, 2000);
        press(FIRE);
        waitForScreen(30, 2000);
        settleGateMap();
    }

    /**
     * Waits until the gate map takes keys: its opening transition, its star and unlock checks and
     * the unlocked gate's fly-apart hold them.
     */
    public static void settleGateMap() throws Exception {
        waitFor("the gate map to take keys", () -> !(Boolean) call("unnamed.Transitions", "isRunning", new Class<?>[0])
                && !(Boolean) get("main.GameMenu", "starCheckPending") && !(Boolean) get("main.GameMenu", "unlockCheckPending")
                && !(Boolean) get("main.GameMenu", "flyApartActive"), 3000);
        frames(2);
    }

    /** From the start into play on the first gate (stage 101, state 7). */
    public static void toPlay() throws Exception {
        toGateMap();
        press(FIRE);
        waitForScreen(7, 10000);
    }

    /** An int field of the player (the actor in slot 0). */
    public static int player(String field) throws Exception {
        return ((Number) actor(0, field)).intValue();
    }

    /** Reads an instance field of a game object. */
    public static Object field(Object target, String name) throws Exception {
        // Looks only in the object's own class, not its superclasses, unlike actor.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The MMAPI state of the game's music player (400 while it plays). */
    public static int music() throws Exception {
        Object player = get("main.GameMenu", "bgmPlayer");
        // Called by reflection because the player's class belongs to the MIDlet's loader. MMAPI's
        // Player.STARTED is 400.
        return (Integer) player.getClass().getMethod("getState").invoke(player);
    }

    public static int screen() {
        return getInt("main.GameScreen", "screenState");
    }

    private static Object canvas() {
        return get("main.cMIDlet", "screen");
    }

    static void invoke(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = type("main.GameCanvas").getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(canvas(), args);
    }

    /**
     * One short key press, seen by exactly one game frame. It waits until the previous key is
     * no longer seen (the same key twice in a row would be lost), and returns once the frame that
     * saw it is over, at least three frames later.
     */
    public static void press(int keyCode) throws Exception {
        waitQuietly(() -> getInt("main.GameScreen", "keyState") == 0 && getInt("main.GameScreen", "prevKeyState") == 0);
        int frame = getInt("main.GameMenu", "frame");
        hit(keyCode);
        frames(3);
        // frame grows by 10 per drawn frame, so + 20 means two more frames ran after the key. The
        // wait gives up after 2 s if the game is paused.
        waitQuietly(() -> getInt("main.GameMenu", "frame") >= frame + 20);
    }

    /** Waits up to 2 s for the game; a game that runs no frames (paused or ended) just ends the wait. */
    private static void waitQuietly(Check check) throws Exception {
        // Never fails. On timeout it just returns, unlike waitFor.
        for (long end = System.currentTimeMillis() + 2000; !check.ok() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    /**
     * The same key press, returning at once. Down and up go together on the display's event
     * thread, which also paints the frames, so both land between two frames, however late the
     * test thread runs, and the release takes effect at the end of the next frame.
     */
    public static void hit(int keyCode) throws Exception {
        onDisplay(() -> {
            invoke("keyPressed", new Class<?>[] {int.class}, keyCode);
            invoke("keyReleased", new Class<?>[] {int.class}, keyCode);
        });
    }

    /** Runs the canvas calls together on the display's event thread, between two frames. */
    public static void onDisplay(Calls calls) {
        // callSerially only queues the calls, so this returns before they run. Their exceptions
        // surface on the event thread, not in the test.
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> {
            try {
                calls.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** One tap of the touch screen at x, y. */
    public static void tap(int x, int y) throws Exception {
        // The pointer calls run on the test thread, so they first wait for a gap between frames,
        // and the press is held for one frame.
        betweenFrames();
        invoke("pointerPressed", new Class<?>[] {int.class, int.class}, x, y);
        frames(1);
        invoke("pointerReleased", new Class<?>[] {int.class, int.class}, x, y);
        frames(3);
    }

    /** Waits until the game thread is between two frames (a frame clears its Graphics at its end). */
    private static void betweenFrames() throws InterruptedException {
        // Gives up after about 200 ms and goes ahead anyway.
        for (int i = 0; i < 200 && get("main.GameScreen", "screenGraphics") != null; i++) {
            Thread.sleep(1);
        }
    }

    public static void hide() throws Exception {
        invoke("hideNotify", new Class<?>[0]);
    }

    public static void show() throws Exception {
        invoke("showNotify", new Class<?>[0]);
    }

    /** Waits about n frames of the game loop (80 ms each). */
    public static void frames(int n) throws InterruptedException {
        // 90 ms rather than 80 gives each frame some slack. It is a sleep, not a count, so a slow
        // machine may run fewer frames.
        Thread.sleep(90L * n);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public interface Calls {
        void run() throws Exception;
    }

    public static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(int state, long millis) throws Exception {
        waitFor("screen " + state, () -> screen() == state, millis);
    }

    /** Reads a field of the world's actor in slot (GameScreen.actors; slot 0 is the player). */
    public static Object actor(int slot, String field) throws Exception {
        Object a = java.lang.reflect.Array.get(get("main.GameScreen", "actors"), slot);
        // Walks up the superclasses, since the field may be declared on a base class and
        // getDeclaredField looks in one class only.
        for (Class<?> c = a.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(a);
            } catch (NoSuchFieldException e) {
                // No class up to the root declares the field, so the last NoSuchFieldException is
                // rethrown.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
