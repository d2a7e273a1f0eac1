import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game in this JVM the way MicroEmulator's headless launcher (org.microemu.app.Headless)
 * does: default 176x220 device, record stores in memory, JAD properties from target/game.jad.
 *
 * The emulator loads the game's classes through its own MIDletClassLoader (which rewrites some
 * calls), so the MainCanvas a test names directly is another, idle copy: read and write the
 * running game's statics through get/set. restart() loads a fresh copy, so statics start over
 * while the record stores are kept, as on a phone.
 */
public class EmulatorHarness {
    static final String MIDLET = "MainMidlet";
    static final String CANVAS = "MainCanvas";

    private static MIDlet midlet;
    private static MIDletAccess access;
    private static Display display;
    private static MemoryRecordStoreManager recordStores;
    /**
     * StringBuffer is synchronized: the emulator's threads append while the test thread reads and
     * clears it.
     */
    private static final StringBuffer errors = new StringBuffer();

    static {
        // The game's System.err lines and stack traces reach System.err (its System.out/err go
        // through the emulator's logger, which writes errors there): keep a copy for errors().
        // The JDK's one-time notice on creating the user preferences folder (the synthesizer
        // uses them) goes out first, uncaptured.
        java.util.prefs.Preferences.userRoot();
        // The original stream is kept so everything still shows on the console as well.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                // One byte becomes one char. Multi-byte characters turn into several chars, which
                // is enough for the empty check.
                errors.append((char) b);
            }

            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                errors.append(new String(b, off, len));
            }
        }, true));
    }

    /** Starts the game fresh, with empty record stores. */
    static synchronized void start() {
        start(null);
    }

    /** The same, with the JAD's MIDlet-Version set to version (null: as built). */
    static synchronized void start(String version) {
        // Only one MIDlet may run. The old one is stopped before fresh record stores are made.
        stop();
        recordStores = new MemoryRecordStoreManager();
        launch(version);
    }

    /** Stops the game and starts it again as a phone would: fresh statics, same record stores. */
    static synchronized void restart() {
        // recordStores is left as it is, so saved games, options and bests survive the restart.
        stop();
        launch(null);
    }

    /** Ends the running game the way the emulator closes a MIDlet (destroyApp(true)). */
    static synchronized void stop() {
        if (running()) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Cleared so running() is false from here on, even where the bridge still holds this
        // MIDlet.
        midlet = null;
    }

    /** False once the game has been stopped or has called notifyDestroyed. */
    static boolean running() {
        // The second check turns false when the game ends itself and the bridge drops it as
        // current.
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    private static void launch(String version) {
        // Each launch starts an empty log, so errors() reports this run only.
        errors.setLength(0);
        // Maven sets basedir. Elsewhere the working directory is used.
        File jad = new File(System.getProperty("basedir", "."), "target/game.jad");
        if (!jad.exists()) {
            throw new IllegalStateException(jad + " is missing: run the tests through Maven");
        }
        try {
            if (version != null) {
                String text = new String(Files.readAllBytes(jad.toPath()), "UTF-8");
                // A separate file, so target/game.jad stays as built for the next start().
                jad = new File(jad.getParentFile(), "game-" + version + ".jad");
                // (?m) lets ^ and $ match at each line, so the whole MIDlet-Version line is
                // replaced and the other lines are kept.
                Files.write(jad.toPath(), text.replaceAll("(?m)^MIDlet-Version: .*$",
                        "MIDlet-Version: " + version).getBytes("UTF-8"));
            }
            Headless headless = new Headless();
            // Headless keeps its Common emulator in a private field. Reflection reaches it so the
            // device and record stores can be set before the MIDlet starts.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common emulator = (Common) f.get(headless);
            List<String> args = new ArrayList<String>();
            args.add("--propertiesjad");
            args.add(jad.getPath());
            args.add(MIDLET);
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.setRecordStoreManager(recordStores);
            emulator.initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Checked by name: the class comes from the emulator's loader, so MainMidlet.class here
        // would never match.
        if (m == null || !m.getClass().getName().equals(MIDLET)) {
            throw new IllegalStateException("the MIDlet did not start:\n" + errors);
        }
        midlet = m;
        access = MIDletBridge.getMIDletAccess(m);
        display = Display.getDisplay(m);
    }

    /** The running game's copy of a class. */
    static Class<?> gameClass(String name) {
        if (midlet == null) {
            throw new IllegalStateException("start() the game first");
        }
        try {
            // The MIDlet's own loader yields the running copy, not the idle one on the test
            // classpath.
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Class<?> canvasClass() {
        return gameClass(CANVAS);
    }

    private static Field field(String className, String name) {
        try {
            Field f = gameClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of the canvas class (arrays come back as they are, not copied). */
    static Object get(String field) {
        return get(CANVAS, field);
    }

    static Object get(String className, String field) {
        try {
            return field(className, field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A number, char or boolean (true = 1) field as an int. */
    static int getInt(String field) {
        return toInt(get(field));
    }

    static int getInt(String className, String field) {
        return toInt(get(className, field));
    }

    static void set(String field, Object value) {
        set(CANVAS, field, value);
    }

    static void set(String className, String field, Object value) {
        Field f = field(className, field);
        Class<?> t = f.getType();
        // Field.set only widens, so an Integer cannot go into a byte or short field. set("x", 3)
        // on a short field passes Short 3.
        if (value instanceof Number) { // set("x", 3) works for byte, short, int and long fields
            Number n = (Number) value;
            if (t == byte.class) value = Byte.valueOf(n.byteValue());
            else if (t == short.class) value = Short.valueOf(n.shortValue());
            else if (t == int.class) value = Integer.valueOf(n.intValue());
            else if (t == long.class) value = Long.valueOf(n.longValue());
        }
        try {
            f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases a key through the emulator's key path (what its keyboard and buttons
     * call), each handled by the display's event thread before this returns. Key codes: -1..-4
     * up/down/left/right, -5 fire, -6/-7 left/right soft key, 48..57 for 0..9.
     */
    static void key(int code) {
        press(code);
        release(code);
    }

    /** Holds a key down for ms, for code that polls held keys from its own thread. */
    static void hold(int code, long ms) {
        press(code);
        pause(ms);
        release(code);
    }

    static void press(int code) {
        // A press needs a running game, but a release may follow a press that ended it.
        DisplayAccess d = running() ? access.getDisplayAccess() : null;
        if (d == null) {
            throw new AssertionError("the game is not running\n" + errors);
        }
        d.keyPressed(code);
        sync();
    }

    static void release(int code) {
        DisplayAccess d = running() ? access.getDisplayAccess() : null;
        if (d == null) {
            return; // the press ended the game
        }
        d.keyReleased(code);
        sync();
    }

    /** Waits until the display's event thread has handled all events queued so far. */
    static void sync() {
        // The one-element array is both the lock and the flag shared with the queued job.
        final boolean[] done = new boolean[1];
        // No job is queued once the game has stopped. The loop then ends at once because running()
        // is false.
        if (running()) {
            display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
        }
        long end = System.currentTimeMillis() + 5000;
        synchronized (done) {
            // Also ends when the game stops, since queued jobs may never run after that.
            while (!done[0] && running()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the event thread is stuck\n" + errors);
                }
                try {
                    // Waking every 20 ms lets the deadline and running() be checked even if no
                    // notify comes.
                    done.wait(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Waits until a canvas field equals value; fails after timeoutMs. */
    static void waitFor(String field, int value, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Read before the first check, so a field that already matches returns without sleeping.
        int now = getInt(field);
        while (now != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + now + ", not " + value
                        + " after " + timeoutMs + " ms\n" + errors);
            }
            pause(10);
            now = getInt(field);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** What reached System.err (the game's lines and stack traces) since the last (re)start. */
    static String errors() {
        return errors.toString();
    }

    // ---- the game's own screens ----

    /** Waits until the main menu has drawn its cursor row (it ignores keys before). */
    static void menuWait() {
        waitFor("state", 5, 20000);
        waitFor("nextState", 0, 2000);
        pause(100); // the paint that entered state 5 has run initMainMenu
        long end = System.currentTimeMillis() + 5000;
        // The menu draws its cursor row by setting menuShown to menuCursor. Until then keys are
        // ignored.
        while (getInt("menuShown") != getInt("menuCursor")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the menu does not draw its cursor row\n" + errors);
            }
            pause(10);
        }
    }

    /** Moves the main-menu cursor to row with up or down (no select). */
    static void menuTo(int row) {
        menuWait();
        while (getInt("menuCursor") != row) {
            // -1 moves up and -2 moves down, one row per key; waiting after each key keeps every
            // press counted.
            key(getInt("menuCursor") > row ? -1 : -2);
            menuWait();
        }
    }

    /** Waits until the new-game or options menu has drawn its current item. */
    static void itemWait() {
        long end = System.currentTimeMillis() + 3000;
        while (getInt("nextState") != 0 || getInt("menuItem") != getInt("shownMenuItem")
                || getInt("selectionChanged") != 0 || getInt("needsRedraw") != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the menu does not settle\n" + errors);
            }
            pause(10);
        }
    }

    /** A soft key on a stage card (or in play), once no save countdown is pending. */
    static void cardKey(int key) {
        waitFor("saveCountdown", 0, 5000);
        // The countdown reaching 0 is not enough: the extra 100 ms lets the card settle before the
        // key.
        pause(100);
        key(key);
    }

    /** From a stage card: -7 to the stage's intro card, then -6 into its play. */
    static void cardToPlay() {
        cardKey(-7);
        waitFor("phase", 14, 3000);
        cardKey(-6);
        waitFor("phase", 0, 3000);
    }

    /** From the main menu: About, then the code 9 1 9 1 and two digits; waits for the card. */
    static void secretCode(int tens, int ones) {
        menuTo(5);
        key(-5);
        waitFor("state", 15, 3000);
        // Digits as key codes: tens 1 and ones 5 give '1' and '5', codes 49 and 53.
        int[] keys = {'9', '1', '9', '1', '0' + tens, '0' + ones};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
        waitFor("phase", 11, 5000);
    }

    private static int toInt(Object v) {
        // true becomes 1 and false 0; a char becomes its code.
        if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
        if (v instanceof Character) return ((Character) v).charValue();
        return ((Number) v).intValue();
    }
}
