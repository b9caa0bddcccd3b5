/*
 * Runs the MIDlet lifecycle and the ranking name-entry form. startApp creates one GameCanvas and
 * shows it, or shows the rank form while the canvas reports state 15. showNameEntry builds that
 * form, and commandAction returns to the canvas, restores its state, pushes the state pair (6, 4)
 * and drops the form.
 */
package cn.valnevel.app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class appMIDlet extends MIDlet implements CommandListener {
    private static GameCanvas mainScreen = null;
    private static Form rankForm = null;
    private static TextField nameField = null;
    private static Display display = null;
    /**
     * Lets the first startApp skip restoreState; every later startApp that shows the canvas
     * restores its state.
     */
    private static boolean firstStart = true;
    public static appMIDlet instance = null;

    public appMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public void startApp() {
        if (mainScreen == null) {
            mainScreen = new GameCanvas();
        }
        // While getState reports 15, rankForm is shown instead of the canvas and restoreState is
        // not called.
        if (GameCanvas.getState(false) != 15) {
            display.setCurrent(mainScreen);
            if (firstStart) {
                firstStart = false;
                return;
            }
            GameCanvas.restoreState();
            return;
        }
        display.setCurrent(rankForm);
    }

    /**
     * Dispatch is by label, so the labels must match the ones built in showNameEntry. Both
     * branches end the same way. Only the confirm label stores the name into rankNames[rankIndex].
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getLabel() == "确定") {
            String playerName = nameField.getString();
            GameLoop.rankNames[GameLoop.rankIndex] = playerName;
            display.setCurrent(mainScreen);
            GameCanvas.restoreState();
            GameCanvas.pushStatePair((byte) 6, (byte) 4);
            // Nulling the form and field releases them for collection; showNameEntry builds fresh
            // ones on each call.
            nameField = null;
            rankForm = null;
            System.gc();
        } else if (cmd.getLabel() == "取消") {
            display.setCurrent(mainScreen);
            GameCanvas.restoreState();
            GameCanvas.pushStatePair((byte) 6, (byte) 4);
            nameField = null;
            rankForm = null;
            System.gc();
        }
    }

    public final void showNameEntry() {
        rankForm = new Form("排行榜");
        Command command = new Command("确定", Command.BACK, 1);
        Command command2 = new Command("取消", Command.SCREEN, 2);
        // Input is limited to 4 characters, and the constraint value 4 equals TextField.URL.
        nameField = new TextField("请输入名字(4个):", "", 4, 4);
        rankForm.addCommand(command);
        rankForm.addCommand(command2);
        rankForm.append(nameField);
        display.setCurrent(rankForm);
        rankForm.setCommandListener(this);
    }

    /**
     * Returns the most recently constructed instance, or null before any construction.
     */
    public static MIDlet getInstance() {
        return instance;
    }
}
