/*
 * Plays levels through the emulator: starting games, walking and scrolling, map loading, tents and
 * pairs, pickups, the patrol, the timer, level ends, exits, pausing and hiding the canvas. Helpers
 * start a new game or a chosen level, walk by holding keys until a condition or a message box
 * (state 20), and confirm messages by index; hero positions go through heroState and the scroll
 * fields, with tiles 25 pixels square.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    private Emulator game;

    @After
    public void tearDown() {
        game.close();
    }

    private void newGame() {
        game = Emulator.toMenu();
        game.openEntry(0);
        game.waitPlay();
    }

    /** Starts a level from the level select, with the levels up to it unlocked. */
    private void startLevel(int level) {
        game = Emulator.toMenu();
        // unlockedLevelMax is one past the highest listed level; the cursor starts on 0 and moves
        // one level per DOWN.
        game.set("GameLoop", "unlockedLevelMax", level + 1);
        game.openEntry(1);
        game.waitState(9);
        for (int i = 0; i < level; i++) {
            game.tap(Emulator.DOWN);
        }
        game.tap(Emulator.FIRE);
        game.waitPlay();
    }

    /** The first step of a new game shows hint 1; confirms it. */
    private void firstStep(int key) {
        // The condition never holds, so the walk lasts until hint 1's box opens.
        game.walkUntil(key, () -> false);
        assertEquals(1, game.confirm());
        game.waitState(1);
    }

    @Test
    public void newGameLoadsLevelZeroAndPansToTheSpawnTile() {
        game = Emulator.toMenu();
        game.openEntry(0);
        game.waitState(1);
        assertEquals(0, game.getInt("GameLoop", "levelIndex"));
        assertEquals(3, game.getInt("GameLoop", "livesLeft"));
        assertEquals(0, game.getInt("GameLoop", "score"));
        // The hero stays hidden (field 8 is 1) while the camera pans; then he stands on tile (3,
        // 6): x 3·25 + 5 = 80, feet 6·25 + 18 = 168.
        assertEquals(1, game.hero()[8]);
        game.waitPlay();
        assertEquals(20, game.getInt("GameLoop", "scrollY"));
        assertEquals(3 * 25 + 5, game.heroMapX());
        assertEquals(6 * 25 + 18, game.heroMapFeet());
    }

    @Test
    public void arrowKeysWalkTheHeroWallsStopHimAndTheMapScrolls() {
        newGame();
        firstStep(Emulator.DOWN);
        // The walk before the hint moved the feet 5 pixels down.
        assertEquals(6 * 25 + 18 + 5, game.heroMapFeet());
        game.walkUntil(Emulator.RIGHT, () -> game.getInt("GameLoop", "scrollX") > 0);
        // The map scrolls only once the hero passes the middle of the 240-pixel screen, and while
        // it scrolls his screen x stays put.
        assertTrue(game.hero()[0] > 120);
        int x = game.hero()[0];
        game.walkUntil(Emulator.RIGHT, () -> game.getInt("GameLoop", "scrollX") >= 20);
        assertEquals(x, game.hero()[0]);
        game.press(Emulator.LEFT);
        game.waitUntil("the west wall", () -> game.heroMapX() < 30);
        Emulator.sleep(300);
        // Walking left scrolls the map back to 0, and the wall column stops him at map x 25 or
        // more.
        assertEquals(0, game.getInt("GameLoop", "scrollX"));
        assertTrue(game.heroMapX() >= 25);
        game.release(Emulator.LEFT);
    }

    @Test
    public void aMapWithoutTheSecondLayerLoadsAndItsWallsBlock() {
        game = Emulator.toMenu();
        // As the constructor does: sheet 9, second index 0, four skipped bytes, second-layer flag 0,
        // one row of two tiles, a wall (10) and a floor (1).
        game.call("TileMap", "loadMap", new ByteArrayInputStream(new byte[] {9, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 10, 1}));
        game.call("TileMap", "buildMapImage");
        byte[][] blocked = new byte[1][2];
        game.call("TileMap", "fillCollisionMap", (Object) blocked);
        assertArrayEquals(new byte[] {1, 0}, blocked[0]);
        // At 25 pixels a tile, 5 falls in the wall tile and 30 in the floor tile.
        assertEquals(true, game.call("TileMap", "collideAt", 0, 0, 5, 5));
        assertEquals(false, game.call("TileMap", "collideAt", 0, 0, 30, 5));
    }

    private int[][] slots() {
        return (int[][]) game.get("GameLoop", "slots");
    }

    private int tile(int x, int y) {
        // Layer 1 is the second layer, indexed by row then column.
        return ((byte[][][]) game.get("TileMap", "tileLayers"))[1][y][x];
    }

    @Test
    public void tentsHideTheHeroFindAndMatchPairsAndAnotherPairDropsTheChoice() {
        newGame();
        firstStep(Emulator.UP);
        game.enterTent(Emulator.UP); // (3,4), first tent of pair 2
        // The first tent of pair 2 hides the hero and selects slot 2.
        assertEquals(1, game.hero()[8]);
        assertEquals(2, game.getInt("GameLoop", "selectedSlot"));
        assertEquals(4 + 8, game.confirm());
        game.waitState(1);
        game.walkUntil(Emulator.RIGHT, () -> game.hero()[8] == 0);
        game.enterTent(Emulator.RIGHT); // (5,4), pair 0
        // A tent of another pair drops the choice to -1 and clears field 3 of slot 2.
        assertEquals(-1, game.getInt("GameLoop", "selectedSlot"));
        assertEquals(0, slots()[2][3]);
        assertEquals(0 + 8, game.confirm());
        game.waitState(1);
        game.walkUntil(Emulator.RIGHT, () -> game.hero()[8] == 0);
        game.enterTent(Emulator.RIGHT); // (8,4), pair 0
        assertEquals(0, game.getInt("GameLoop", "selectedSlot"));
        assertEquals(0 + 8, game.confirm());
        game.waitState(1);
        game.walkUntil(Emulator.LEFT, () -> game.hero()[8] == 0);
        game.enterTent(Emulator.LEFT); // (5,4) again: the pair matches
        // Back at (5, 4) pair 0 is complete: both tents turn into tile 12.
        assertEquals(1, game.getInt("GameLoop", "matchedCount"));
        assertEquals(12, tile(5, 4));
        assertEquals(12, tile(8, 4));
        // the move's second probe meets the tent just searched: hint 2 comes first, once
        assertEquals(2, game.confirm());
        game.waitState(20);
        assertEquals(1 + 8, game.confirm());
        game.waitState(1);
        game.walkUntil(Emulator.RIGHT, () -> game.hero()[8] == 0);
        int x = game.heroMapX();
        game.press(Emulator.LEFT);
        // The matched tent now blocks: half a second of LEFT leaves the hero where he was, still
        // in play.
        Emulator.sleep(500);
        assertEquals(1, game.state());
        assertEquals(x, game.heroMapX());
        game.release(Emulator.LEFT);
    }

    /** Walks right to the next pickup and confirms its hint; returns the hint. */
    private int nextPickup() {
        game.walkUntil(Emulator.RIGHT, () -> false);
        int hint = game.confirm();
        game.waitState(1);
        // Lets frames redraw before the test reads pixels.
        Emulator.sleep(200);
        return hint;
    }

    @Test
    public void pickupsChangeSpeedAndSightAndEachHintShowsOnce() {
        newGame();
        firstStep(Emulator.RIGHT);
        assertEquals(3, nextPickup()); // water
        assertEquals(-1, game.hero()[6]);
        assertEquals(4, nextPickup()); // a second water without its hint, then skates
        assertEquals(-1, game.hero()[6]);
        // Pixel (5, 25) lies far from the hero: drawn while sight is 0, black once the hood sets
        // sight 1, drawn again after the candle.
        assertNotEquals(0, game.pixel(5, 25)); // the map far from the hero is in sight
        assertEquals(5, nextPickup()); // hood
        assertEquals(1, game.hero()[7]);
        assertEquals(0, game.pixel(5, 25));
        assertEquals(6, nextPickup()); // candle
        assertEquals(0, game.hero()[7]);
        assertNotEquals(0, game.pixel(5, 25));
    }

    @Test
    public void patrolSpotsAndChasesTheHeroCatchesHimAndLosesHimInATent() {
        startLevel(1);
        int[] xman = (int[]) game.get("GameLoop", "xmanState");
        // Patrol field 11 is positive while it chases, -100 when it gives up and 0 back on its
        // route; hero field 15 at 2 shows the spotted icon.
        game.waitUntil("the patrol to spot the hero", () -> xman[11] > 0);
        game.waitUntil("the spotted icon", () -> game.hero()[15] == 2);
        game.waitState(20);
        // Being caught gives message 22 and costs one life.
        assertEquals(22, game.confirm());
        game.waitPlay();
        assertEquals(2, game.getInt("GameLoop", "livesLeft"));
        game.waitUntil("the patrol to spot the hero again", () -> xman[11] > 0);
        // Hiding in a tent while chased makes the patrol give up without a life lost.
        game.enterTent(Emulator.LEFT);
        game.confirm();
        game.waitUntil("the patrol to give up", () -> xman[11] == -100);
        game.waitUntil("the patrol back on its route", () -> xman[11] == 0);
        assertEquals(1, game.state());
        assertEquals(2, game.getInt("GameLoop", "livesLeft"));
    }

    @Test
    public void timeRunningOutCostsALifeAndTheLastLifeEndsTheGame() {
        newGame();
        game.set("GameLoop", "timeLeft", 1);
        game.waitState(20);
        assertEquals(23, game.confirm());
        game.waitPlay();
        assertEquals(2, game.getInt("GameLoop", "livesLeft"));
        // A lost life resets the timer to 120; on the last life the same time-out leads to game
        // over (8).
        assertEquals(120, game.getInt("GameLoop", "timeLeft"));
        game.set("GameLoop", "livesLeft", 1);
        game.set("GameLoop", "timeLeft", 1);
        game.waitState(20);
        assertEquals(23, game.confirm());
        game.waitState(8);
        assertEquals(0, game.getInt("GameLoop", "livesLeft"));
    }

    /** Matches every pair of the level, walking up into each tent from the tile below it. */
    private void matchEveryPair() {
        // Only the first slotCount slots are in use; fields 1, 2 and 5, 6 hold the tiles of a
        // pair's two tents.
        int[][] slots = java.util.Arrays.copyOf(slots(), game.getInt("GameLoop", "slotCount"));
        for (int k = 0; k < slots.length; k++) {
            for (int tent = 1; tent <= 5; tent += 4) {
                game.standAt(slots[k][tent], slots[k][tent + 1] + 1);
                game.enterTent(Emulator.UP);
                // The helper expects message 8 + 2k, plus 1 for the second tent: pair 2's second
                // tent gives 13.
                assertEquals(2 * k + (tent == 1 ? 0 : 1) + 8, game.confirm());
                // The last match ends the level, so play does not resume and the walk out is
                // skipped.
                if (game.getInt("GameLoop", "matchedCount") == slots.length) {
                    return;
                }
                game.waitState(1);
                game.walkUntil(Emulator.DOWN, () -> game.hero()[8] == 0);
            }
        }
    }

    /** Plays the level to its end: the remaining time counts into the score, then the level picture. */
    private int clearLevel() {
        int score = game.getInt("GameLoop", "score");
        matchEveryPair();
        game.waitState(20);
        assertEquals(24, game.getInt("GameLoop", "messageIndex"));
        // The bonus is 100 per second left at the level-end message (24): 57 seconds give 5700,
        // counted in before the level picture (17).
        int bonus = game.getInt("GameLoop", "timeLeft") * 100;
        game.waitUntil("the bonus to count", () -> game.getInt("GameLoop", "score") > score);
        game.confirm();
        game.waitState(17);
        assertEquals(score + bonus, game.getInt("GameLoop", "score"));
        game.tap(Emulator.FIRE);
        return score + bonus;
    }

    @Test
    public void clearingALevelCountsTheTimeUnlocksTheNextAndTheLastGoesToTheRanking() {
        startLevel(5);
        clearLevel();
        game.waitPlay();
        assertEquals(6, game.getInt("GameLoop", "levelIndex"));
        assertEquals(7, game.getInt("GameLoop", "unlockedLevelMax"));
        game.set("GameLoop", "unlockedLevelMax", 1);
        game.call("ResourceStore", "loadRecords");
        // Reloading the records restores 7, so the unlock was stored.
        assertEquals(7, game.getInt("GameLoop", "unlockedLevelMax"));
        int score = clearLevel();
        // Level 6 is the last: its score tops the ranking and message 26 asks for the name.
        game.waitState(20);
        assertEquals(26, game.getInt("GameLoop", "messageIndex"));
        assertEquals(score, ((int[]) game.get("GameLoop", "rankScores"))[0]);
    }

    @Test
    public void leavingAGuardedExitOfLevelZeroWithoutTheItemsCostsALife() {
        newGame();
        firstStep(Emulator.DOWN);
        game.enterTent(Emulator.DOWN); // (3,9), pair 1
        assertEquals(2 + 8, game.confirm());
        game.waitState(1);
        game.walkUntil(Emulator.LEFT, () -> game.hero()[8] == 0);
        game.walkUntil(Emulator.UP, () -> game.heroMapFeet() <= 7 * 25 + 25);
        game.enterTent(Emulator.LEFT); // (1,7): pair 1 matches
        // Pair 1 matches at (1, 7): hint 2 shows before the tent's message 11.
        assertEquals(2, game.confirm());
        game.waitState(20);
        assertEquals(3 + 8, game.confirm());
        game.waitState(1);
        game.press(Emulator.RIGHT);
        game.waitState(20);
        game.release(Emulator.RIGHT);
        // Going right reaches an exit that, without the items, shows message 29 and costs a life.
        assertEquals(29, game.confirm());
        game.waitPlay();
        assertEquals(2, game.getInt("GameLoop", "livesLeft"));
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndHelpAndGoesBackToTheMenu() {
        newGame();
        int x = game.heroMapX();
        // The right soft key pauses (23) and resumes; the pause choice stays where it was left, so
        // UP, then each DOWN, reach settings (11), help (10) and the back-to-menu prompt (22).
        game.tapTo(Emulator.SOFT_RIGHT, 23);
        game.tapTo(Emulator.SOFT_RIGHT, 1);
        game.tapTo(Emulator.SOFT_RIGHT, 23);
        game.tap(Emulator.UP);
        game.tapTo(Emulator.FIRE, 11);
        game.tapTo(Emulator.SOFT_RIGHT, 23);
        game.tap(Emulator.DOWN);
        game.tapTo(Emulator.FIRE, 10);
        game.tapTo(Emulator.SOFT_RIGHT, 23);
        game.tap(Emulator.DOWN);
        game.tapTo(Emulator.FIRE, 22);
        game.tapTo(Emulator.SOFT_RIGHT, 23);
        // In prompt 22 the right soft key returns to the pause menu and the left one to the main
        // menu.
        game.tapTo(Emulator.FIRE, 22);
        game.tapTo(Emulator.SOFT_LEFT, 6);
        assertEquals(1, game.getInt("GameLoop", "menuIndex"));
        // The menu choice rests on 1, and fire resumes level 0 with the hero where he stood.
        game.tapTo(Emulator.FIRE, 1);
        assertEquals(0, game.getInt("GameLoop", "levelIndex"));
        assertEquals(x, game.heroMapX());
    }

    @Test
    public void hidingTheCanvasPausesAndStopsTheMusicShowingItAppliesTheSetting() {
        game = Emulator.toMenu(Emulator.SOFT_LEFT);
        game.openEntry(0);
        game.waitPlay();
        assertEquals(400, game.musicState());
        // Showing another screen pauses the game (23) and stops the player; the canvas back starts
        // the music as set but stays paused.
        Object canvas = game.get("appMIDlet", "mainScreen");
        Display display = Display.getDisplay(game.midlet);
        display.callSerially(() -> display.setCurrent(new Form("")));
        game.waitState(23);
        assertEquals(300, game.musicState());
        display.callSerially(() -> display.setCurrent((Displayable) canvas));
        game.waitUntil("the music to play again", () -> game.musicState() == 400);
        assertEquals(23, game.state());
    }

    @Test
    public void levelSelectStartsTheChosenLevelWithThreeLivesAndHintsOff() {
        startLevel(2);
        assertEquals(2, game.getInt("GameLoop", "levelIndex"));
        assertEquals(3, game.getInt("GameLoop", "livesLeft"));
        assertEquals(0, game.getInt("GameLoop", "score"));
        assertTrue(game.getBool("GameLoop", "hasXman") && game.getBool("GameLoop", "hasDog"));
        // A level picked from the list marks every hint shown, so walking past feet 3·25 + 18 + 10
        // = 103 opens no box.
        for (boolean shown : (boolean[]) game.get("GameLoop", "hintShown")) {
            assertTrue(shown);
        }
        game.walkUntil(Emulator.DOWN, () -> game.heroMapFeet() > 3 * 25 + 18 + 10);
        assertEquals(1, game.state());
    }
}
