/*
 * Runs the MIDlet in MicroEmulator's headless device and gives tests three kinds of access: key
 * presses posted through the emulator's display, polling waits on a screen or condition, and
 * reflection on private fields and methods. start launches the MIDlet only while
 * SoccerMIDlet.instance is null; later calls just show a new menu, so every test class shares one
 * running MIDlet. key and hold call sync after each press and each release, so a test's next read
 * sees the key already handled.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts SoccerMIDlet once per JVM under MicroEmulator's headless device, reads
 * private state and waits for screens.
 */
class Emu {
    /**
     * Negative codes are the device's game and soft keys; the digit, star and pound keys use their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final int KEY_NUM7 = 55, KEY_NUM9 = 57, KEY_STAR = 42, KEY_POUND = 35;

    interface Cond {
        boolean ok() throws Exception;
    }

    interface Step {
        void run() throws Exception;
    }

    /** Starts the MIDlet once, waits for its intro, and returns a main menu. */
    static synchronized SoccerScreen start() throws Exception {
        if (SoccerMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "SoccerMIDlet"});
            // screen(100) blocks until the launched MIDlet reaches its menu with input on.
            return screen(100);
        }
        SoccerScreen menu = new SoccerScreen((byte) 100);
        Display.getDisplay(SoccerMIDlet.instance).setCurrent(menu);
        // Without this wait, screen(100) could match the previously shown menu instead of the new
        // one.
        waitFor(() -> current() == menu, 30000);
        return screen(100);
    }

    static void waitFor(Cond cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; exceptions from the condition propagate at once. The message on
        // timeout includes the current displayable and, for a Match, its state.
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current is " + current()
                        + (current() instanceof Match ? " in state " + ((Match) current()).getState() : ""));
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return SoccerMIDlet.instance == null ? null : Display.getDisplay(SoccerMIDlet.instance).getCurrent();
    }

    /** Waits for a menu-style SoccerScreen in the given state, with input enabled. */
    static SoccerScreen screen(int state) throws Exception {
        // A screen counts only once its splash is over and input is enabled, so keys sent straight
        // after are not lost.
        waitFor(() -> current() instanceof SoccerScreen && !(Boolean) get(current(), "splashMode")
                && (Byte) get(current(), "state") == state && (Boolean) get(current(), "inputEnabled"), 30000);
        return (SoccerScreen) current();
    }

    static <T> T shown(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(current()), 30000);
        return type.cast(current());
    }

    /** Presses and releases each key through the emulator's event queue, as a user would. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            hold(code, 0);
        }
    }

    static void hold(int code, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        sync();
        // A duration of 0 turns this into a tap.
        Thread.sleep(millis);
        display.keyReleased(code);
        sync();
    }

    /** Waits until the event queue has handled everything posted so far, or the MIDlet has quit. */
    static void sync() throws Exception {
        // A null context means the MIDlet has quit, so there is no queue left to drain.
        if (MIDletBridge.getMIDletContext(SoccerMIDlet.instance) == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued; each poll waits up to 50 ms, and the
        // loop also ends if the MIDlet quits meanwhile.
        Display.getDisplay(SoccerMIDlet.instance).callSerially(done::countDown);
        waitFor(() -> done.await(50, TimeUnit.MILLISECONDS) || MIDletBridge.getMIDletContext(SoccerMIDlet.instance) == null, 30000);
    }

    /** A Random whose every nextInt() is the given value, for SoccerScreen.random. */
    static Random fixedRolls(int value) {
        return new Random() {
            // Only the no-argument nextInt is overridden; every other Random method keeps its own
            // behaviour.
            public int nextInt() {
                return value;
            }
        };
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field, and any other object reads its instance field.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Unlike field, this looks only in the class itself and not in its superclasses.
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Climbs the superclass chain so that inherited private fields are found; if no class
        // declares the field, the last NoSuchFieldException is rethrown.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
