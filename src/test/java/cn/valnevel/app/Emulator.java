package cn.valnevel.app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator inside the test JVM and drives it with keys. The game's
 * classes come only through MicroEmulator's MIDlet class loader, so they are reached by name.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final ClassLoader loader;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    static Emulator launch() {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "cn.valnevel.app.GameMIDlet"});
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** Launches the game, leaves the music off at the sound prompt and opens the main menu. */
    static Emulator toMenu() {
        return toMenu(SOFT_RIGHT);
    }

    /** Launches the game, answers the sound prompt with the soft key and opens the main menu. */
    static Emulator toMenu(int soundKey) {
        Emulator game = launch();
        game.waitState(-3);
        game.tapTo(soundKey, 5);
        game.tapTo(FIRE, 6);
        return game;
    }

    /** The music player's state: 300 prefetched (stopped), 400 started. */
    int musicState() {
        return ((Player) get("GameLoop", "musicPlayer")).getState();
    }

    /** From the main menu, opens entry with fire, moving the choice down to it. */
    void openEntry(int entry) {
        while (getInt("GameLoop", "menuIndex") != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Waits until a level is in play: the camera has panned to the spawn tile and the hero stands there. */
    void waitPlay() {
        waitState(1);
        waitUntil("the hero on the spawn tile", () -> !getBool("GameLoop", "cameraMoving") && hero()[8] == 0);
    }

    /** The hero's state: [0] x and [1] feet in view pixels, [6] speed, [7] sight, [8] hidden. */
    int[] hero() {
        return (int[]) get("GameLoop", "heroState");
    }

    int heroMapX() {
        return hero()[0] + getInt("GameLoop", "scrollX");
    }

    int heroMapFeet() {
        return hero()[1] + getInt("GameLoop", "scrollY");
    }

    /** Puts the visible hero on tile (x, y), as the spawn does. */
    void standAt(int x, int y) {
        hero()[0] = x * 25 + 5 - getInt("GameLoop", "scrollX");
        hero()[1] = y * 25 + 18 - getInt("GameLoop", "scrollY");
    }

    /** Holds a direction key until the condition holds or a message box opens. */
    void walkUntil(int key, Callable<Boolean> condition) {
        press(key);
        waitUntil("the walk to end", () -> condition.call() || state() == 20);
        release(key);
    }

    /** Walks into a tent and waits for its message. */
    void enterTent(int key) {
        walkUntil(key, () -> hero()[8] > 0);
        waitState(20);
    }

    /** Confirms the open message box; returns the message shown. */
    int confirm() {
        int message = getInt("GameLoop", "messageIndex");
        tap(FIRE);
        return message;
    }

    /**
     * Ends the game's loop thread with state 3; on its way out it ends the MIDlet and the emulator
     * starts its launcher, so the next launch runs alone.
     */
    void close() {
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("cn.valnevel.app.GameLoop") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        long end = System.currentTimeMillis() + 10000;
        while (loop != null && loop.isAlive() && System.currentTimeMillis() < end) {
            call("GameCanvas", "pushState", (byte) 3);
            try {
                loop.join(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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

    /**
     * Waits until the game rests in state s: pushStatePair passes through s before the setup
     * event 4, so s is checked again a frame later.
     */
    void waitState(int s) {
        waitUntil("state " + s, () -> state() == s);
        sleep(120);
        waitUntil("state " + s, () -> state() == s);
    }

    /** The colour (0xRRGGBB) of a pixel of the back buffer that the game draws into. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get("GameCanvas", "backImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Returns once the display has handled every event queued before, key events among them. */
    void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            assertTrue("display events stalled", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void press(int code) {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            sync();
        }
    }

    /** Lets go of a key, unless the MIDlet has ended meanwhile. */
    void release(int code) {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            sync();
        }
    }

    /**
     * Presses a key until the game has taken it (keyState cleared), lets the frame finish, then
     * lets go.
     */
    void tap(int code) {
        press(code);
        waitUntil("key " + code + " to be taken", () -> getInt("GameCanvas", "keyState") == 0);
        sleep(50);
        release(code);
    }

    /** Taps a key and waits for the state it leads to. */
    void tapTo(int code, int s) {
        tap(code);
        waitState(s);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
