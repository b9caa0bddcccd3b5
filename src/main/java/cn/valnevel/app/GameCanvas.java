/*
 * Sets up a full-screen canvas whose drawing all goes into one fixed 240x320 off-screen image,
 * which paint copies to the display. Key presses and releases are folded into the static bitmask
 * keyState, which game code polls through isKeyDown, consumeKey and clearKeys. A two-slot byte
 * array keeps the current screen state and the one before it, and pushState shifts the current
 * value into the backup slot. The constructor sets the starting states and loads saved records
 * before it starts the GameLoop thread, so the loop sees that data from its first step.
 */
package cn.valnevel.app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画布入口类：负责输入事件处理、屏幕状态栈维护、双缓冲离屏绘制以及主循环线程启动。
 *
 * 核心职责：
 * - 维护 stateHistory 状态栈（当前/备份）。
 * - 处理按键，设置/清除 keyState 位图，并暴露辅助检测/消费接口。
 * - 在 paint 中把 backBuffer 的内容画到屏幕。
 *
 * 设计注意事项：
 * - 按键事件中同时支持标准按键与数字键。
 * - keyState/lastKey 是静态字段，可全局访问。
 */
public final class GameCanvas extends Canvas {

    // 屏幕尺寸及中心点坐标。
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Computed once at class load (240 / 2 = 120), so later changes to screenWidth do not update
     * it.
     */
    public static int halfWidth = screenWidth / 2;
    public static int halfHeight = screenHeight / 2;
    /**
     * Filled from the real canvas size in the constructor, which can differ from the fixed 240x320
     * buffer.
     */
    private static int canvasWidth = 0;
    private static int canvasHeight = 0;

