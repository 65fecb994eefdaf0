/*
 * Runs the game in MicroEmulator's headless runner and plays it from outside the game thread. The
 * game thread is found by its stack, and keys are pressed by calling the canvas's key methods
 * directly. After each press, this class waits until the thread is back in waitForInput with no
 * key pending. State is read and written by reflection on the canvas's private fields, so names
 * such as keyAction, keyWait, random and buffer must match the game's class. The current screen is
 * judged from HospitalGame method names on the thread's stack.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MainMidlet started in MicroEmulator headless, from the built
 * classes and resources, by the emulator's own MIDlet class loader; played with its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, BACK = -7;
    /**
     * The value keyAction holds while no key waits to be handled; it equals Integer.MAX_VALUE.
     */
    static final int NO_KEY = 0x7fffffff;
    /**
     * Static so that game threads from earlier tests, which may still run in this JVM, are never
     * taken again.
     */
    private static final Set<Thread> oldGames = new HashSet<Thread>();

    final MIDlet midlet;
    final Canvas game;
    final Thread thread;

    Phone() throws Exception {
        // A 128 by 128 screen, with the midlet loaded from target/classes.
        Headless.main(new String[] {"--quiet", "--resizableDevice", "128", "128", "--appclasspath", "target/classes", "MainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The midlet's private screen field holds the game canvas that every get, set and call
        // below works on.
        game = (Canvas) field(midlet.getClass(), "screen").get(midlet);
        thread = gameThread();
        waitIdle();
    }

    private static Thread gameThread() throws InterruptedException {
        // Scans all threads up to 500 times, 10 ms apart, which is about five seconds, for a new
        // one running HospitalGame.run.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!oldGames.contains(t) && stack(t).contains("HospitalGame.run")) {
                    oldGames.add(t);
                    return t;
                }
            }
        }
        throw new AssertionError("the game thread did not start");
    }

    private static String stack(Thread t) {
        // Each frame is written as class.method plus a space, top frame first, so callers can
        // match whole method names.
        StringBuilder s = new StringBuilder();
        for (StackTraceElement e : t.getStackTrace()) {
            s.append(e.getClassName()).append('.').append(e.getMethodName()).append(' ');
        }
        return s.toString();
    }

    /** Whether the game thread is inside the method now. */
    boolean at(String method) {
        // The trailing space keeps "run" from matching runMenu.
        return stack(thread).contains("HospitalGame." + method + " ");
    }

    /** Whether the game waits for a key on the screen that this method draws, with no dialog open. */
    boolean on(String method) {
        String s = stack(thread);
        int i = s.indexOf("HospitalGame." + method + " ");
        // True only when no other game method sits above the named frame, except sleep, waitFor…,
        // runMenu and showMenu, through which a screen waits. For example,
        // "HospitalGame.waitForInput HospitalGame.showMenu HospitalGame.showMainMenu" counts as on
        // showMainMenu, but with drawDialog above it, it does not.
        return i >= 0 && !s.substring(0, i).matches(".*HospitalGame\\.(?!sleep|waitFor|runMenu|showMenu)\\w+ .*");
    }

    /**
     * Presses and releases a key on the game's canvas, with the emulator's key codes, then waits
     * until the game waits again.
     */
    void key(int code) throws Exception {
        // keyPressed is found on Canvas itself; invoking it on the game dispatches to the game's
        // override.
        call(Canvas.class, "keyPressed", code);
        // A menu or dialog takes the key; a mini-game keeps it while it is held, one frame at least.
        for (int frame = 0; frame < 2; frame++) {
            set("keyWait", false);
            // keyWait is cleared before each of the two waits; a wait ends when the game takes the
            // key (keyAction back to NO_KEY), sets keyWait, or after about a second.
            for (int i = 0; i < 500 && num("keyAction") != NO_KEY && !((Boolean) get("keyWait")); i++) {
                Thread.sleep(2);
            }
        }
        // The release comes only after both waits, so a mini-game sees the key held.
        call(Canvas.class, "keyReleased", code);
        waitIdle();
    }

    void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Moves down a menu to the row and takes it. */
    void pick(int row) throws Exception {
        // Counts down from the top row, so it relies on the menu opening with the cursor there.
        keys(DOWN, row);
        key(FIRE);
    }

    /** Presses fire until the game waits on that screen. */
    void until(String method) throws Exception {
        // At most 40 presses; after that it fails and reports the thread's stack.
        for (int i = 0; i < 40 && !on(method); i++) {
            key(FIRE);
        }
        if (!on(method)) {
            throw new AssertionError("not on " + method + ": " + stack(thread));
        }
    }

    void waitIdle() throws InterruptedException {
        // Idle means three polls in a row, 2 ms apart, that find waitForInput as the third frame
        // from the top with no key pending, or a dead thread. After about five seconds it returns
        // without failing.
        for (int i = 0, still = 0; i < 2500 && still < 3; i++, Thread.sleep(2)) {
            StackTraceElement[] s = thread.getStackTrace();
            boolean waiting = s.length > 2 && s[2].getMethodName().equals("waitForInput") && num("keyAction") == NO_KEY;
            still = waiting || !thread.isAlive() ? still + 1 : 0;
        }
    }

    /** The values that the game's next random draws give, in turn, then 0. */
    void draws(final int... values) {
        set("random", new Random() {
            int i;

            // Only nextInt() is replaced; each call gives the next listed value, and once the list
            // runs out every draw is 0.
            public int nextInt() {
                return i < values.length ? values[i++] : 0;
            }
        });
    }

    /** Skips the splash and the title prompt to the title menu. */
    void titleMenu() throws Exception {
        // Up to five fires, stopping as soon as runMenu is on the stack.
        for (int i = 0; i < 5 && !at("runMenu"); i++) {
            key(FIRE);
        }
    }

    /** From the title menu, a new game, to the main menu. */
    void newGame() throws Exception {
        titleMenu();
        key(FIRE);
        until("showMainMenu");
    }

    int screenHash() {
        Image buffer = (Image) get("buffer");
        int[] rgb = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        // Hashes every pixel, so two screens compare by content alone.
        return java.util.Arrays.hashCode(rgb);
    }

    Object get(String name) {
        try {
            return field(game.getClass(), name).get(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        // Widens any numeric field, so byte fields such as rank and stage read as int.
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        try {
            field(game.getClass(), name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets money, reputation, debt, cures, failures, deaths and rank. */
    void figures(int... values) {
        String[] names = {"money", "reputation", "debt", "cures", "failures", "deaths", "rank"};
        // Fewer values set only the leading fields; the seventh, rank, is narrowed to byte.
        for (int i = 0; i < values.length; i++) {
            set(names[i], i < 6 ? (Object) values[i] : (Object) (byte) values[i]);
        }
    }

    int[] figures() {
        return new int[] {num("money"), num("reputation"), num("debt"), num("cures"), num("failures"), num("deaths"), num("rank")};
    }

    /** Calls a method of the game's class (or of a class above it) on the game. */
    Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            // Takes the first declared method with that name and argument count, so overloads of
            // equal length are not told apart; an inherited method is reached only by passing its
            // class.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String name, Object... args) throws Exception {
        return call(game.getClass(), name, args);
    }

    /**
     * Only fields declared on that exact class are found; a missing name fails the test.
     */
    static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
