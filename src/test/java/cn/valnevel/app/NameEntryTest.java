/*
 * Ends games with chosen scores and answers the name form a ranked score brings up, then checks
 * the ranking table. endGameWith lets the last life time out, and answerForm fills the emulator's
 * Form and sends one of its commands through the display, as a user would.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class NameEntryTest {
    private Emulator game;

    @After
    public void tearDown() {
        game.close();
    }

    /** Plays a new game that ends with the given score, on to the message after the game-over screen. */
    private int endGameWith(int score) {
        game.openEntry(0);
        game.waitPlay();
        game.set("GameLoop", "score", score);
        game.set("GameLoop", "livesLeft", 1);
        game.set("GameLoop", "timeLeft", 1);
        // Time 1 on the last life runs out at once: message 23, the game-over screen (8), then a
        // message whose index tells ranked (26) from unranked (27).
        game.waitState(20);
        assertEquals(23, game.confirm());
        game.waitState(8);
        game.tapTo(Emulator.FIRE, 20);
        return game.getInt("GameLoop", "messageIndex");
    }

    /** On the name-entry form, types the name and gives the command with the label. */
    private void answerForm(String name, String label) throws Exception {
        game.confirm();
        game.waitState(15);
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        game.waitUntil("the form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString(name);
        // Displayable keeps its commands behind the non-public getCommands, so it is called by
        // reflection; the chosen command then runs on the display thread through callSerially,
        // like a real key press.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            Command command = (Command) c;
            if (command.getLabel().equals(label)) {
                display.getDisplay().callSerially(() -> display.commandAction(command, form));
            }
        }
        game.waitState(6);
        assertTrue(display.getCurrent() != form);
    }

    @Test
    public void aRankedScoreAsksForTheNameAndAnUnrankedOneReturnsToTheMenu() throws Exception {
        game = Emulator.toMenu();
        assertEquals(26, endGameWith(500));
        answerForm("abcd", "确定");
        assertEquals(26, endGameWith(300));
        answerForm("efgh", "取消");
        // Cancel keeps the default name user, yet 300 still takes second place.
        assertArrayEquals(new String[] {"abcd", "user", "user", "user", "user"}, (String[]) game.get("GameLoop", "rankNames"));
        assertArrayEquals(new int[] {500, 300, 0, 0, 0}, (int[]) game.get("GameLoop", "rankScores"));
        // A score of 0 is not ranked, and its message leads straight back to the menu.
        assertEquals(27, endGameWith(0));
        game.confirm();
        game.waitState(6);
    }
}