    // 离屏缓冲：所有绘制先写到 backBuffer，再在 paint 中统一贴到屏幕，实现双缓冲。
    private static Image backImage;
    /**
     * backImage is assigned inside this expression, so paint draws the same image that backBuffer
     * writes into.
     */
    public static Graphics backBuffer = (backImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
    // 全局字体，应用到后缓冲的文本绘制。
    public static Font font;
    static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

    // 状态栈：第一个元素为当前状态，第二个元素为备份。
    private static byte[] stateHistory = new byte[2];

    // 输入状态管理：keyState 是按位掩码，lastKey 记录最后一次按键值。
    public static int lastKey;
    public static int keyState;

    public GameCanvas() {
		//初始化状态栈
		pushState((byte) 5);
		// The first push moves the initial 0 into backup, and this one moves 5 there, leaving
		// current -3 and backup 5.
		pushState((byte) -3);
		ResourceStore.loadRecords(); //读档

	    setFullScreenMode(true); //全屏
		// The font is set once, so all later text drawn through backBuffer uses it unless a caller
		// changes it.
		backBuffer.setFont(font);//将字体设置在后缓冲中以方便绘制文字
		
		
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Started last so that saved records and the canvas size are already in place when the
		// loop begins.
		Thread loopThread = new Thread(new GameLoop(this));
		loopThread.start();
	}

	// -----------------------------
	// 基础绘制辅助
	// -----------------------------
	public static void clearScreen(Graphics g, int color) {
		if (g == null) {
			g = backBuffer; // 若未传入画笔，默认清空离屏缓冲。
		}
		// Resets the clip to the whole buffer, so a clip left by an earlier cell-by-cell draw does
		// not limit the fill.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0); // 始终使用黑色。
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	// -----------------------------
	// 绘制输出：把离屏缓冲贴到屏幕
	// -----------------------------
	public final void paint(Graphics g) {
		// Anchor 0 places the image's top-left corner at the origin.
		g.drawImage(backImage, 0, 0, 0);
	}
	
	// -----------------------------
	// 按键输入：将多种按键映射到统一的标志位
	// 位含义：1 上，2 下，4 左，8 右，0x10 确认，0x20 左软键，0x40 右软键
	// -----------------------------
	public final void keyPressed(int keyCode) {
        // 记录最后一次按键。
		lastKey = keyCode;
		// Exact codes are checked first: the digit keys and the negative codes -1 to -7, which
		// many devices send for arrows, fire and soft keys.
		switch (keyCode) {
		case KEY_NUM2:
		case -1:
			keyState |= 1;
			break;
		case KEY_NUM8:
		case -2:
			keyState |= 2;
			break;
		case KEY_NUM4:
		case -3:
			keyState |= 4;
			break;
		case KEY_NUM6:
		case -4:
			keyState |= 8;
			break;
		case KEY_NUM5:
		case -5:
			keyState |= 0x10; // 数字键 5 与 fire 共同映射到确认位。
			break;
		case -6:
			keyState |= 0x20; // 左软键
			break;
		case -7:
			keyState |= 0x40; // 右软键
			break;
		// These keys are matched here and ignored, so they never reach the game-action mapping
		// below.
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM3:
		case KEY_STAR:
			break;
		case KEY_POUND:
			break;
		default: {
			// Any other code is mapped by its game action. For example, a device-specific arrow
			// code that reports LEFT sets bit 4.
			switch (getGameAction(keyCode)) {
			case UP:
				keyState |= 1;
				break;
			case FIRE:
				keyState |= 0x10;
				break;
			case LEFT:
				keyState |= 4;
				break;
			case RIGHT:
				keyState |= 8;
				break;
			case DOWN:
				keyState |= 2;
				break;
			}			
		}
		}
	}
	
	// -----------------------------
	// 按键输入：与 keyPressed 对应，负责清除对应标志位
	// -----------------------------
	public final void keyReleased(int keyCode) {
		lastKey = keyCode;		
	
		switch (keyCode) {
		case KEY_NUM2:
		case -1:
			keyState &= ~1;
			break;
		case KEY_NUM8:
		case -2:
			keyState &= ~2;
			break;
		case KEY_NUM4:
		case -3:
			keyState &= ~4;
			break;
		case KEY_NUM6:
		case -4:
			keyState &= ~8;
			break;
		case KEY_NUM5:
		case -5:
			keyState &= ~0x10;
			break;
		case -6:
			keyState &= ~0x20;
			break;
		case -7:
			keyState &= ~0x40;
			break;
		default:
			switch (getGameAction(keyCode)) {
			case UP:
				keyState &= ~1;
				break;
			case DOWN:
				keyState &= ~2;
				break;
			case LEFT:
				keyState &= ~4;
				break;
			case RIGHT:
				keyState &= ~8;
				break;
			case FIRE:
				keyState &= ~0x10;
				break;
			}
		}
	}

	// -----------------------------
	// 输入辅助：简化状态层读取和消费键位
	// -----------------------------
	public static boolean isKeyDown(int key) {
		// Every bit in key must be set. isKeyDown(5) is true only while up and left are both held.
		return (keyState & key) == key;
	}

	/**
	 * Returns true if the keys are held. With stopAllKey set, every bit is cleared, so a key still
	 * held does not count again until it is pressed again.
	 */
	public static boolean consumeKey(int key, boolean stopAllKey) {
		if (isKeyDown(key)) {
			if(stopAllKey) {
				keyState = 0;
			} 
			return true;
		}
		return false;
	}

	public static void clearKeys() {
		keyState = 0;
	}
	
    // -----------------------------
    // 状态栈辅助：
    // 进入新的状态前，先把当前状态复制到备份槽。
    // 新的状态，将覆盖掉当前状态，备份槽的依然保留上一次状态
    // -----------------------------
	public static void pushState(byte newState) {
		//将目前状态存至备份
		stateHistory[1] = stateHistory[0];
		//设置现态
		stateHistory[0] = newState;
		// Only one level is kept: pushing A and then B leaves {B, A}, and A's earlier backup is
		// lost.
		System.out.println("备份状态：" + stateHistory[1]);
		System.out.println("当前状态：" + stateHistory[0]);
	}

	public static void pushStatePair(byte currentState, byte newState) {
		// Two pushes always leave currentState as backup and newState as current, whatever came
		// before.
		pushState(currentState);
		pushState(newState);
	}	

	public static byte getState(boolean isBackup) {
        // false 取当前状态，true 取备份状态。
		if(isBackup) {
			return stateHistory[1];
		}
		return stateHistory[0];
	}

    // 把备份状态复制回当前状态，恢复上一状态。
	public static void restoreState() {
		// The backup slot keeps its value, so afterwards both slots match and a second restore
		// changes nothing.
		stateHistory[0] = stateHistory[1];
		System.out.println("当前状态：" + stateHistory[0]);
	}

	// -----------------------------
	// 文本入口：包装真正的 drawChar，减少调用方了解缓冲细节
	// -----------------------------
	public static void drawChar(char ch, int x, int y) {
		// Anchor 0 is top-left, and the character uses the font set on backBuffer.
		backBuffer.drawChar(ch, x, y, 0);
	}

	public final void hideNotify() {
		// Clears the bit of the most recent key, so a key held while the app is hidden does not
		// stay set.
		keyReleased(lastKey);
		GameLoop.stopMusic();
		// 处于状态 1 或 20 时被切到后台，则切换到状态 23
		if (GameCanvas.getState(false) == 1 ||
		 GameCanvas.getState(false) == 20) {
			// pushState moves 1 or 20 into the backup slot, so restoreState can later return to
			// it.
			GameCanvas.pushState((byte) 23);
		}
		
	}
	
	public final void showNotify() {
		// Only music is resumed here; no screen state changes.
		GameLoop.applyMusic();
	}
}
