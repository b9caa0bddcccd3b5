/*
 * Checks the start-up prompt: each test launches its own Emulator, waits in state -3, taps a soft
 * key and reads the music flag.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Emulator game;

    @After
    public void tearDown() {
        game.close();
    }

    private void startWith(int softKey) {
        game = Emulator.launch();
        // The game must load through its own class loader, not the test's.
        assertNotSame(getClass().getClassLoader(), game.loader);
        game.waitState(-3);
        game.tap(softKey);
        // Leaving state -3 shows the tap was handled before any flag is read.
        game.waitUntil("splash", () -> game.state() != -3);
    }

    @Test
    public void leftSoftKeyTurnsMusicOnThenSplashLeadsToTitle() {
        startWith(Emulator.SOFT_LEFT);
        assertTrue(game.getBool("GameLoop", "musicEnabled"));
        game.waitState(-2);
        game.waitState(5);
    }

    @Test
    public void rightSoftKeyLeavesMusicOff() {
        startWith(Emulator.SOFT_RIGHT);
        assertFalse(game.getBool("GameLoop", "musicEnabled"));
    }
}
