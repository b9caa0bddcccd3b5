package cn.valnevel.app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator inside the test JVM and drives it with keys. The game's
 * classes come only through MicroEmulator's MIDlet class loader, so they are reached by name.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Object midlet;
    final ClassLoader loader;

    private Emulator(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    static Emulator launch() {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "cn.valnevel.app.GameMIDlet"});
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the game's loop thread (state 3), which ends the MIDlet, so the next launch runs alone. */
    void close() {
        call("GameCanvas", "pushState", (byte) 3);
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "cn.valnevel.app." + name : name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    boolean getBool(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object call(String cls, String name, Object... args) {
        try {
            for (Method m : type(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + cls + "." + name);
    }

    int state() {
        return (Byte) call("GameCanvas", "getState", false);
    }

    void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what + " (state " + state() + ")", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void waitState(int s) {
        waitUntil("state " + s, () -> state() == s);
    }

    void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses a key until the game has taken it (its bit cleared from keyState), then lets go. */
    void tap(int code) {
        press(code);
        waitUntil("key " + code + " to be taken", () -> getInt("GameCanvas", "keyState") == 0);
        release(code);
    }

    /** Holds a key for the given number of frames. */
    void hold(int code, int frames) {
        press(code);
        sleep(frames * 100L);
        release(code);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
