/*
 * Drives the title screen and each main-menu entry through the emulator, reading GameLoop fields
 * by reflection and waiting for the state each key leads to. Each test reaches the menu through
 * Emulator.launch or toMenu, moves with tap or openEntry and mostly returns to the menu (6);
 * tearDown stops the game's loop so the next launch runs alone.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest {
    private Emulator game;

    @After
    public void tearDown() {
        game.close();
    }

    private int menuIndex() {
        return game.getInt("GameLoop", "menuIndex");
    }

    @Test
    public void titleLogoBlinksAndAnyKeyOpensTheMenu() {
        // Launch alone stops at the sound prompt (-3); the right soft key leaves the music off and
        // shows the title (5).
        game = Emulator.launch();
        game.waitState(-3);
        game.tapTo(Emulator.SOFT_RIGHT, 5);
        // Lets the title draw before (120, 10) is sampled as the background.
        Emulator.sleep(300);
        int background = game.pixel(120, 10);
        // Seeing (120, 150) differ, match and differ again shows the logo blinking, not just
        // appearing.
        game.waitUntil("the logo", () -> game.pixel(120, 150) != background);
        game.waitUntil("the logo to hide", () -> game.pixel(120, 150) == background);
        game.waitUntil("the logo again", () -> game.pixel(120, 150) != background);
        // Any key, RIGHT among them, leads from the title to the menu.
        game.tapTo(Emulator.RIGHT, 6);
    }

    @Test
    public void menuChoiceSkipsHiddenEntriesAndWraps() {
        game = Emulator.toMenu();
        // Each DOWN from 0 lands on the next visible entry: 2 and 3 are skipped and 8 wraps to 0.
        int[] down = {1, 4, 5, 6, 7, 8, 0};
        for (int entry : down) {
            game.tap(Emulator.DOWN);
            assertEquals(entry, menuIndex());
        }
        // UP from 0 wraps to 8, and UP from 4 skips 3 and 2.
        game.tap(Emulator.UP);
        assertEquals(8, menuIndex());
        while (menuIndex() != 4) {
            game.tap(Emulator.UP);
        }
        game.tap(Emulator.UP);
        assertEquals(1, menuIndex());
        // The left soft key opens the current entry, here the ranking (12).
        game.set("GameLoop", "menuIndex", 6);
        game.tapTo(Emulator.SOFT_LEFT, 12);
    }

    @Test
    public void settingsToggleAppliesOrRestoresMusic() {
        game = Emulator.toMenu();
        game.openEntry(5);
        game.waitState(11);
        // RIGHT turns the flag on, but leaving with the right soft key puts it back off.
        game.tap(Emulator.RIGHT);
        assertTrue(game.getBool("GameLoop", "musicEnabled"));
        game.tapTo(Emulator.SOFT_RIGHT, 6);
        assertFalse(game.getBool("GameLoop", "musicEnabled"));
        // Fire reopens settings because the choice stays on 5; LEFT toggles and the left soft key
        // applies, starting (400) then stopping (300) the player.
        game.tapTo(Emulator.FIRE, 11);
        game.tap(Emulator.LEFT);
        game.tapTo(Emulator.SOFT_LEFT, 6);
        assertEquals(400, game.musicState());
        game.tapTo(Emulator.FIRE, 11);
        game.tap(Emulator.LEFT);
        game.tapTo(Emulator.SOFT_LEFT, 6);
        assertEquals(300, game.musicState());
    }

    @Test
    public void helpPagesOnWhileTextRemainsAndGoesBackToPageOne() {
        game = Emulator.toMenu();
        game.openEntry(7);
        game.waitState(10);
        int page = 1;
        assertEquals(page, game.getInt("GameLoop", "helpPage"));
        while (!game.getBool("GameLoop", "messageDone")) {
            // Fifty pages bound the loop in case messageDone never turns true.
            assertTrue("the help text to end", page < 50);
            game.tap(Emulator.DOWN);
            assertEquals(++page, game.getInt("GameLoop", "helpPage"));
        }
        game.tap(Emulator.DOWN);
        assertEquals(page, game.getInt("GameLoop", "helpPage"));
        // Past the end DOWN keeps the page; UP goes straight back to page 1.
        game.tap(Emulator.UP);
        assertEquals(1, game.getInt("GameLoop", "helpPage"));
        game.tapTo(Emulator.SOFT_RIGHT, 6);
    }

    @Test
    public void rankingShowsFiveNamesAndScores() {
        game = Emulator.toMenu();
        String[] names = (String[]) game.get("GameLoop", "rankNames");
        int[] scores = (int[]) game.get("GameLoop", "rankScores");
        for (int i = 0; i < 5; i++) {
            names[i] = i == 4 ? null : "ab" + i;
            scores[i] = 500 - 100 * i;
        }
        game.openEntry(6);
        game.waitState(12);
        // Opening the ranking replaces the null name with user.
        assertEquals("user", names[4]);
        // the five names are drawn in the HUD's green, one text row each below the title
        Object font = game.get("GameCanvas", "font");
        int rowHeight = ((javax.microedition.lcdui.Font) font).getHeight();
        // Row r spans titleY + r·rowHeight to the next row: with a 16-pixel font and titleY 40,
        // row 1 is y 56 to 71, passing if any pixel across it is pure green.
        int titleY = game.getInt("GameLoop", "dialogY") - game.getInt("GameLoop", "btnH");
        for (int row = 1; row <= 5; row++) {
            boolean green = false;
            for (int y = titleY + row * rowHeight; y < titleY + (row + 1) * rowHeight; y++) {
                for (int x = 0; x < 240; x++) {
                    green |= game.pixel(x, y) == 0x00FF00;
                }
            }
            assertTrue("name row " + row, green);
        }
        game.tapTo(Emulator.SOFT_RIGHT, 6);
    }

    @Test
    public void levelSelectListsUnlockedLevelsAndWraps() {
        game = Emulator.toMenu();
        // Levels 0 to 2 are listed, so DOWN from 0 wraps after 2 and UP from 0 wraps to 2.
        game.set("GameLoop", "unlockedLevelMax", 3);
        game.openEntry(1);
        game.waitState(9);
        int[] down = {1, 2, 0};
        for (int level : down) {
            game.tap(Emulator.DOWN);
            assertEquals(level, game.getInt("GameLoop", "levelCursor"));
        }
        game.tap(Emulator.UP);
        assertEquals(2, game.getInt("GameLoop", "levelCursor"));
        game.tapTo(Emulator.SOFT_RIGHT, 6);
    }

    @Test
    public void quitPromptReturnsOrEndsThroughTheExitScreen() {
        game = Emulator.toMenu();
        game.openEntry(8);
        game.waitState(21);
        game.tapTo(Emulator.SOFT_RIGHT, 6);
        // Fire reopens the prompt since the choice stays on 8; the left soft key leads to the exit
        // screen (-4), whose right soft key ends the MIDlet.
        game.tapTo(Emulator.FIRE, 21);
        game.tapTo(Emulator.SOFT_LEFT, -4);
        game.tap(Emulator.SOFT_RIGHT);
        game.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void moreGamesOpensTheLinkAndEnds() {
        List<String> messages = new ArrayList<>();
        // Added before launch, the listener collects the emulator's messages, one of which carries
        // the address entry 4 opens.
        Message.addListener((level, title, text, e) -> messages.add(text));
        game = Emulator.toMenu();
        game.openEntry(4);
        game.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        game.waitUntil("the link", () -> messages.toString().contains("http://portal.example/gamecms/go/jpgd"));
    }
}
