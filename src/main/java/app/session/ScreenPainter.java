package app.session;

import javax.microedition.lcdui.Graphics;

import cn.valnevel.app.GameCanvas;

/**
 * The screens around the game itself: the sound prompt, the splash, the quit prompt and the exit
 * screen. Each is drawn into the given Graphics in the layout of the back-to-menu prompt: the
 * question in the middle, the left soft key's label bottom left and the right one's bottom right.
 */
public final class ScreenPainter {
    // 65 ms a frame on the splash, so about two seconds.
    private static final int splashFrameCount = 30;
    private static int splashFrames = 0;

    private static void drawPrompt(Graphics g, String question, String left, String right) {
        GameCanvas.clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString(question, 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.drawString(left, 0, 318, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Asks whether to turn the music on; true once a soft key is held.
     */
    public static boolean drawSoundPrompt(Graphics g) {
        drawPrompt(g, "是否开启音乐？", "是", "否");
        return (GameCanvas.keyState & (32 | 64)) != 0;
    }

    public static boolean handleSoundPromptKey(int keyCode) {
        return keyCode == -6 || keyCode == -7;
    }

    /**
     * Counts its calls; true once the splash has shown for splashFrameCount frames.
     */
    public static boolean drawSplash(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString("示例工作室", 120, 160, Graphics.HCENTER | Graphics.TOP);
        return ++splashFrames >= splashFrameCount;
    }

    public static void drawExitScreen(Graphics g) {
        drawPrompt(g, "更多精彩游戏？", "确定", "退出");
    }

    public static void drawQuitPrompt(Graphics g) {
        drawPrompt(g, "确定退出游戏？", "确定", "返回");
    }
}
