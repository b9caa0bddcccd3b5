/*
 * Calls the OnlineSwitch session code by name inside a MIDlet left at the sound prompt, checking
 * which key codes change the online flag and that startSession connects away from its caller.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineSessionTest {
    private Emulator game;

    @Before
    public void setUp() {
        game = Emulator.launch();
    }

    @After
    public void tearDown() {
        game.close();
    }

    private boolean apply(int key) {
        return (Boolean) game.call("app.session.OnlineSwitch", "applyOnlineCode", key);
    }

    @Test
    public void softKeysAnswerTheOnlinePrompt() {
        assertTrue(apply(Emulator.SOFT_LEFT));
        assertTrue(game.getBool("app.session.OnlineSwitch", "online"));
        assertTrue(apply(Emulator.SOFT_RIGHT));
        assertFalse(game.getBool("app.session.OnlineSwitch", "online"));
        // Online is set first, so a true left in place shows FIRE changes nothing and reports
        // false.
        game.set("app.session.OnlineSwitch", "online", true);
        assertFalse(apply(Emulator.FIRE));
        assertTrue(game.getBool("app.session.OnlineSwitch", "online"));
    }

    @Test
    public void startSessionConnectsOnItsOwnThread() {
        Class<?> core = game.type("core.ServiceCore");
        assertEquals(game.loader, core.getClassLoader());
        assertNull(game.get("core.ServiceCore", "connection"));
        // This thread could re-enter ServiceCore's class lock, so a connection still null after
        // startSession returns shows it is made on another thread, which gets through once the
        // block ends.
        synchronized (core) {
            game.call("app.session.OnlineSwitch", "startSession", 7);
            Emulator.sleep(100);
            assertNull(game.get("core.ServiceCore", "connection"));
        }
        game.waitUntil("the session to connect", () -> game.get("core.ServiceCore", "connection") != null);
    }
}
