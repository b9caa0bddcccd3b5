package cn.valnevel.app;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.service.ServiceBridge;
import app.session.OnlineSwitch;
import app.session.ScreenPainter;

/**
 * Runs the game's state machine on its own thread. Each frame, handleInput updates and draws the
 * current state into GameCanvas.backBuffer and requests a repaint. All state is static.
 */
public final class GameLoop implements Runnable {
	private static GameCanvas canvas = null;
	private static Player musicPlayer = null;
	public static boolean musicEnabled = false;
	public static byte[] soundFlags = new byte[4];
	private static boolean musicActive = false;
	private static int dialogX = 0;
	private static int dialogY = 0;
	private static int rowCount = 9;
	private static int cellWidth = 0;
	private static int cellHeight = 0;
	private static int btnWidth = 0;
	private static int btnHeight = 0;
	private static int btnOffset = 0;
	private static int btnX = 0;
	private static int btnBaseY = 0;
	private static int btnPadX = 0;
	private static int btnPadY = 0;
	private static int iconPadX = 0;
	private static int iconPadY = 0;
	private static int menuIndex = 0;
	private static boolean inGameMenu = false;
	private static int viewX = 0;
	private static int viewY = 0;
	private static int viewW = 0;
	private static int viewH = 0;
	private static int barH = 0;
	public static boolean[] hintShown = new boolean[8];
	private static byte[][] mapData = null;
	private static TileMap currentMap = null;
	private static boolean cameraMoving = false;
	private static int cameraStep = 5;
	private static int camDx = 0;
	private static int camDy = 0;
	private static int mapTop = 0;
	private static int mapOffsetY = 0;
	private static int mapViewW = 0;
	private static int mapViewH = 0;
	private static int halfViewW = 0;
	private static int halfViewH = 0;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static boolean scrollMap = false;
	private static SpriteAnimator heroSprite = null;
	/**
	 * Length of each entity state array; every state index below must stay under it.
	 */
	private static int maxEntities = 16;
	// indices into the entity state arrays
	private static byte stateX = 0;
	private static byte stateY = 1;
	private static byte stateStep = 2;
	private static byte stateAnim = 3;
	private static byte stateW = 4;
	private static byte stateH = 5;
	public static byte stateSpeedBase = 6;
	public static byte stateSight = 7;
	public static byte stateBusy = 8;
	private static byte stateTileX = 9;
	private static byte stateTileY = 10;
	private static byte stateChase = 11;
	private static byte stateRot = 12;
	private static byte stateSeenX = 13;
	private static byte stateSeenY = 14;
	private static byte stateIcon = 15;
	/**
	 * The hero's position is in view pixels, while the patrol arrays hold map pixels.
	 */
	public static int[] heroState = new int[maxEntities];
	private static SpriteAnimator xmanSprite = null;
	private static SpriteAnimator dogSprite = null;
	private static boolean hasXman = false;
	private static boolean hasDog = false;
	private static boolean justSpawned = false;
	private static byte[] spawnTile = new byte[3];
	/**
	 * Patrol record from the level file: [0] present, [1] starting facing, [2..9] four corner
	 * tiles.
	 */
	private static byte[] xmanData = new byte[10];
	private static int[] xmanState = new int[maxEntities];
	private static byte[] dogData = new byte[10];
	private static int[] dogState = new int[maxEntities];
	private static int leftX = 0;
	private static int leftY = 0;
	private static int rightX = 0;
	private static int rightY = 0;
	private static int halfBtnW = 0;
	private static int btnH = 0;
	private static int hudColor = 0x00FF00;
	private static int lifeX = 0;
	private static int lifeY = 0;
	private static int lifeW = 0;
	private static int lifeH = 0;
	private static int livesLeft = 0;
	private static int labelLifeX = 0;
	private static int labelLifeY = 0;
	private static String labelLife = "生命X";
	private static int valLifeX = 0;
	private static int valLifeY = 0;
	private static int labelLifeW = GameCanvas.font.stringWidth(labelLife);
	private static int labelLifeH = GameCanvas.font.getHeight();
	private static int digitW = 0;
	private static int digitH = 0;
	private static int score = 0;
	private static int labelScoreX = 0;
	private static int labelScoreY = 0;
	private static String labelScore = "分数：";
	private static int labelScoreW = GameCanvas.font.stringWidth(labelScore);
	private static int labelScoreH = GameCanvas.font.getHeight();
	private static int valScoreX = 0;
	private static int valScoreY = 0;
	private static int timeLeft = 30;
	private static boolean timeOver = false;
	private static int tickAcc = 0;
	private static int bonusPending = 0;
	private static int labelTimeX = 0;
	private static int labelTimeY = 0;
	private static String labelTime = "时间：";
	private static int labelTimeW = GameCanvas.font.stringWidth(labelTime);
	private static int labelTimeH = GameCanvas.font.getHeight();
	private static int valTimeX = 0;
	private static int valTimeY = 0;
	private static int dstX = 0;
	private static int dstY = 0;
	private static int firstIconX = 0;
	private static int firstIconY = 0;
	private static int secondIconX = 0;
	private static int secondIconY = 0;
	private static int stepX = 0;
	private static int stepY = 0;
	private static int firstIconSlot = 0;
	private static int secondIconSlot = 0;
	private static boolean firstIconMoving = false;
	private static boolean secondIconMoving = false;
	private static int overlayW = 0;
	private static int overlayH = 0;
	private static int overlayX = 0;
	private static int overlayY = 0;
	private static int boardCols = 7;
	private static int startX = 0;
	private static int startY = 0;
	private static int cellW = 0;
	private static int cellH = 0;
	private static int messageIndex = 0;
	private static boolean inMessage = false;
	private static boolean messageDone = false;
	private static int msgCharIndex = 0;
	private static int itemMessageBase = 8;
	private static int selectedSlot = -1;
	private static int slotCount = 0;
	private static int matchedCount = 0;
	private static boolean bonusRunning = false;
	private static int levelIndex = 0;
	public static int unlockedLevelMax = 1;
	private static int levelCursor = 0;
	private static int pendingMessage = 0;
	private static int lastSlotIdx = 0;

	/**
	 * One row per pair, with slotCount rows used. Columns as read by loadLevel: [1],[2] first
	 * tile, [3] first found, [4] message offset, [5],[6] second tile, [7] second found, [8]
	 * message offset on a match.
	 */
	private static int[][] slots = new int[boardCols][9];

	private static String[] messages = new String[] {
			"确认?", "进入帐篷可找到材料，找到2张相同的材料即可获得。", "这里没有任何东西。",
			"经过水面会使你行动速度变慢。", "穿上旱冰鞋会加快你的行动速度。", "戴上头罩会看不清周围的环境。",
			"点上蜡烛可以恢复视力。", "小心巡逻人员，进入帐篷可使她失去目标。", "这个炸弹不太冷",
			"等着飞天吧！哈哈~", "带上扳手去踢足球吧！", "哈哈，拿到扳手了！", "电线么，不够长啊。",
			"很好，这样就足够引爆用了！", "汽油？炒菜应该用不上。", "不过埋炸弹就用的上了！哈哈！",
			"遥控器，红色还是绿色是引爆？", "这下就不用打火机啦！", "手电筒的电池呢？",
			"晚上不怕黑拉！不对，我本来就不怕啊！", "炸弹说明书！太好了~有没有3S认证的？",
			"我已经迫不及待听到那美妙的爆炸声了！", "你被捉到了！", "真可惜，时间到了。",
			"敌人的建筑被成功炸毁了！", "确定返回主菜单吗？", "恭喜你的分数进入了排行！",
			"真可惜，你的分数没能进入排行榜。",
			"规定时间内找出所有相同的图片,导航键上.下.左.右和数字键2.8.4.6控制光标移动,左软键和5键:确认.右软键:返回主菜单.示例工作室,电话:0000000000;邮箱:help@support.example", "你已经无路可走了" };
	private static boolean mapLoaded = false;
	private static int enemyTargetX = 0;
	private static int enemyTargetY = 9;
	private static int enemyGoalX = 0;
	private static int enemyGoalY = 0;
	private static int xmanNextX = 0;
	private static int xmanNextY = 0;
	private static int dogTargetX = 0;
	private static int dogTargetY = 9;
	private static int dogGoalX = 0;
	private static int dogGoalY = 0;
	private static int dogNextX = 0;
	private static int dogNextY = 0;
	private static int mapW = 20;
	private static int mapH = 20;
	private static int openCount = 0;
	private static int visitedCount = 0;
	private static int openCountB = 0;
	private static int visitedCountB = 0;
	private static boolean[][] visitedA;
	private static boolean[][] visitedB;
	// per tile: [0] open flag, [1] path cost, [2] heuristic, [3] score, [4] parent direction
	private static int[][][] nodesA;
	private static int[][][] nodesB;
	private static int animFrame = 0;
	private static int animSpeed = 3;
	private static int logoX = 0;
	private static int logoY = 0;
	private static int levelX = 0;
	private static int levelY = 0;
	private static int levelIconW = 0;
	private static int levelIconH = 0;
	private static int levelRows = 7;
	private static int levelNumW = 0;
	private static int levelNumH = 0;
	private static int levelRowGap = 0;
	private static int rankSize = 5;
	public static int[] rankScores = new int[rankSize];
	public static String[] rankNames = new String[rankSize];
	public static String defaultName = "user";
	private static int helpX = 0;
	private static int helpY = 0;
	private static int helpW = 0;
	private static int helpH = 0;
	private static int helpPage = 0;
	public static int rankIndex = 0;
	public static long frameMs = 100L;

	public GameLoop(GameCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	/**
	 * Runs one state step per frame until state 3, then sleeps the rest of frameMs. Example:
	 * frameMs 100 and a 30 ms step sleep 70 ms; a step of 100 ms or more skips the sleep. State -2
	 * always sleeps frameMs / 2 + 15, 65 ms by default.
	 */
	public final void run() {
		while (GameCanvas.getState(false) != 3) {
			long startTime = System.currentTimeMillis();

			handleInput(GameCanvas.getState(false));

			long delta;
			if ((delta = System.currentTimeMillis() - startTime) < frameMs) {
				try {
					synchronized (this) {
						if (GameCanvas.getState(false) == -2) {
							Thread.sleep(frameMs / 2L + 15L);
						} else {
							Thread.sleep(frameMs - delta);
						}
					}
				} catch (InterruptedException ex) {
				}
			}
		}

		appMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Creates the looping background music once, returning at once when a player object already
	 * exists. Failures are only logged.
	 */
	private static void loadMusic() {
		try {
			if (musicPlayer != null) {
				return;
			}
			(musicPlayer = Manager.createPlayer("a".getClass().getResourceAsStream("/sound.mid"), "audio/midi")).realize();
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(-1);
		} catch (Exception ex) {
			System.out.println("loadMusic::Exception Error");
		}
	}

	private static void playMusic() {
		// loadMusic builds a player only when none exists. Any exception while starting,
		// including a missing player, is caught and logged.
		if (musicPlayer == null || musicPlayer.getState() != Player.PREFETCHED) {
			loadMusic();
		}
		try {
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("playMusic()::Failed to start player!");
		}
	}

	public static final void stopMusic() {
		// Only a playing player is stopped.
		if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
			try {
				musicPlayer.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// event 4 initialises the current state, any other value updates and draws it
	private static int handleInput(byte event) {
		if (event != 4) {
			// Key bits as used in these handlers: 1 up, 2 down, 4 left, 8 right; 16 and 32
			// confirm, with 32 the left soft key; 64 is back.
			switch (event) {
			case -6:
				if (GameCanvas.consumeKey(32, true)) {
					OnlineSwitch.startSession(score);
				} else if (GameCanvas.consumeKey(64, true)) {
					GameCanvas.pushStatePair((byte) 8, (byte) 4);
				}

				canvas.repaint();
				break;
			case -5:
				if (GameCanvas.consumeKey(32, true)) {
					if (OnlineSwitch.applyOnlineCode(GameCanvas.lastKey)) {
						GameCanvas.pushState((byte) 5);
						GameCanvas.pushState((byte) 4);
						if (!OnlineSwitch.online && OnlineSwitch.ready) {
							if (ServiceBridge.isAvailable()) {
								ServiceBridge.attachMidlet(appMIDlet.getInstance());
							}
						} else {
							OnlineSwitch.online = false;
							GameCanvas.pushState((byte) 5);
							GameCanvas.pushState((byte) 4);
						}
					}
				} else if (GameCanvas.consumeKey(64, true)) {
					OnlineSwitch.online = false;
					GameCanvas.pushState((byte) 5);
					GameCanvas.pushState((byte) 4);
				}

				canvas.repaint();
				break;
			case -4:
				if (GameCanvas.consumeKey(32, true)) {
					try {
						appMIDlet.getInstance().platformRequest("http://portal.example/gamecms/go/jpgd");
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						appMIDlet.getInstance().notifyDestroyed();
					}
				} else if (GameCanvas.consumeKey(64, true)) {
					appMIDlet.getInstance().notifyDestroyed();
				}

				canvas.repaint();
				break;
			case -3:
				if (ScreenPainter.drawSoundPrompt(GameCanvas.backBuffer)) {
					GameCanvas.pushState((byte) -2);
				}
				if (ScreenPainter.handleSoundPromptKey(GameCanvas.lastKey)) {
					GameCanvas.pushState((byte) -2);
				}

				if (GameCanvas.consumeKey(32, false)) {
					musicEnabled = true;
				} else if (GameCanvas.consumeKey(64, false)) {
					musicEnabled = false;
				}

				GameCanvas.clearKeys();
				canvas.repaint();
				break;
			case -2:
				if (ScreenPainter.drawSplash(GameCanvas.backBuffer)) {
					GameCanvas.pushState((byte) -1);
				}

				canvas.repaint();
				break;
			case -1:
				GameCanvas.pushState((byte) 5);
				GameCanvas.pushState((byte) 4);
				canvas.repaint();
				break;
			case 1:
				fillBackground(16777215);
				// Input is ignored while the camera pans. When canMove sets scrollMap, the map
				// scrolls and the hero keeps its place on screen; otherwise the hero moves. The
				// step is stateStep plus stateSpeedBase, 5 px at level start.
				if (!cameraMoving) {
					int step = heroState[stateStep] + heroState[stateSpeedBase];
					if (GameCanvas.isKeyDown(8)) {
						// stateBusy above 0 means the hero is inside a tile and hidden, so a
						// direction key tries to leave the tile instead of walking.
						if (heroState[stateBusy] > 0) {
							moveHero((byte) 2);
						} else {
							if (heroState[stateAnim] != 2) {
								heroState[stateAnim] = 2;
								heroSprite.queueSequence(2, true);
							}

							if (canMove((byte) 2)) {
								if (scrollMap) {
									scrollX += step;
								} else {
									heroState[stateX] += step;
								}
							}
						}
					} else if (GameCanvas.isKeyDown(4)) {
						if (heroState[stateBusy] > 0) {
							moveHero((byte) 3);
						} else {
							if (heroState[stateAnim] != 3) {
								heroState[stateAnim] = 3;
								heroSprite.queueSequence(3, true);
							}

							if (canMove((byte) 3)) {
								if (scrollMap) {
									scrollX -= step;
								} else {
									heroState[stateX] -= step;
								}
							}
						}
					} else if (GameCanvas.isKeyDown(1)) {
						if (heroState[stateBusy] > 0) {
							moveHero((byte) 1);
						} else {
							if (heroState[stateAnim] != 1) {
								heroState[stateAnim] = 1;
								heroSprite.queueSequence(1, true);
							}

							if (canMove((byte) 1)) {
								if (scrollMap) {
									scrollY -= step;
								} else {
									heroState[stateY] -= step;
								}
							}
						}
					} else if (GameCanvas.isKeyDown(2)) {
						if (heroState[stateBusy] > 0) {
							moveHero((byte) 0);
						} else {
							if (heroState[stateAnim] != 0) {
								heroState[stateAnim] = 0;
								heroSprite.queueSequence(0, true);
							}

							if (canMove((byte) 0)) {
								if (scrollMap) {
									scrollY += step;
								} else {
									heroState[stateY] += step;
								}
							}
						}
					} else {
						// With no key held, the walking sequence 0..3 is swapped for the standing
						// one 4..7 with the same facing.
						switch (heroState[stateAnim]) {
						case 0:
						case 4:
							heroState[stateAnim] = 4;
							heroSprite.selectSequence(4, false);
							break;
						case 1:
						case 5:
							heroState[stateAnim] = 5;
							heroSprite.selectSequence(5, false);
							break;
						case 2:
						case 6:
							heroState[stateAnim] = 6;
							heroSprite.selectSequence(6, false);
							break;
						case 3:
						case 7:
							heroState[stateAnim] = 7;
							heroSprite.selectSequence(7, false);
							break;
						default:
							break;
						}
					}
				}

				updateXman();
				updateDog();
				// Contact only counts while a patrol is chasing (stateChase above 0). collides
				// takes the patrol first and adds the scroll to the hero only.
				if (xmanState[stateChase] > 0
						&& collides(xmanState, heroState)) {
					showMessage(22);
					timeOver = true;
					heroState[stateSight] = 0;
				}

				if (dogState[stateChase] > 0
						&& collides(dogState, heroState)) {
					showMessage(22);
					timeOver = true;
					heroState[stateSight] = 0;
				}

				// Hints shown once per game: flag 0 after the first step, flag 7 when the first
				// patrol first enters the view. The level select sets all flags, so these hints
				// are skipped there.
				if (heroState[stateAnim] < 4 && !hintShown[0]) {
					showMessage(1);
					hintShown[0] = true;
				}

				if (!hintShown[7]
						&& hasXman
						&& ResourceStore.isColliding(xmanState[stateX],
								xmanState[stateY], xmanState[stateW],
								xmanState[stateH], scrollX, scrollY, mapViewW,
								mapViewH)) {
					showMessage(7);
					hintShown[7] = true;
				}

				// camDx and camDy count steps of cameraStep pixels, and the pan stops early at a
				// map edge. When it ends, a fresh level puts the hero on its spawn tile; otherwise
				// the message queued by enterTile is shown.
				if (cameraMoving) {
					if (camDx == 0 && camDy == 0) {
						cameraMoving = false;
						if (justSpawned) {
							justSpawned = false;
							heroState[stateX] = spawnTile[0]
									* TileMap.tileWidth + heroState[stateStep]
									- scrollX;
							heroState[stateY] = spawnTile[1]
									* TileMap.tileHeight + heroState[stateH]
									- scrollY;
							heroState[stateBusy] = 0;
						} else {
							showMessage(pendingMessage);
						}
					} else {
						if (camDx != 0) {
							if (camDx < 0) {
								scrollX -= cameraStep;
								++camDx;
							} else {
								scrollX += cameraStep;
								--camDx;
							}

							if (scrollX < 0) {
								scrollX = 0;
								camDx = 0;
							}

							if (scrollX > TileMap.pixelWidth - mapViewW) {
								scrollX = TileMap.pixelWidth - mapViewW;
								camDx = 0;
							}
						}

						if (camDy != 0) {
							if (camDy < 0) {
								scrollY -= cameraStep;
								++camDy;
							} else {
								scrollY += cameraStep;
								--camDy;
							}

							if (scrollY < 0) {
								scrollY = 0;
								camDy = 0;
							}

							if (scrollY > TileMap.pixelHeight - mapViewH) {
								scrollY = TileMap.pixelHeight - mapViewH;
								camDy = 0;
							}
						}
					}
				} else if (!inMessage && !bonusRunning) {
					// The clock runs only when no pan, message or bonus count is active. With
					// frameMs 100 it loses one second every 10 frames. A second after it shows 0
					// it stays at 0, queues message 23 and marks the run as lost.
					if ((tickAcc = (int) (tickAcc + frameMs)) >= 1000) {
						tickAcc = 0;
						if (--timeLeft < 0) {
							timeLeft = 0;
							showMessage(23);
							timeOver = true;
						}
					}
				}

				int sightY = 0;

				setClip(0, mapOffsetY, mapViewW, mapViewH);
				GameCanvas.backBuffer.setColor(0);
				GameCanvas.backBuffer.fillRect(0, mapOffsetY, mapViewW,
						mapViewH);
				// limited sight: only a small area around the hero is visible
				if (heroState[stateSight] > 0) {
					// The sight square applies only while heroState[stateSight] is above 0; at 0,
					// as set at level start and on capture, the whole map area is drawn. The
					// square is 50 by 50, centred horizontally on the hero, starts at stateY +
					// stateH - 25 and is trimmed to the map area. Example: mapOffsetY 20, mapViewH
					// 280 and sightY 270 give a height of 30.
					sightY = heroState[stateY] - 25 + heroState[stateH];
					int sightX = heroState[stateX] + heroState[stateW] / 2 - 25;
					int sightH = 50;
					if (sightY < mapOffsetY) {
						sightY = mapOffsetY;
					}

					if (sightY + 50 > mapOffsetY + mapViewH) {
						sightH = mapOffsetY + mapViewH - sightY;
					}

					GameCanvas.backBuffer.setClip(sightX, sightY, 50,
							sightH);
				}

				GameCanvas.backBuffer
						.drawImage(TileMap.tileSheet, 0 - scrollX, mapOffsetY
								- scrollY, 0);
				if (heroState[stateBusy] == 0) {
					heroSprite.paint(GameCanvas.backBuffer, 0
							+ heroState[stateX], mapOffsetY
							+ heroState[stateY]);
				}

				// Patrols are drawn only where they overlap the 50 by 50 sight square, or always
				// once heroState[stateSight] is 0 or less.
				if (hasXman
						&& (heroState[stateSight] <= 0 || ResourceStore
								.isColliding(xmanState[stateX], xmanState[stateY]
										- xmanState[stateH],
										xmanState[stateW], xmanState[stateH],
										scrollX + heroState[stateX] - 25, scrollY
												+ heroState[stateY] - 25
												+ heroState[stateH], 50, 50))) {
					xmanSprite.paint(GameCanvas.backBuffer, 0
							+ xmanState[stateX] - scrollX, mapOffsetY
							+ xmanState[stateY] - scrollY);
				}

				if (hasDog
						&& (heroState[stateSight] <= 0 || ResourceStore
								.isColliding(dogState[stateX], dogState[stateY]
										- dogState[stateH],
										dogState[stateW], dogState[stateH],
										scrollX + heroState[stateX] - 25, scrollY
												+ heroState[stateY] - 25
												+ heroState[stateH], 50, 50))) {
					dogSprite.paint(GameCanvas.backBuffer, 0
							+ dogState[stateX] - scrollX, mapOffsetY
							+ dogState[stateY] - scrollY);
				}

				setClip(0, 0, viewW, viewH);
				drawSprite((byte) 6, 0, 0);
				drawSprite((byte) 6, 0, 0 + viewH - barH);
				// Sheet 14 holds three life icons, and heroState[stateIcon] picks one. It is 0 at
				// load and after leaving a tile, 1 after entering one and 2 when a patrol spots
				// the hero.
				drawSpriteClip((byte) 14, lifeX - heroState[stateIcon]
						* lifeW, lifeY, lifeX, lifeY, lifeW, lifeH);
				setClip(0, 0, viewW, viewH);
				GameCanvas.backBuffer.setColor(hudColor);
				GameCanvas.backBuffer.drawString(labelLife, labelLifeX,
						labelLifeY, 0);
				ResourceStore.drawDigits(ResourceStore.getImage((byte) 15),
						GameCanvas.backBuffer, "" + livesLeft,
						valLifeX, valLifeY, digitW, digitH);
				setClip(0, 0, viewW, viewH);
				GameCanvas.backBuffer.setColor(hudColor);
				GameCanvas.backBuffer
						.drawString(labelScore, 0, labelScoreY, 0);
				ResourceStore.drawDigits(ResourceStore.getImage((byte) 15),
						GameCanvas.backBuffer, "" + score, valScoreX,
						valScoreY, digitW, digitH);
				setClip(0, 0, viewW, viewH);
				GameCanvas.backBuffer.setColor(hudColor);
				GameCanvas.backBuffer.drawString(labelTime, labelTimeX,
						labelTimeY, 0);
				// The remaining time is padded to two digits.
				ResourceStore.drawDigitsPadded(ResourceStore.getImage((byte) 15),
						GameCanvas.backBuffer, "" + timeLeft, valTimeX,
						valTimeY, digitW, digitH, 2, true);
				if (GameCanvas.consumeKey(64, true)) {
					GameCanvas.pushState((byte) 23);
				}

				if (inMessage) {
					drawMessage();
					GameCanvas.pushState((byte) 20);
					if (messageIndex == 25) {
						drawButtons(true, true);
					} else {
						drawButtons(true, false);
					}
				}

				// The found item's icon flies from the message box (startX, startY) to the top bar
				// at (dstX, dstY) in steps of stepX/stepY. It is clamped at the target and holds
				// still while a message is open. stepX is positive when the start lies right of
				// the target, which is why it is subtracted.
				if (!cameraMoving || firstIconX != startX) {
					if (firstIconMoving) {
						drawSpriteClip((byte) 7, firstIconX - firstIconSlot
								* cellW, firstIconY, firstIconX,
								firstIconY, cellW, cellH);
						if (!inMessage) {
							if (stepX > 0) {
								if (firstIconX > dstX) {
									firstIconX -= stepX;
									if (firstIconX < dstX) {
										firstIconX = dstX;
									}
								}
							} else if (firstIconX < dstX) {
								firstIconX -= stepX;
								if (firstIconX > dstX) {
									firstIconX = dstX;
								}
							}

							if (stepY > 0) {
								if (firstIconY > dstY) {
									firstIconY -= stepY;
									if (firstIconY < dstY) {
										firstIconY = dstY;
									}
								}
							} else if (firstIconY < dstY) {
								firstIconY -= stepY;
								if (firstIconY > dstY) {
									firstIconY = dstY;
								}
							}
						}
					}
				}

				if (!cameraMoving || secondIconX != startX) {
					if (secondIconMoving) {
						drawSpriteClip((byte) 7, secondIconX - secondIconSlot
								* cellW, secondIconY, secondIconX,
								secondIconY, cellW, cellH);
						if (!inMessage) {
							if (stepX > 0) {
								if (secondIconX > dstX) {
									secondIconX -= stepX;
									if (secondIconX < dstX) {
										secondIconX = dstX;
									}
								}
							} else if (secondIconX < dstX) {
								secondIconX -= stepX;
								if (secondIconX > dstX) {
									secondIconX = dstX;
									firstIconMoving = false;
									secondIconMoving = false;
								}
							}

							if (stepY > 0) {
								if (secondIconY > dstY) {
									secondIconY -= stepY;
									if (secondIconY < dstY) {
										secondIconY = dstY;
									}
								}
							} else if (secondIconY < dstY) {
								secondIconY -= stepY;
								if (secondIconY > dstY) {
									secondIconY = dstY;
								}
							}
						}
					}
				}

				canvas.repaint();
				break;
			case 5:
				GameCanvas.clearScreen(GameCanvas.backBuffer, 0);
				GameCanvas.backBuffer.drawImage(ResourceStore.getImage((byte) 0), 0, 0, 0);
				// Logo blink: with animSpeed 3 the counter runs 0..6, and the logo shows on 0 to 2
				// and is hidden on 3 to 6.
				if (animFrame < animSpeed) {
					GameCanvas.backBuffer.drawImage(ResourceStore.getImage((byte) 28), logoX, logoY, 0);
				}

				if (animFrame >= animSpeed << 1) {
					animFrame = 0;
				} else {
					++animFrame;
				}

				if (GameCanvas.consumeKey(
						GameCanvas.lastKey, true)
						&& Runtime.getRuntime().totalMemory() < 6291456L
						&& GameCanvas.keyState != 0) {
					GameCanvas.clearKeys();
					if (soundFlags[3] > 0) {
						unloadTitle();
						GameCanvas.pushStatePair((byte) 6, (byte) 4);
					} else {
						unloadTitle();
					}
				} else if (GameCanvas.lastKey != 0) {
					GameCanvas.clearKeys();
					unloadTitle();
					GameCanvas.pushStatePair((byte) 6, (byte) 4);
				}

				canvas.repaint();
				break;
			case 6:
				GameCanvas.clearScreen(null, 0);
				GameCanvas.clearScreen(null, 0);
				ResourceStore.drawImage(1, GameCanvas.backBuffer, 0, 0);
				// Rows 0..6 show menu entries 0, 1, 4, 5, 6, 7, 8. The highlight (image 5) is
				// drawn under the selected row. The clip then limits sheet 4 to one cellWidth-wide
				// label, chosen by shifting the sheet left by entry times cellWidth; labels from 4
				// on are shifted 2 px more.
				if (menuIndex == 0) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 0 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 0
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer,
						btnX
								+ btnPadX - 0 * cellWidth, btnBaseY + 0
								* (btnHeight + btnOffset) + btnPadY);
				if (menuIndex == 1) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 1 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 1
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer, btnX
						+ btnPadX - cellWidth, btnBaseY + 1
						* (btnHeight + btnOffset) + btnPadY);
				if (menuIndex == 4) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 2 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 2
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer, btnX
						+ btnPadX - 4 * cellWidth - 2, btnBaseY + 2
						* (btnHeight + btnOffset) + btnPadY);
				if (menuIndex == 5) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 3 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 3
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer, btnX
						+ btnPadX - 5 * cellWidth - 2, btnBaseY + 3
						* (btnHeight + btnOffset) + btnPadY);
				if (menuIndex == 6) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 4 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 4
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer, btnX
						+ btnPadX - 6 * cellWidth - 2, btnBaseY + 4
						* (btnHeight + btnOffset) + btnPadY);
				if (menuIndex == 7) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 5 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 5
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer, btnX
						+ btnPadX - 7 * cellWidth - 2, btnBaseY + 5
						* (btnHeight + btnOffset) + btnPadY);
				if (menuIndex == 8) {
					GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					ResourceStore.drawImage(5, GameCanvas.backBuffer,
							btnX + iconPadX,
							btnBaseY + 6 * (btnHeight + btnOffset) + iconPadY);
				}

				GameCanvas.backBuffer.setClip(btnX + btnPadX, btnBaseY + 6
						* (btnHeight + btnOffset) + btnPadY, cellWidth,
						cellHeight);
				ResourceStore.drawImage(4, GameCanvas.backBuffer, btnX
						+ btnPadX - 8 * cellWidth - 2, btnBaseY + 6
						* (btnHeight + btnOffset) + btnPadY);
				// entries 2 and 3 are not shown and are skipped
				if (GameCanvas.consumeKey(2, true)) {
					++menuIndex;
					if (menuIndex > 8) {
						menuIndex = 0;
					}

					// Checked 2 then 3, so one press down from 1 lands on 4.
					if (menuIndex == 2) {
						menuIndex = 3;
					}

					if (menuIndex == 3) {
						menuIndex = 4;
					}
				}

				if (GameCanvas.consumeKey(1, true)) {
					--menuIndex;
					if (menuIndex < 0) {
						menuIndex = 8;
					}

					// Checked 3 then 2, so one press up from 4 lands on 1.
					if (menuIndex == 3) {
						menuIndex = 2;
					}

					if (menuIndex == 2) {
						menuIndex = 1;
					}
				}

				if (GameCanvas.consumeKey(16, true)
						|| GameCanvas.consumeKey(32, true)) {
					GameCanvas.clearKeys();
					onMenuSelect(menuIndex);
				}

				canvas.repaint();
				break;
			case 8:
				if (GameCanvas.consumeKey(16, true)
						|| GameCanvas.consumeKey(32, true)) {
					saveScore();
				}

				canvas.repaint();
				break;
			case 9:
				updateLevelSelect();
				canvas.repaint();
				break;
			case 10:
				keys: {
					// Back returns to the pause menu when help was opened from it, otherwise to
					// the main menu.
					if (GameCanvas.consumeKey(64, true)) {
						helpPage = 0;
						ResourceStore.release(3);
						if (inGameMenu) {
							inGameMenu = false;
							GameCanvas.pushStatePair((byte) 23,
									(byte) 4);
							break keys;
						}
						GameCanvas.pushStatePair((byte) 6, (byte) 4);
					}

					// drawHelpText continues from msgCharIndex, so the page number only advances
					// while text remains. Up goes back to page 1 by restarting at the first
					// character.
					if (GameCanvas.consumeKey(2, true)
							&& helpPage > 0) {
						if (!messageDone) {
							++helpPage;
						}

						drawHelpText();
						drawPageNum(helpPage);
					}

					if (GameCanvas.consumeKey(1, true)
							&& helpPage > 0) {
						helpPage = 1;
						msgCharIndex = 0;
						messageDone = false;
						drawHelpText();
						drawPageNum(helpPage);
					}
				}

				canvas.repaint();
				break;
			case 11:
				updateSettings();
				canvas.repaint();
				break;
			case 12:
				if (GameCanvas.consumeKey(64, true)) {
					GameCanvas.pushStatePair((byte) 6, (byte) 4);
				}

				canvas.repaint();
				break;
			case 17:
				if (GameCanvas.consumeKey(16, true)
						|| GameCanvas.consumeKey(32, true)) {
					// Clearing a level unlocks the next one for the level select and saves it.
					// After the seventh level the run ends through saveScore.
					++levelIndex;
					if (levelIndex + 1 > unlockedLevelMax) {
						unlockedLevelMax = levelIndex + 1;
						ResourceStore.saveRecords();
					}

					if (levelIndex >= 7) {
						saveScore();
					} else {
						GameCanvas.pushStatePair((byte) 1, (byte) 4);
					}
				}

				canvas.repaint();
				break;
			case 20:
				updateMessage();
				canvas.repaint();
				break;
			case 21:
				if (GameCanvas.consumeKey(32, true)) {
					GameCanvas.pushStatePair((byte) -4,
							(byte) 4);
				} else if (GameCanvas.consumeKey(64, true)) {
					GameCanvas.pushStatePair((byte) 6,
							(byte) 4);
				}

				canvas.repaint();
				break;
			case 22:
				GameCanvas.clearScreen(GameCanvas.backBuffer, 0);
				GameCanvas.backBuffer.setColor(16777215);
				// Fixed positions fit a 240 by 320 screen.
				GameCanvas.backBuffer.drawString("返回主菜单？", 120, 160, Graphics.HCENTER | Graphics.TOP);
				GameCanvas.backBuffer.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
				GameCanvas.backBuffer.drawString("返回", 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
				if (GameCanvas.consumeKey(64, true)) {
					GameCanvas.pushStatePair((byte) 23,
							(byte) 4);
				} else if (GameCanvas.consumeKey(32, true)) {
					menuIndex = 1;
					inGameMenu = false;
					GameCanvas.pushStatePair((byte) 6, (byte) 4);
					applyMusic();
				}

				canvas.repaint();
				break;
			case 23:
				GameCanvas.clearScreen(null, 0);
				if (menuIndex == 0) {
					// The selected entry is red (0xFF0000), the others white.
					GameCanvas.backBuffer.setColor(16711680);
					GameCanvas.backBuffer.drawString("选项设定", 120,
							btnBaseY + 0 + iconPadY,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					GameCanvas.backBuffer.setColor(16777215);
					GameCanvas.backBuffer.drawString("选项设定", 120,
							btnBaseY + 0 + iconPadY,
							Graphics.HCENTER | Graphics.TOP);
				}

				if (menuIndex == 1) {
					GameCanvas.backBuffer.setColor(16711680);
					GameCanvas.backBuffer.drawString("帮助关于", 120,
							btnBaseY + (btnHeight + btnOffset) + iconPadY,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					GameCanvas.backBuffer.setColor(16777215);
					GameCanvas.backBuffer.drawString("帮助关于", 120,
							btnBaseY + (btnHeight + btnOffset) + iconPadY,
							Graphics.HCENTER | Graphics.TOP);
				}

				if (menuIndex == 2) {
					GameCanvas.backBuffer.setColor(16711680);
					GameCanvas.backBuffer.drawString("返回主菜单", 120,
							btnBaseY + (btnHeight + btnOffset << 1) + iconPadY,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					GameCanvas.backBuffer.setColor(16777215);
					GameCanvas.backBuffer.drawString("返回主菜单", 120,
							btnBaseY + (btnHeight + btnOffset << 1) + iconPadY,
							Graphics.HCENTER | Graphics.TOP);
				}

				GameCanvas.backBuffer.setColor(16777215);
				GameCanvas.backBuffer.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
				GameCanvas.backBuffer.drawString("返回", 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
				if (GameCanvas.consumeKey(2, true)
						&& ++menuIndex > 2) {
					menuIndex = 0;
				}

				if (GameCanvas.consumeKey(1, true)
						&& --menuIndex < 0) {
					menuIndex = 2;
				}

				if (GameCanvas.consumeKey(16, true)
						|| GameCanvas.consumeKey(32, true)) {
					GameCanvas.clearKeys();
					switch (menuIndex) {
					case 0:
						inGameMenu = true;
						GameCanvas.pushStatePair((byte) 11,
								(byte) 4);
						break;
					case 1:
						inGameMenu = true;
						GameCanvas.pushStatePair((byte) 10,
								(byte) 4);
						break;
					case 2:
						inGameMenu = true;
						// State 22 has no setup case below, so it is pushed without the 4.
						GameCanvas.pushState((byte) 22);
						break;
					default:
						break;
					}
				} else if (GameCanvas.consumeKey(64, true)) {
					GameCanvas.clearKeys();
					inGameMenu = false;
					// Resumes play without the setup event, so the running level keeps its state.
					GameCanvas.pushState((byte) 1);
					applyMusic();
				}

				canvas.repaint();
				break;
			default:
				break;
			}
		} else {
			switch (GameCanvas.getState(true)) {
			case -6:
				GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				GameCanvas.restoreState();
				break;
			case -5:
				GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				GameCanvas.pushState((byte) 5);
				GameCanvas.restoreState();
				break;
			case -4:
				GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				ScreenPainter.drawExitScreen(GameCanvas.backBuffer);
				GameCanvas.restoreState();
				break;
			case 1:
				// Order matters here. initFont gives digitW/digitH and initHud gives halfBtnW
				// before the HUD layout below. initBoard gives cellW and startX before the flight
				// path. heroSprite must exist before loadLevel selects its sequence.
				initFont();
				ResourceStore.retain(6);
				viewX = 0;
				viewY = 0;
				viewW = GameCanvas.screenWidth;
				viewH = GameCanvas.screenHeight;
				scrollX = 0;
				scrollY = 0;
				ResourceStore.getImage((byte) 6).getWidth();
				barH = ResourceStore.getImage((byte) 6).getHeight();
				initHud();
				initBoard();
				currentMap = new TileMap("/map" + levelIndex + ".map");
				mapTop = 0;
				mapOffsetY = 0 + barH;
				mapViewW = viewW;
				// The top and bottom bars (image 6) each take barH. Example: a height of 320 with
				// barH 20 leaves 280.
				mapViewH = viewH - (barH << 1);
				halfViewW = mapViewW / 2;
				halfViewH = mapViewH / 2;
				heroSprite = new SpriteAnimator("/hero.dat");
				heroState[stateX] = 0;
				heroState[stateY] = 25;
				heroState[stateStep] = 5;
				heroState[stateSpeedBase] = 0;
				heroState[stateAnim] = 6;
				heroState[stateW] = 14;
				heroState[stateH] = 18;
				heroState[stateSight] = 0;
				heroState[stateBusy] = 0;
				heroSprite.selectSequence(6, false);
				ResourceStore.retain(14);
				lifeW = ResourceStore.getImage((byte) 14).getWidth() / 3;
				lifeH = ResourceStore.getImage((byte) 14).getHeight();
				lifeX = halfBtnW;
				lifeY = mapOffsetY + mapViewH;
				labelLifeX = lifeX + lifeW;
				labelLifeY = lifeY + barH / 2 - labelLifeH / 2;
				valLifeX = labelLifeX + labelLifeW;
				valLifeY = lifeY + barH / 2 - digitH / 2;
				labelScoreX = 0;
				labelScoreY = barH / 2 - labelScoreH / 2;
				valScoreX = 0 + labelScoreW;
				valScoreY = barH / 2 - digitH / 2;
				valTimeX = GameCanvas.screenWidth - (digitW << 1);
				valTimeY = barH / 2 - digitH / 2;
				labelTimeX = valTimeX - labelTimeW;
				labelTimeY = barH / 2 - labelTimeH / 2;
				dstX = GameCanvas.halfWidth - cellW / 2;
				dstY = 0 + barH / 2 - cellH / 2;
				firstIconX = secondIconX = startX;
				firstIconY = secondIconY = startY;
				// The icon flight takes three frames. Example: startX 40 and dstX 110 give stepX
				// -23 by integer division.
				stepX = (firstIconX - dstX) / 3;
				stepY = (firstIconY - dstY) / 3;
				selectedSlot = -1;
				loadLevel(levelIndex);
				if (hasXman) {
					xmanSprite = new SpriteAnimator("/xman.dat");
					xmanSprite.selectSequence(xmanState[stateAnim], true);
				}

				if (hasDog) {
					dogSprite = new SpriteAnimator("/dog.dat");
					dogSprite.selectSequence(dogState[stateAnim], true);
				}

				// The camera pans to the spawn tile with the hero hidden; when the pan ends the
				// hero is placed there and stateBusy is cleared.
				justSpawned = true;
				setCenter(spawnTile[0], spawnTile[1]);
				heroState[stateBusy] = 1;
				// Sized from the map just loaded; the path search reads the dimensions from
				// mapW/mapH, set next.
				mapData = new byte[TileMap.mapHeight][TileMap.mapWidth];
				TileMap.fillCollisionMap(mapData);
				mapH = TileMap.mapHeight;
				mapW = TileMap.mapWidth;
				mapLoaded = true;
				GameCanvas.restoreState();
				break;
			case 5:
				GameCanvas.lastKey = 0;
				ResourceStore.retain(0);
				ResourceStore.retain(28);
				logoX = GameCanvas.halfWidth - ResourceStore.getImage((byte) 28).getWidth() / 2;
				logoY = GameCanvas.halfHeight - ResourceStore.getImage((byte) 28).getHeight() / 2 - 10;
				ResourceStore.retain(27);
				ResourceStore.retain(26);
				loadMusic();
				// musicActive keeps the applied setting, and the settings screen restores
				// musicEnabled from it on back.
				if (musicActive = musicEnabled) {
					playMusic();
				} else {
					System.out.println("bug?");
				}

				GameCanvas.restoreState();
				break;
			case 6:
				ResourceStore.retain(1);
				ResourceStore.retain(2);
				ResourceStore.retain(3);
				ResourceStore.retain(4);
				ResourceStore.retain(5);
				dialogX = GameCanvas.halfWidth - ResourceStore.getImage((byte) 3).getWidth() / 2;
				dialogY = GameCanvas.halfHeight - ResourceStore.getImage((byte) 3).getHeight() / 2;
				// Sheet 4 holds rowCount (9) labels side by side, one per menu entry.
				cellWidth = ResourceStore.getImage((byte) 4).getWidth() / rowCount;
				cellHeight = ResourceStore.getImage((byte) 4).getHeight();
				// The dialog height is split into rowCount - 1 rows. btnOffset is the gap above
				// each button, so rows sit btnHeight + btnOffset apart. Example: dialog 240 and
				// btnHeight 20 give rowHeight 30, btnOffset 5 and a pitch of 25.
				int rowHeight = ResourceStore.getImage((byte) 3).getHeight() / (rowCount - 1);
				btnWidth = ResourceStore.getImage((byte) 2).getWidth();
				btnHeight = ResourceStore.getImage((byte) 2).getHeight();
				btnBaseY = dialogY + rowHeight / 2 - btnHeight / 2;
				btnX = GameCanvas.halfWidth - btnWidth / 2;
				btnOffset = btnBaseY - dialogY;
				btnPadX = btnWidth / 2 - cellWidth / 2;
				btnPadY = btnHeight / 2 - cellHeight / 2;
				iconPadX = btnWidth / 2 - ResourceStore.getImage((byte) 5).getWidth() / 2;
				iconPadY = btnHeight / 2 - ResourceStore.getImage((byte) 5).getHeight() / 2;
				GameCanvas.restoreState();
				break;
			case 8:
				ResourceStore.retain(23);
				fillBackground(0);
				drawSprite((byte) 23, 0, 0);
				initHud();
				drawButtons(true, false);
				ResourceStore.release(8);
				GameCanvas.restoreState();
				break;
			case 9:
				ResourceStore.retain(24);
				ResourceStore.retain(25);
				ResourceStore.retain(2);
				ResourceStore.retain(3);
				initHud();
				dialogX = GameCanvas.halfWidth - ResourceStore.getImage((byte) 3).getWidth() / 2;
				dialogY = GameCanvas.halfHeight - ResourceStore.getImage((byte) 3).getHeight() / 2 - btnH;
				levelIconW = ResourceStore.getImage((byte) 24).getWidth();
				levelIconH = ResourceStore.getImage((byte) 24).getHeight();
				// Sheet 25 holds the digits 0 to 9.
				levelNumW = ResourceStore.getImage((byte) 25).getWidth() / 10;
				levelNumH = ResourceStore.getImage((byte) 25).getHeight();
				int levelRowHeight = ResourceStore.getImage((byte) 3).getHeight() / (levelRows - 1);
				levelY = dialogY + levelRowHeight / 2 - levelIconH / 2;
				levelX = GameCanvas.halfWidth - (levelIconW + levelNumW) / 2;
				btnWidth = ResourceStore.getImage((byte) 2).getWidth();
				btnHeight = ResourceStore.getImage((byte) 2).getHeight();
				btnBaseY = dialogY + levelRowHeight / 2 - btnHeight / 2;
				btnX = GameCanvas.halfWidth - btnWidth / 2;
				levelRowGap = btnBaseY - dialogY;
				GameCanvas.restoreState();
				break;
			case 10:
				initHud();
				initFont();
				ResourceStore.retain(1);
				ResourceStore.retain(3);
				GameCanvas.clearScreen(GameCanvas.backBuffer, 0);
				GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				drawSprite((byte) 1, 0, 0);
				drawSprite((byte) 3, dialogX, dialogY - btnH);
				String title = "帮助说明";
				int titleWidth = GameCanvas.font.stringWidth(title);
				int titleY = dialogY - btnH;
				int titleX = GameCanvas.halfWidth - titleWidth / 2;
				GameCanvas.backBuffer.setColor(hudColor);
				GameCanvas.backBuffer.drawString(title, titleX, titleY, 0);
				helpY = titleY + GameCanvas.font.getHeight();
				helpH = ResourceStore.getImage((byte) 3).getHeight() - GameCanvas.font.getHeight() - 4;
				helpW = ResourceStore.getImage((byte) 3).getWidth() - 8;
				helpX = dialogX + 4;
				msgCharIndex = 0;
				drawHelpText();
				// helpPage 0 means the text fit on one page; otherwise the first page is numbered
				// 1.
				if (messageDone) {
					helpPage = 0;
				} else {
					drawPageNum(++helpPage);
				}

				drawButtons(false, true);
				ResourceStore.release(1);
				ResourceStore.release(8);
				ResourceStore.release(15);
				GameCanvas.restoreState();
				break;
			case 11:
				initHud();
				GameCanvas.restoreState();
				break;
			case 12:
				drawRanking();
				GameCanvas.restoreState();
				break;
			case 17:
				int level = levelIndex;
				// Level pictures start at image id 16; the picture is drawn once and released at
				// once.
				ResourceStore.retain(level + 16);
				fillBackground(0);
				drawSprite((byte) (level + 16), 0, 0);
				ResourceStore.release(level + 16);
				GameCanvas.backBuffer.setColor(hudColor);
				GameCanvas.backBuffer.drawString("下一关", 0, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);
				GameCanvas.restoreState();
				break;
			case 21:
				GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				ScreenPainter.drawQuitPrompt(GameCanvas.backBuffer);
				GameCanvas.restoreState();
				break;
			case 23:
				GameCanvas.restoreState();
				break;
			default:
				break;
			}
		}

		return 0;
	}

	private static void setParentB(int tileX, int tileY, int dir) {
		nodesB[tileY][tileX][4] = dir;
	}

	private static void markVisited(int tileX, int tileY) {
		visitedA[tileY][tileX] = true;
		++visitedCount;
	}

	private static void markVisitedB(int tileX, int tileY) {
		visitedB[tileY][tileX] = true;
		++visitedCountB;
	}

	private static void openNode(int tileX, int tileY) {
		nodesA[tileY][tileX][0] = 1;
		++openCount;
	}

	private static void openNodeB(int tileX, int tileY) {
		nodesB[tileY][tileX][0] = 1;
		++openCountB;
	}

	private static void closeNode(int tileX, int tileY) {
		nodesA[tileY][tileX][0] = 0;
		--openCount;
	}

	private static void closeNodeB(int tileX, int tileY) {
		nodesB[tileY][tileX][0] = 0;
		--openCountB;
	}

	/**
	 * Tiles off the map, already closed tiles and tiles whose mapData is 1 cannot be entered. Any
	 * other mapData value is added to the path cost instead.
	 */
	private static boolean isBlocked(int tileX, int tileY) {
		if (tileX >= 0 && tileX < mapW && tileY >= 0 && tileY < mapH) {
			if (visitedA[tileY][tileX]) {
				return true;
			} else if (mapData[tileY][tileX] == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private static boolean isBlockedB(int tileX, int tileY) {
		if (tileX >= 0 && tileX < mapW && tileY >= 0 && tileY < mapH) {
			if (visitedB[tileY][tileX]) {
				return true;
			} else if (mapData[tileY][tileX] == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private static void setParent(int tileX, int tileY, int dir) {
		nodesA[tileY][tileX][4] = dir;
	}

	/**
	 * The parent direction must be set before this call, because the cost is the parent's cost
	 * plus this tile's mapData value. Direction 1 means the parent is the tile above, 2 below, 3
	 * to the left and 4 to the right; 0 leaves only the tile's own cost.
	 */
	private static void relaxNode(int tileX, int tileY, int goalX, int goalY) {
		int cost;
		switch (nodesA[tileY][tileX][4]) {
		case 1:
			cost = nodesA[tileY - 1][tileX][1] + mapData[tileY][tileX];
			break;
		case 2:
			cost = nodesA[tileY + 1][tileX][1] + mapData[tileY][tileX];
			break;
		case 3:
			cost = nodesA[tileY][tileX - 1][1] + mapData[tileY][tileX];
			break;
		case 4:
			cost = nodesA[tileY][tileX + 1][1] + mapData[tileY][tileX];
			break;
		default:
			cost = mapData[tileY][tileX];
			break;
		}

		nodesA[tileY][tileX][1] = cost;
		nodesA[tileY][tileX][2] = manhattan(tileX, tileY, goalX, goalY);
		nodesA[tileY][tileX][3] = nodesA[tileY][tileX][1]
				+ nodesA[tileY][tileX][2];
	}

	private static void relaxNodeB(int tileX, int tileY, int goalX, int goalY) {
		int cost;
		switch (nodesB[tileY][tileX][4]) {
		case 1:
			cost = nodesB[tileY - 1][tileX][1] + mapData[tileY][tileX];
			break;
		case 2:
			cost = nodesB[tileY + 1][tileX][1] + mapData[tileY][tileX];
			break;
		case 3:
			cost = nodesB[tileY][tileX - 1][1] + mapData[tileY][tileX];
			break;
		case 4:
			cost = nodesB[tileY][tileX + 1][1] + mapData[tileY][tileX];
			break;
		default:
			cost = mapData[tileY][tileX];
			break;
		}

		nodesB[tileY][tileX][1] = cost;
		nodesB[tileY][tileX][2] = manhattan(tileX, tileY, goalX, goalY);
		nodesB[tileY][tileX][3] = nodesB[tileY][tileX][1]
				+ nodesB[tileY][tileX][2];
	}

	private static int manhattan(int tileX, int tileY, int goalX, int goalY) {
		return Math.abs(tileX - goalX) + Math.abs(tileY - goalY);
	}

	/**
	 * Closes and expands the current tile, then picks the open tile with the lowest score by
	 * scanning the whole grid. best starts at 255, so a tile scoring 255 or more is never chosen,
	 * and on a tie the first tile in row order wins. The loop ends when the goal is reached or
	 * nothing is left open.
	 */
	private static void search(int tileX, int tileY, int goalX, int goalY) {
		int nextX;
		int nextY;
		for (; (tileX != goalX || tileY != goalY) && openCount != 0; tileY = nextY, tileX = nextX) {
			closeNode(tileX, tileY);
			markVisited(tileX, tileY);
			// An unopened neighbour is opened with the current tile as parent. An open one is
			// re-parented only if the way through the current tile is strictly cheaper.
			if (!isBlocked(tileX + 1, tileY)) {
				if (nodesA[tileY][tileX + 1][0] == 0) {
					openNode(tileX + 1, tileY);
					setParent(tileX + 1, tileY, 3);
					relaxNode(tileX + 1, tileY, goalX, goalY);
				} else if (nodesA[tileY][tileX + 1][0] == 1
						&& nodesA[tileY][tileX][1] + mapData[tileY][tileX + 1] < nodesA[tileY][tileX + 1][1]) {
					setParent(tileX + 1, tileY, 3);
					relaxNode(tileX + 1, tileY, goalX, goalY);
				}
			}

			if (!isBlocked(tileX - 1, tileY)) {
				if (nodesA[tileY][tileX - 1][0] == 0) {
					openNode(tileX - 1, tileY);
					setParent(tileX - 1, tileY, 4);
					relaxNode(tileX - 1, tileY, goalX, goalY);
				} else if (nodesA[tileY][tileX - 1][0] == 1
						&& nodesA[tileY][tileX][1] + mapData[tileY][tileX - 1] < nodesA[tileY][tileX - 1][1]) {
					setParent(tileX - 1, tileY, 4);
					relaxNode(tileX - 1, tileY, goalX, goalY);
				}
			}

			if (!isBlocked(tileX, tileY + 1)) {
				if (nodesA[tileY + 1][tileX][0] == 0) {
					openNode(tileX, tileY + 1);
					setParent(tileX, tileY + 1, 1);
					relaxNode(tileX, tileY + 1, goalX, goalY);
				} else if (nodesA[tileY + 1][tileX][0] == 1
						&& nodesA[tileY][tileX][1] + mapData[tileY + 1][tileX] < nodesA[tileY + 1][tileX][1]) {
					setParent(tileX, tileY + 1, 1);
					relaxNode(tileX, tileY + 1, goalX, goalY);
				}
			}

			if (!isBlocked(tileX, tileY - 1)) {
				if (nodesA[tileY - 1][tileX][0] == 0) {
					openNode(tileX, tileY - 1);
					setParent(tileX, tileY - 1, 2);
					relaxNode(tileX, tileY - 1, goalX, goalY);
				} else if (nodesA[tileY - 1][tileX][0] == 1
						&& nodesA[tileY][tileX][1] + mapData[tileY - 1][tileX] < nodesA[tileY - 1][tileX][1]) {
					setParent(tileX, tileY - 1, 2);
					relaxNode(tileX, tileY - 1, goalX, goalY);
				}
			}

			nextX = tileX;
			nextY = tileY;
			int best = 255;

			for (int row = 0; row < mapH; ++row) {
				for (int col = 0; col < mapW; ++col) {
					if (nodesA[row][col][0] == 1 && best > nodesA[row][col][3]) {
						best = nodesA[row][col][3];
						nextX = col;
						nextY = row;
					}
				}
			}
		}
	}

	/**
	 * Same as search, on nodesB and visitedB.
	 */
	private static void searchB(int tileX, int tileY, int goalX, int goalY) {
		int nextX;
		int nextY;
		for (; (tileX != goalX || tileY != goalY) && openCountB != 0; tileY = nextY, tileX = nextX) {
			closeNodeB(tileX, tileY);
			markVisitedB(tileX, tileY);
			if (!isBlockedB(tileX + 1, tileY)) {
				if (nodesB[tileY][tileX + 1][0] == 0) {
					openNodeB(tileX + 1, tileY);
					setParentB(tileX + 1, tileY, 3);
					relaxNodeB(tileX + 1, tileY, goalX, goalY);
				} else if (nodesB[tileY][tileX + 1][0] == 1
						&& nodesB[tileY][tileX][1] + mapData[tileY][tileX + 1] < nodesB[tileY][tileX + 1][1]) {
					setParentB(tileX + 1, tileY, 3);
					relaxNodeB(tileX + 1, tileY, goalX, goalY);
				}
			}

			if (!isBlockedB(tileX - 1, tileY)) {
				if (nodesB[tileY][tileX - 1][0] == 0) {
					openNodeB(tileX - 1, tileY);
					setParentB(tileX - 1, tileY, 4);
					relaxNodeB(tileX - 1, tileY, goalX, goalY);
				} else if (nodesB[tileY][tileX - 1][0] == 1
						&& nodesB[tileY][tileX][1] + mapData[tileY][tileX - 1] < nodesB[tileY][tileX - 1][1]) {
					setParentB(tileX - 1, tileY, 4);
					relaxNodeB(tileX - 1, tileY, goalX, goalY);
				}
			}

			if (!isBlockedB(tileX, tileY + 1)) {
				if (nodesB[tileY + 1][tileX][0] == 0) {
					openNodeB(tileX, tileY + 1);
					setParentB(tileX, tileY + 1, 1);
					relaxNodeB(tileX, tileY + 1, goalX, goalY);
				} else if (nodesB[tileY + 1][tileX][0] == 1
						&& nodesB[tileY][tileX][1] + mapData[tileY + 1][tileX] < nodesB[tileY + 1][tileX][1]) {
					setParentB(tileX, tileY + 1, 1);
					relaxNodeB(tileX, tileY + 1, goalX, goalY);
				}
			}

			if (!isBlockedB(tileX, tileY - 1)) {
				if (nodesB[tileY - 1][tileX][0] == 0) {
					openNodeB(tileX, tileY - 1);
					setParentB(tileX, tileY - 1, 2);
					relaxNodeB(tileX, tileY - 1, goalX, goalY);
				} else if (nodesB[tileY - 1][tileX][0] == 1
						&& nodesB[tileY][tileX][1] + mapData[tileY - 1][tileX] < nodesB[tileY - 1][tileX][1]) {
					setParentB(tileX, tileY - 1, 2);
					relaxNodeB(tileX, tileY - 1, goalX, goalY);
				}
			}

			nextX = tileX;
			nextY = tileY;
			int best = 255;

			for (int row = 0; row < mapH; ++row) {
				for (int col = 0; col < mapW; ++col) {
					if (nodesB[row][col][0] == 1 && best > nodesB[row][col][3]) {
						best = nodesB[row][col][3];
						nextX = col;
						nextY = row;
					}
				}
			}
		}
	}

	/**
	 * Same search as findPath on its own arrays, so both patrols can hold a path at once.
	 */
	private static void findPathB(int startX, int startY, int endX, int endY) {
		visitedB = null;
		nodesB = null;
		visitedB = new boolean[mapH][mapW];
		nodesB = new int[mapH][mapW][5];
		visitedCountB = 0;
		openCountB = 0;

		for (int row = 0; row < mapH; ++row) {
			for (int col = 0; col < mapW; ++col) {
				nodesB[row][col][0] = 0;
				nodesB[row][col][1] = mapData[row][col];
				nodesB[row][col][2] = Math.abs(row - endY) + Math.abs(col - endX);
				nodesB[row][col][3] = nodesB[row][col][1] + nodesB[row][col][2];
				nodesB[row][col][4] = 0;
			}
		}

		openNodeB(startX, startY);
		if (!isBlockedB(startX + 1, startY)) {
			openNodeB(startX + 1, startY);
			setParentB(startX + 1, startY, 3);
			relaxNodeB(startX + 1, startY, endX, endY);
		}

		if (!isBlockedB(startX - 1, startY)) {
			openNodeB(startX - 1, startY);
			setParentB(startX - 1, startY, 4);
			relaxNodeB(startX - 1, startY, endX, endY);
		}

		if (!isBlockedB(startX, startY + 1)) {
			openNodeB(startX, startY + 1);
			setParentB(startX, startY + 1, 1);
			relaxNodeB(startX, startY + 1, endX, endY);
		}

		if (!isBlockedB(startX, startY - 1)) {
			openNodeB(startX, startY - 1);
			setParentB(startX, startY - 1, 2);
			relaxNodeB(startX, startY - 1, endX, endY);
		}

		closeNodeB(startX, startY);
		markVisitedB(startX, startY);
		int nextX = startX;
		int nextY = startY;
		int best = 255;

		for (int row = 0; row < mapH; ++row) {
			for (int col = 0; col < mapW; ++col) {
				if (nodesB[row][col][0] == 1 && best > nodesB[row][col][3]) {
					best = nodesB[row][col][3];
					nextX = col;
					nextY = row;
				}
			}
		}

		searchB(nextX, nextY, endX, endY);
		System.gc();
	}

	/**
	 * Runs the tile search from the first point to the second. Callers pass the hero's tile (or
	 * the patrol's home corner) as the start and the patrol's own tile as the end. The parent
	 * directions left in nodesA therefore lead from the patrol's tile back towards the start, and
	 * stepPath follows them. Both arrays are rebuilt on every call; a 20 by 20 map means 2000 ints
	 * in nodesA.
	 */
	private static void findPath(int startX, int startY, int endX, int endY) {
		visitedA = null;
		nodesA = null;
		visitedA = new boolean[mapH][mapW];
		nodesA = new int[mapH][mapW][5];
		visitedCount = 0;
		openCount = 0;

		for (int row = 0; row < mapH; ++row) {
			for (int col = 0; col < mapW; ++col) {
				nodesA[row][col][0] = 0;
				nodesA[row][col][1] = mapData[row][col];
				nodesA[row][col][2] = Math.abs(row - endY) + Math.abs(col - endX);
				nodesA[row][col][3] = nodesA[row][col][1] + nodesA[row][col][2];
				nodesA[row][col][4] = 0;
			}
		}

		// The start is opened, its free neighbours are added with the start as parent, then the
		// start is closed. openCount then equals the number of open neighbours; with none, search
		// returns at once.
		openNode(startX, startY);
		if (!isBlocked(startX + 1, startY)) {
			openNode(startX + 1, startY);
			setParent(startX + 1, startY, 3);
			relaxNode(startX + 1, startY, endX, endY);
		}

		if (!isBlocked(startX - 1, startY)) {
			openNode(startX - 1, startY);
			setParent(startX - 1, startY, 4);
			relaxNode(startX - 1, startY, endX, endY);
		}

		if (!isBlocked(startX, startY + 1)) {
			openNode(startX, startY + 1);
			setParent(startX, startY + 1, 1);
			relaxNode(startX, startY + 1, endX, endY);
		}

		if (!isBlocked(startX, startY - 1)) {
			openNode(startX, startY - 1);
			setParent(startX, startY - 1, 2);
			relaxNode(startX, startY - 1, endX, endY);
		}

		closeNode(startX, startY);
		markVisited(startX, startY);
		int nextX = startX;
		int nextY = startY;
		int best = 255;

		for (int row = 0; row < mapH; ++row) {
			for (int col = 0; col < mapW; ++col) {
				if (nodesA[row][col][0] == 1 && best > nodesA[row][col][3]) {
					best = nodesA[row][col][3];
					nextX = col;
					nextY = row;
				}
			}
		}

		search(nextX, nextY, endX, endY);
		System.gc();
	}

	/**
	 * Called when the patrol has nearly crossed tile (tileX, tileY). On reaching the search's
	 * start tile there are two cases. A return trip (stateChase below zero) ends there, back to
	 * patrolling with the facing from xmanData[1]. A chase with the hero outside a tile searches
	 * again from the hero's current tile.
	 */
	private static void stepPath(int tileX, int tileY) {
		if (tileX == enemyTargetX && tileY == enemyTargetY) {
			if (xmanState[stateChase] < 0) {
				xmanState[stateChase] = 0;
				xmanState[stateAnim] = xmanData[1];
				return;
			}

			if (xmanState[stateChase] > 0 && heroState[stateBusy] == 0) {
				enemyTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
				enemyTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
				enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
				enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
				xmanNextX = enemyGoalX;
				xmanNextY = enemyGoalY;
				findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
			}
		}

		// Turns the parent direction into the next tile to walk to and the matching facing (0
		// down, 1 up, 2 right, 3 left). Direction 0 leaves xmanNextX/Y and the facing unchanged.
		switch (nodesA[tileY][tileX][4]) {
		case 1:
			xmanNextX = tileX;
			xmanNextY = tileY - 1;
			xmanState[stateAnim] = 1;
			break;
		case 2:
			xmanNextX = tileX;
			xmanNextY = tileY + 1;
			xmanState[stateAnim] = 0;
			break;
		case 3:
			xmanNextX = tileX - 1;
			xmanNextY = tileY;
			xmanState[stateAnim] = 3;
			break;
		case 4:
			xmanNextX = tileX + 1;
			xmanNextY = tileY;
			xmanState[stateAnim] = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * Same as stepPath, for the second patrol and nodesB.
	 */
	private static void stepPathB(int tileX, int tileY) {
		if (tileX == dogTargetX && tileY == dogTargetY) {
			if (dogState[stateChase] < 0) {
				dogState[stateChase] = 0;
				dogState[stateAnim] = dogData[1];
				return;
			}

			if (dogState[stateChase] > 0 && heroState[stateBusy] == 0) {
				dogTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
				dogTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
				dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
				dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
				dogNextX = dogGoalX;
				dogNextY = dogGoalY;
				findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
			}
		}

		switch (nodesB[tileY][tileX][4]) {
		case 1:
			dogNextX = tileX;
			dogNextY = tileY - 1;
			dogState[stateAnim] = 1;
			break;
		case 2:
			dogNextX = tileX;
			dogNextY = tileY + 1;
			dogState[stateAnim] = 0;
			break;
		case 3:
			dogNextX = tileX - 1;
			dogNextY = tileY;
			dogState[stateAnim] = 3;
			break;
		case 4:
			dogNextX = tileX + 1;
			dogNextY = tileY;
			dogState[stateAnim] = 2;
			break;
		default:
			break;
		}
	}

	private static void unloadTitle() {
		ResourceStore.release(0);
		ResourceStore.release(28);
		ResourceStore.release(27);
		ResourceStore.release(26);
	}

	private static void unloadMenu() {
		ResourceStore.release(1);
		ResourceStore.release(2);
		ResourceStore.release(3);
		ResourceStore.release(4);
		ResourceStore.release(5);
	}

	/**
	 * Entry 0 starts a new game at level 0 with 3 lives and moves the menu cursor to 1. Entry 1
	 * resumes the loaded level without the setup event, or opens the level select when none is
	 * loaded. Entry 4 closes the application whether or not the request succeeds.
	 */
	private static void onMenuSelect(int menuId) {
		switch (menuId) {
		case 0:
			score = 0;
			levelIndex = 0;
			livesLeft = 3;
			menuIndex = 1;

			for (int i = 0; i < hintShown.length; ++i) {
				hintShown[i] = false;
			}

			unloadMenu();
			GameCanvas.pushStatePair((byte) 1, (byte) 4);
			return;
		case 1:
			unloadMenu();
			if (!mapLoaded) {
				GameCanvas.pushStatePair((byte) 9, (byte) 4);
				return;
			}
			GameCanvas.pushState((byte) 1);
			return;
		case 2:
			if (!OnlineSwitch.online && OnlineSwitch.ready) {
				if (ServiceBridge.isAvailable()) {
					ServiceBridge.attachMidlet(appMIDlet.getInstance());
				}
			} else {
				OnlineSwitch.online = false;
				GameCanvas.pushState((byte) -5);
				GameCanvas.pushState((byte) 4);
			}

			canvas.repaint();
			return;
		case 3:
			if (!OnlineSwitch.online && OnlineSwitch.ready) {
				ServiceBridge.detachMidlet(appMIDlet.getInstance());
			} else {
				OnlineSwitch.online = false;
				GameCanvas.pushState((byte) -5);
				GameCanvas.pushState((byte) 4);
			}

			canvas.repaint();
			return;
		case 4:
			try {
				appMIDlet.getInstance().platformRequest("http://portal.example/gamecms/go/jpgd");
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			} finally {
				appMIDlet.getInstance().notifyDestroyed();
			}

			return;
		case 5:
			unloadMenu();
			GameCanvas.pushStatePair((byte) 11, (byte) 4);
			return;
		case 6:
			unloadMenu();
			GameCanvas.pushStatePair((byte) 12, (byte) 4);
			return;
		case 7:
			unloadMenu();
			GameCanvas.pushStatePair((byte) 10, (byte) 4);
			return;
		case 8:
			unloadMenu();
			GameCanvas.pushStatePair((byte) 21, (byte) 4);
			break;
		default:
			break;
		}
	}

	private static void initHud() {
		ResourceStore.retain(8);
		halfBtnW = ResourceStore.getImage((byte) 8).getWidth() / 2;
		btnH = ResourceStore.getImage((byte) 8).getHeight();
		leftX = 0;
		leftY = GameCanvas.screenHeight - btnH - 10;
		rightX = GameCanvas.screenWidth - halfBtnW;
		rightY = leftY;
	}

	/**
	 * Sheet 8 holds the two soft-key labels side by side; each is clipped to halfBtnW and drawn in
	 * its own corner.
	 */
	private static void drawButtons(boolean showSoft, boolean showMenu) {
		if (showSoft) {
			drawSpriteClip((byte) 8, 0, leftY, 0, leftY, halfBtnW, btnH);
		}

		if (showMenu) {
			drawSpriteClip((byte) 8, rightX - halfBtnW, rightY, rightX,
					rightY, halfBtnW, btnH);
		}
	}

	private static void initBoard() {
		ResourceStore.retain(11);
		ResourceStore.retain(7);
		overlayW = ResourceStore.getImage((byte) 11).getWidth();
		overlayH = ResourceStore.getImage((byte) 11).getHeight();
		overlayX = GameCanvas.halfWidth - overlayW / 2;
		overlayY = GameCanvas.halfHeight - overlayH / 2;
		// Sheet 7 holds boardCols (7) item icons, and the icon sits 3 px inside the message box.
		cellW = ResourceStore.getImage((byte) 7).getWidth() / boardCols;
		cellH = ResourceStore.getImage((byte) 7).getHeight();
		startX = overlayX + 3;
		startY = overlayY + 3;
		messageIndex = 0;
		inMessage = false;
	}

	private static void unloadBoard() {
		ResourceStore.release(11);
		ResourceStore.release(7);
	}

	/**
	 * Wraps the help text character by character, starting at msgCharIndex. It stops when the next
	 * line would reach two font lines above the bottom, leaving room for the page number, and
	 * stores where to resume. messageDone is true only when the text ran out.
	 */
	private static void drawHelpText() {
		int lineStartX = helpX;
		int x = helpX;
		int y = helpY;
		setClip(helpX, helpY, helpW, helpH);
		drawSprite((byte) 3, dialogX, dialogY - GameCanvas.font.getHeight());
		GameCanvas.backBuffer.setColor(16777215);
		int length = messages[28].length();
		int right = helpX + helpW;
		int bottom = helpY + helpH - (GameCanvas.font.getHeight() << 1);

		for (int index = msgCharIndex; index < length; ++index) {
			char ch = messages[28].charAt(index);
			int charWidth = GameCanvas.font.charWidth(ch);
			if (x + charWidth >= right) {
				x = lineStartX;
				y += GameCanvas.font.getHeight();
				if (y >= bottom) {
					messageDone = false;
					msgCharIndex = index;
					return;
				}
			}

			GameCanvas.drawChar(ch, x, y);
			x += charWidth;
		}

		messageDone = true;
	}

	private static void drawPageNum(int page) {
		String text = "第 " + page + "页";
		int textWidth = GameCanvas.font.stringWidth(text);
		int x = helpX + helpW - textWidth;
		int y = helpY + helpH - GameCanvas.font.getHeight();
		GameCanvas.backBuffer.drawString(text, x, y, 0);
	}

	/**
	 * Draws the message box for messageIndex. Messages below itemMessageBase (8) show icon frame 0,
	 * and item messages show the icon of the last tile's slot. Wrapping and resuming work as in
	 * drawHelpText.
	 */
	private static void drawMessage() {
		drawSpriteClip((byte) 11, overlayX, overlayY, overlayX, overlayY,
				overlayW, overlayH);
		if (messageIndex < itemMessageBase) {
			drawSpriteClip((byte) 7, startX, startY, startX, startY, cellW,
					cellH);
		} else {
			drawSpriteClip((byte) 7, startX - lastSlotIdx * cellW, startY,
					startX, startY, cellW, cellH);
		}

		int lineStartX = startX + cellW;
		int x = lineStartX;
		int y = startY;
		setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.backBuffer.setColor(16777215);
		int length = messages[messageIndex].length();
		int right = overlayX + overlayW - 6;
		int bottom = startY + overlayH - 6 - GameCanvas.font.getHeight();

		for (int index = msgCharIndex; index < length; ++index) {
			char ch = messages[messageIndex].charAt(index);
			int charWidth = GameCanvas.font.charWidth(ch);
			if (x + charWidth >= right) {
				x = lineStartX;
				y += GameCanvas.font.getHeight();
				if (y >= bottom) {
					messageDone = false;
					msgCharIndex = index;
					return;
				}
			}

			GameCanvas.drawChar(ch, x, y);
			x += charWidth;
		}

		messageDone = true;
	}

	/**
	 * Queues message index for display from its first character; the clock stops while inMessage
	 * is set.
	 */
	public static void showMessage(int index) {
		messageIndex = index;
		inMessage = true;
		messageDone = false;
		msgCharIndex = 0;
	}

	private static void revealSlot(int slotIndex) {
		TileMap.revealCell(1, slots[slotIndex][1], slots[slotIndex][2], 12);
		TileMap.revealCell(1, slots[slotIndex][5], slots[slotIndex][6], 12);
	}

	private static boolean hasItem(int slotIndex, boolean first) {
		if (first) {
			if (slots[slotIndex][3] > 0) {
				return true;
			}
		} else if (slots[slotIndex][7] > 0) {
			return true;
		}

		return false;
	}

	private static void setSlot(int slotIndex, boolean first, int value) {
		if (first) {
			slots[slotIndex][3] = value;
		} else {
			slots[slotIndex][7] = value;
		}
	}

	/**
	 * Starts a camera pan that centres the tile, clamped at 0 only; the far edges are clamped
	 * while panning. The distance is cut to whole steps: 23 px with cameraStep 5 gives 4 steps, 20
	 * px.
	 */
	private static void setCenter(int tileX, int tileY) {
		int centerX = tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
		int centerY = tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
		int targetX = centerX - halfViewW;
		int targetY = centerY - halfViewH;
		if (targetX < 0) {
			targetX = 0;
		}

		if (targetY < 0) {
			targetY = 0;
		}

		int distX = targetX - scrollX;
		int distY = targetY - scrollY;
		camDx = distX / cameraStep;
		camDy = distY / cameraStep;
		cameraMoving = true;
	}

	/**
	 * Called when the hero enters tile (tileX, tileY). The hero is hidden and the camera pans to
	 * the tile; the tile's message shows when the pan ends.
	 */
	public static void enterTile(int tileX, int tileY) {
		heroState[stateBusy] = 1;
		heroState[stateTileX] = tileX;
		heroState[stateTileY] = tileY;
		setCenter(heroState[stateTileX], heroState[stateTileY]);

		// The first tile of a pair selects its slot. The other tile of the selected slot completes
		// the match and reveals both tiles on the map. A tile of another slot clears both flags of
		// the selected slot. A tile outside every slot leaves pendingMessage as it was.
		for (int i = 0; i < slotCount; ++i) {
			if (tileX == slots[i][1] && tileY == slots[i][2]) {
				if (selectedSlot == -1) {
					selectedSlot = i;
					setSlot(i, true, 1);
					// The message index is the slot's byte plus itemMessageBase (8); for example, 3
					// gives messages[11].
					pendingMessage = slots[i][4] + itemMessageBase;
					firstIconSlot = i;
					firstIconMoving = true;
					secondIconMoving = false;
					firstIconX = startX;
					firstIconY = startY;
				} else if (selectedSlot == i) {
					if (hasItem(i, false)) {
						setSlot(i, true, 1);
						revealSlot(i);
						selectedSlot = -1;
						pendingMessage = slots[i][8] + itemMessageBase;
						++matchedCount;
						firstIconMoving = true;
						secondIconSlot = i;
						secondIconMoving = true;
						secondIconX = startX;
						secondIconY = startY;
					}
				} else {
					setSlot(selectedSlot, true, 0);
					setSlot(selectedSlot, false, 0);
					selectedSlot = -1;
					pendingMessage = slots[i][4] + itemMessageBase;
					secondIconSlot = i;
					firstIconMoving = true;
					secondIconMoving = true;
					secondIconX = startX;
					secondIconY = startY;
				}

				lastSlotIdx = i;
				break;
			}

			if (tileX == slots[i][5] && tileY == slots[i][6]) {
				if (selectedSlot == -1) {
					selectedSlot = i;
					setSlot(i, false, 1);
					pendingMessage = slots[i][4] + itemMessageBase;
					firstIconSlot = i;
					firstIconMoving = true;
					secondIconMoving = false;
					firstIconX = startX;
					firstIconY = startY;
				} else if (selectedSlot == i) {
					if (hasItem(i, true)) {
						setSlot(i, false, 1);
						revealSlot(i);
						selectedSlot = -1;
						pendingMessage = slots[i][8] + itemMessageBase;
						++matchedCount;
						secondIconSlot = i;
						secondIconMoving = true;
						secondIconX = startX;
						secondIconY = startY;
					}
				} else {
					setSlot(selectedSlot, true, 0);
					setSlot(selectedSlot, false, 0);
					selectedSlot = -1;
					pendingMessage = slots[i][4] + itemMessageBase;
					secondIconSlot = i;
					secondIconMoving = true;
					secondIconX = startX;
					secondIconY = startY;
				}

				lastSlotIdx = i;
				break;
			}
		}

		heroState[stateIcon] = 1;
	}

	/**
	 * Leaves the current tile towards direction (0 down, 1 up, 2 right, 3 left) by placing the
	 * hero just outside it, in view coordinates. If that point collides, stateBusy stays set and
	 * the hero remains hidden.
	 */
	private static void moveHero(byte direction) {
		int baseX = heroState[stateTileX] * TileMap.tileWidth - scrollX;
		int baseY = heroState[stateTileY] * TileMap.tileHeight - scrollY;
		switch (direction) {
		case 0:
			heroState[stateX] = baseX + TileMap.tileWidth / heroState[stateStep];
			heroState[stateY] = baseY + TileMap.tileHeight + heroState[stateH];
			break;
		case 1:
			heroState[stateX] = baseX + TileMap.tileWidth / heroState[stateStep];
			heroState[stateY] = baseY;
			break;
		case 2:
			heroState[stateX] = baseX + TileMap.tileWidth;
			heroState[stateY] = baseY + TileMap.tileHeight;
			break;
		case 3:
			heroState[stateX] = baseX - heroState[stateW] - 1;
			heroState[stateY] = baseY + TileMap.tileHeight;
			break;
		default:
			break;
		}

		if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + 1, heroState[stateY] - 1)) {
			return;
		}

		heroState[stateBusy] = 0;
		heroState[stateIcon] = 0;
		// On level 0, once slot 1 is matched, the exits from tiles (1,7) and (3,9) are guarded.
		// Leaving down, up or left needs the first tile of slots 2 to 5 found; leaving right needs
		// the first tile of slot 0. Tile (1,7) also needs slots 2 to 5 for any direction. A failed
		// exit queues message 29, which updateMessage turns into a lost life.
		if (levelIndex == 0
				&& hasItem(1, true)
				&& hasItem(1, false)
				&& (heroState[stateTileX] == 1 && heroState[stateTileY] == 7 || heroState[stateTileX] == 3
						&& heroState[stateTileY] == 9)) {
			if (heroState[stateTileX] == 1
					&& heroState[stateTileY] == 7
					&& (!hasItem(2, true) || !hasItem(3, true)
							|| !hasItem(4, true) || !hasItem(5, true))) {
				showMessage(29);
				return;
			}

			switch (direction) {
			case 0:
			case 1:
			case 3:
				if (hasItem(2, true) && hasItem(3, true) && hasItem(4, true)
						&& hasItem(5, true)) {
					return;
				}
				break;
			case 2:
				if (!hasItem(0, true)) {
					break;
				}
				return;
			default:
				return;
			}

			showMessage(29);
		}
	}

	/**
	 * Inserts score into the five-place table, highest first; lower entries move down one and the
	 * last drops out. A score equal to an entry goes below it. A score that beats none leaves the
	 * table and rankIndex unchanged. Example: [900,500,300,0,0] with 400 gives [900,500,400,300,0]
	 * and rankIndex 2.
	 */
	private static void saveScore() {
		initHud();
		initBoard();
		int newScore = score;
		int message = 27;

		for (int i = 0; i < rankScores.length; ++i) {
			if (rankScores[i] < newScore) {
				for (int j = rankScores.length - 1; j > i; --j) {
					rankNames[j] = rankNames[j - 1];
					rankScores[j] = rankScores[j - 1];
				}

				rankNames[i] = defaultName;
				rankScores[i] = newScore;
				rankIndex = i;
				message = 26;
				break;
			}
		}

		ResourceStore.saveRecords();
		fillBackground(0);
		// Message 26 (entered the table) or 27; updateMessage opens the name entry or the menu.
		showMessage(message);
		drawMessage();
		drawButtons(true, false);
		GameCanvas.pushState((byte) 20);
		ResourceStore.release(8);
	}

	/**
	 * Runs while a message box is open. Confirm first pages through the text. Once all of it is
	 * shown, the action depends on messageIndex, checked in this order:
	 */
	private static void updateMessage() {
		if (GameCanvas.consumeKey(16, true)
				|| GameCanvas.consumeKey(32, true)) {
			if (messageDone) {
				if (messageIndex == 29) {
					if (--livesLeft <= 0) {
						livesLeft = 0;
						unloadLevel();
						inMessage = false;
						GameCanvas.pushState((byte) 8);
						GameCanvas.pushState((byte) 4);
						return;
					}

					unloadLevel();
					GameCanvas.pushState((byte) 1);
					GameCanvas.pushState((byte) 4);
					return;
				}

				if (messageIndex == 0) {
					ResourceStore.saveRecords();
					GameCanvas.pushStatePair((byte) -4, (byte) 4);
					return;
				}

				if (messageIndex == 26) {
					unloadBoard();
					GameCanvas.pushStatePair((byte) 6, (byte) 15);
					appMIDlet.instance.showNameEntry();
					return;
				}

				if (messageIndex == 27) {
					unloadBoard();
					GameCanvas.pushStatePair((byte) 6, (byte) 4);
					return;
				}

				if (timeOver) {
					if (--livesLeft <= 0) {
						livesLeft = 0;
						unloadLevel();
						inMessage = false;
						GameCanvas.pushState((byte) 8);
						GameCanvas.pushState((byte) 4);
						return;
					}

					unloadLevel();
					GameCanvas.pushStatePair((byte) 1, (byte) 4);
					return;
				}

				if (messageIndex == 25) {
					inMessage = false;
					GameCanvas.pushStatePair((byte) 6, (byte) 4);
					return;
				}

				inMessage = false;
				GameCanvas.pushState((byte) 1);
				if (GameCanvas.getState(false) == 1 && messageIndex >= itemMessageBase
						&& selectedSlot != -1) {
					if (firstIconMoving && !secondIconMoving) {
						firstIconX = startX;
						firstIconY = startY;
					}

					if (secondIconMoving) {
						secondIconX = startX;
						secondIconY = startY;
					}
				}

				// When all pairs are matched, the remaining time becomes a bonus of 100 per
				// second, counted into the score below. The next confirm adds what is left and
				// moves to the level-clear screen. Example: 12 s left gives 1200, counted in 120
				// frames of 10.
				if (!bonusRunning && matchedCount >= slotCount) {
					bonusRunning = true;
					bonusPending = timeLeft * 100;
					firstIconMoving = false;
					secondIconMoving = false;
					showMessage(24);
				} else if (bonusRunning) {
					bonusRunning = false;
					score += bonusPending;
					bonusPending = 0;
					unloadLevel();
					GameCanvas.pushStatePair((byte) 17, (byte) 4);
				}
			} else {
				drawMessage();
			}
		}

		if (GameCanvas.consumeKey(64, true)) {
			if (messageIndex == 0) {
				unloadBoard();
				GameCanvas.pushStatePair((byte) 6, (byte) 4);
			}

			if (messageIndex == 25) {
				inMessage = false;
				GameCanvas.pushState((byte) 1);
				return;
			}
		}

		// count the remaining time into the score
		if (bonusRunning && bonusPending > 0) {
			// bonusPending is a multiple of 100, so steps of 10 reach exactly 0. Only the score
			// area of the top bar is redrawn.
			bonusPending -= 10;
			score += 10;
			setClip(0, 0, valScoreX + digitW * 6, viewH);
			drawSprite((byte) 6, 0, 0);
			setClip(0, 0, viewW, viewH);
			GameCanvas.backBuffer.setColor(hudColor);
			GameCanvas.backBuffer.drawString(labelScore, 0, labelScoreY,
					0);
			ResourceStore.drawDigits(ResourceStore.getImage((byte) 15), GameCanvas.backBuffer, "" + score, valScoreX,
					valScoreY, digitW, digitH);
		}
	}

	private static void initFont() {
		ResourceStore.retain(15);
		// Sheet 15 holds 11 glyphs side by side.
		digitW = ResourceStore.getImage((byte) 15).getWidth() / 11;
		digitH = ResourceStore.getImage((byte) 15).getHeight();
	}

	/**
	 * baseSpeed is not read. The result is 20% of the hero's stateStep, 1 for a step of 5.
	 */
	public static int getSpeedStep(int baseSpeed) {
		return heroState[stateStep] * 20 / 100;
	}

	/**
	 * Drops everything the level holds. mapLoaded false makes entry 1 of the main menu open the
	 * level select.
	 */
	private static void unloadLevel() {
		ResourceStore.release(15);
		ResourceStore.release(6);
		ResourceStore.release(8);
		unloadBoard();
		currentMap = null;
		heroSprite = null;
		ResourceStore.release(10);
		ResourceStore.release(9);
		if (hasXman) {
			xmanSprite = null;
			ResourceStore.release(12);
		}

		if (hasDog) {
			dogSprite = null;
			ResourceStore.release(13);
		}

		mapData = null;
		nodesA = null;
		visitedA = null;
		nodesB = null;
		visitedB = null;
		mapLoaded = false;
		System.gc();
	}

	private static void setClip(int x, int y, int clipW, int clipH) {
		GameCanvas.backBuffer.setClip(x, y, clipW, clipH);
	}

	private static void fillBackground(int color) {
		setClip(0, 0, viewW, viewH);
		GameCanvas.backBuffer.setColor(color);
		GameCanvas.backBuffer.fillRect(0, 0, viewW, viewH);
	}

	/**
	 * entityA is in map pixels and entityB (the hero) in view pixels, so only entityB gets the
	 * scroll added. Swapping the arguments changes the result.
	 */
	private static boolean collides(int[] entityA, int[] entityB) {
		return ResourceStore.isColliding(scrollX + entityB[stateX], scrollY + entityB[stateY],
				entityB[stateW], entityB[stateH],
				entityA[stateX], entityA[stateY],
				entityA[stateW], entityA[stateH]);
	}

	public static void applyMusic() {
		if (musicActive = musicEnabled) {
			playMusic();
			return;
		}
		stopMusic();
	}

	/**
	 * Moves the first patrol one frame. Patrol coordinates are map pixels with stateY at its
	 * lower edge. Hero coordinates are relative to the map view, which is why scrollX/scrollY is
	 * added to every hero value here. The route is xmanData[2..9], four corner tiles as (x, y)
	 * pairs, walked in order with stateRot as the current leg.
	 */
	private static void updateXman() {
		if (hasXman) {
			int step = xmanState[stateStep] + xmanState[stateSpeedBase];
			int waypoint;
			if (xmanState[stateRot] == 3) {
				waypoint = 2;
			} else {
				// Index of the corner this leg ends at: stateRot 0, 1, 2, 3 gives 4, 6, 8 and then
				// 2, closing the loop.
				waypoint = (xmanState[stateRot] + 1 << 1) + 2;
			}

			switch (xmanState[stateAnim]) {
			case 0:
				int limit;
				// stateChase is 0 while patrolling, positive while chasing and -100 while
				// walking back to the route. Spotting sets it to 1500, and each frame the hero
				// spends inside a tile takes 100 off. The chase is therefore dropped after 15 such
				// frames, 1.5 s at the default 100 ms frame.
				if (xmanState[stateChase] == 0) {
					// The spotting box is stateSight pixels deep (50 for this patrol at load) and
					// lies towards the facing side. The hero only counts while outside a tile.
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], xmanState[stateX], xmanState[stateY] - xmanState[stateH] + xmanState[stateSight], xmanState[stateW], xmanState[stateSight])) {
						xmanState[stateChase] = 1500;
						xmanState[stateSeenX] = scrollX + heroState[stateX];
						xmanState[stateSeenY] = scrollY + heroState[stateY];
						enemyTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
						enemyTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
						enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
						enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
						xmanNextX = enemyGoalX;
						xmanNextY = enemyGoalY;
						findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						heroState[stateIcon] = 2;
					}

					// Turns once the next step would take the lower edge past the bottom of the
					// corner tile. Each leg must run along one axis, since turnXman picks the
					// facing from a single coordinate comparison.
					limit = xmanData[waypoint + 1] * TileMap.tileHeight;
					if (xmanState[stateY] + step > limit + TileMap.tileHeight) {
						turnXman();
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateY] += step;
				} else {
					if (heroState[stateBusy] > 0 && xmanState[stateChase] != -100) {
						xmanState[stateChase] -= 100;
						if (xmanState[stateChase] <= 0) {
							xmanState[stateChase] = -100;
							enemyTargetX = xmanData[2];
							enemyTargetY = xmanData[3];
							enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
							enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
							// Snaps the patrol to the grid (left edge, tile bottom) before
							// searching its way home, so the tile arithmetic stays on whole tiles.
							xmanState[stateX] = enemyGoalX * TileMap.tileWidth;
							xmanState[stateY] = enemyGoalY * TileMap.tileHeight + TileMap.tileHeight;
							xmanNextX = enemyGoalX;
							xmanNextY = enemyGoalY;
							findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						} else {
							xmanSprite.queueSequence(xmanState[stateAnim], true);
						}

						return;
					}

					// Within two steps of the far edge of the target tile, take the last step and
					// ask stepPath for the next tile.
					if (xmanState[stateY] + (step << 1) >= (xmanNextY + 1) * TileMap.tileHeight) {
						xmanState[stateY] += step;
						stepPath(xmanNextX, xmanNextY);
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateY] += step;
				}
				break;
			case 1:
				if (xmanState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], xmanState[stateX], xmanState[stateY] - xmanState[stateSight], xmanState[stateW], xmanState[stateSight])) {
						xmanState[stateChase] = 1500;
						xmanState[stateSeenX] = scrollX + heroState[stateX];
						xmanState[stateSeenY] = scrollY + heroState[stateY];
						enemyTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
						enemyTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
						enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
						enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
						xmanNextX = enemyGoalX;
						xmanNextY = enemyGoalY;
						findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						heroState[stateIcon] = 2;
					}

					limit = xmanData[waypoint + 1] * TileMap.tileHeight;
					if (xmanState[stateY] - step - xmanState[stateH] < limit) {
						turnXman();
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateY] -= step;
				} else {
					if (heroState[stateBusy] > 0 && xmanState[stateChase] != -100) {
						xmanState[stateChase] -= 100;
						if (xmanState[stateChase] <= 0) {
							xmanState[stateChase] = -100;
							enemyTargetX = xmanData[2];
							enemyTargetY = xmanData[3];
							enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
							enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
							xmanState[stateX] = enemyGoalX * TileMap.tileWidth;
							xmanState[stateY] = enemyGoalY * TileMap.tileHeight + TileMap.tileHeight;
							xmanNextX = enemyGoalX;
							xmanNextY = enemyGoalY;
							findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						} else {
							xmanSprite.queueSequence(xmanState[stateAnim], true);
						}

						return;
					}

					if (xmanState[stateY] - (step << 1) - xmanState[stateH] <= xmanNextY * TileMap.tileHeight) {
						xmanState[stateY] -= step;
						stepPath(xmanNextX, xmanNextY);
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateY] -= step;
				}
				break;
			case 2:
				if (xmanState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], xmanState[stateX], xmanState[stateY] - xmanState[stateH], xmanState[stateSight], xmanState[stateH])) {
						xmanState[stateChase] = 1500;
						// Only the sideways cases add 2 to the patrol's speed when it spots the
						// hero.
						xmanState[stateSpeedBase] = 2;
						xmanState[stateSeenX] = scrollX + heroState[stateX];
						xmanState[stateSeenY] = scrollY + heroState[stateY];
						// The +1/-1 here and +2/-2 in the other directions nudge the sampled point
						// inside the sprite before dividing into tiles.
						enemyTargetX = (scrollX + heroState[stateX] + 1) / TileMap.tileWidth;
						enemyTargetY = (scrollY + heroState[stateY] - 1) / TileMap.tileHeight;
						enemyGoalX = (xmanState[stateX] + 1) / TileMap.tileWidth;
						enemyGoalY = (xmanState[stateY] - 1) / TileMap.tileHeight;
						xmanNextX = enemyGoalX;
						xmanNextY = enemyGoalY;
						findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						heroState[stateIcon] = 2;
					}

					limit = xmanData[waypoint] * TileMap.tileWidth;
					if (xmanState[stateX] + step + xmanState[stateW] > limit + TileMap.tileWidth) {
						turnXman();
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateX] += step;
				} else {
					if (heroState[stateBusy] > 0 && xmanState[stateChase] != -100) {
						xmanState[stateChase] -= 100;
						if (xmanState[stateChase] <= 0) {
							xmanState[stateChase] = -100;
							enemyTargetX = xmanData[2];
							enemyTargetY = xmanData[3];
							enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
							enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
							xmanState[stateX] = enemyGoalX * TileMap.tileWidth;
							xmanState[stateY] = enemyGoalY * TileMap.tileHeight + TileMap.tileHeight;
							xmanNextX = enemyGoalX;
							xmanNextY = enemyGoalY;
							findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						} else {
							xmanSprite.queueSequence(xmanState[stateAnim], true);
						}

						return;
					}

					if (xmanState[stateX] + (step << 1) + xmanState[stateW] >= (xmanNextX + 1) * TileMap.tileWidth) {
						xmanState[stateX] += step;
						stepPath(xmanNextX, xmanNextY);
						xmanSprite.selectSequenceOnce(xmanState[stateAnim]);
						return;
					}

					xmanState[stateX] += step;
				}
				break;
			case 3:
				if (xmanState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], xmanState[stateX] + xmanState[stateW] - xmanState[stateSight], xmanState[stateY] - xmanState[stateH], xmanState[stateSight], xmanState[stateH])) {
						xmanState[stateChase] = 1500;
						xmanState[stateSpeedBase] = 2;
						xmanState[stateSeenX] = scrollX + heroState[stateX];
						xmanState[stateSeenY] = scrollY + heroState[stateY];
						enemyTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
						enemyTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
						enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
						enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
						xmanNextX = enemyGoalX;
						xmanNextY = enemyGoalY;
						findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						heroState[stateIcon] = 2;
					}

					limit = xmanData[waypoint] * TileMap.tileWidth;
					if (xmanState[stateX] - step < limit) {
						turnXman();
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateX] -= step;
				} else {
					if (heroState[stateBusy] > 0 && xmanState[stateChase] != -100) {
						xmanState[stateChase] -= 100;
						if (xmanState[stateChase] <= 0) {
							xmanState[stateChase] = -100;
							enemyTargetX = xmanData[2];
							enemyTargetY = xmanData[3];
							enemyGoalX = (xmanState[stateX] + 2) / TileMap.tileWidth;
							enemyGoalY = (xmanState[stateY] - 2) / TileMap.tileHeight;
							xmanState[stateX] = enemyGoalX * TileMap.tileWidth;
							xmanState[stateY] = enemyGoalY * TileMap.tileHeight + TileMap.tileHeight;
							xmanNextX = enemyGoalX;
							xmanNextY = enemyGoalY;
							findPath(enemyTargetX, enemyTargetY, enemyGoalX, enemyGoalY);
						} else {
							xmanSprite.queueSequence(xmanState[stateAnim], true);
						}

						return;
					}

					if (xmanState[stateX] - (step << 1) <= xmanNextX * TileMap.tileWidth) {
						xmanState[stateX] -= step;
						stepPath(xmanNextX, xmanNextY);
						xmanSprite.queueSequence(xmanState[stateAnim], true);
						return;
					}

					xmanState[stateX] -= step;
				}
				break;
			default:
				break;
			}
		}
	}

	// advances the patrol to its next waypoint and faces towards it
	private static void turnXman() {
		int next;
		int current;
		// The facing follows from the corner just reached and the next one. The same x means
		// vertical movement, down if the next y is larger; otherwise right when the next x is
		// larger. Example: corners (2,3) then (2,8) give facing 0, down.
		++xmanState[stateRot];
		xmanState[stateRot] %= 4;
		if (xmanState[stateRot] == 3) {
			next = 2;
		} else {
			next = (xmanState[stateRot] + 1 << 1) + 2;
		}

		current = 2 + (xmanState[stateRot] << 1);
		if (xmanData[next] == xmanData[current]) {
			if (xmanData[next + 1] > xmanData[current + 1]) {
				xmanState[stateAnim] = 0;
			} else {
				xmanState[stateAnim] = 1;
			}
		} else if (xmanData[next] > xmanData[current]) {
			xmanState[stateAnim] = 2;
		} else {
			xmanState[stateAnim] = 3;
		}
	}

	/**
	 * Same rules as updateXman for the second patrol, using dogData, dogState and nodesB, with
	 * a detection depth of 55 at load.
	 */
	private static void updateDog() {
		if (hasDog) {
			int step = dogState[stateStep] + dogState[stateSpeedBase];
			int waypoint;
			if (dogState[stateRot] == 3) {
				waypoint = 2;
			} else {
				waypoint = (dogState[stateRot] + 1 << 1) + 2;
			}

			switch (dogState[stateAnim]) {
			case 0:
				int limit;
				if (dogState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], dogState[stateX], dogState[stateY] - dogState[stateH] + dogState[stateSight], dogState[stateW], dogState[stateSight])) {
						dogState[stateChase] = 1500;
						dogState[stateSeenX] = scrollX + heroState[stateX];
						dogState[stateSeenY] = scrollY + heroState[stateY];
						dogTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
						dogTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
						dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
						dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
						dogNextX = dogGoalX;
						dogNextY = dogGoalY;
						findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						heroState[stateIcon] = 2;
					}

					limit = dogData[waypoint + 1] * TileMap.tileHeight;
					if (dogState[stateY] + step > limit + TileMap.tileHeight) {
						turnDog();
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateY] += step;
				} else {
					if (heroState[stateBusy] > 0 && dogState[stateChase] != -100) {
						dogState[stateChase] -= 100;
						if (dogState[stateChase] <= 0) {
							dogState[stateChase] = -100;
							dogTargetX = dogData[2];
							dogTargetY = dogData[3];
							dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
							dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
							dogState[stateX] = dogGoalX * TileMap.tileWidth;
							dogState[stateY] = dogGoalY * TileMap.tileHeight + TileMap.tileHeight;
							dogNextX = dogGoalX;
							dogNextY = dogGoalY;
							findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						} else {
							dogSprite.queueSequence(dogState[stateAnim], true);
						}

						return;
					}

					if (dogState[stateY] + (step << 1) >= (dogNextY + 1) * TileMap.tileHeight) {
						dogState[stateY] += step;
						stepPathB(dogNextX, dogNextY);
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateY] += step;
				}
				break;
			case 1:
				if (dogState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], dogState[stateX], dogState[stateY] - dogState[stateSight], dogState[stateW], dogState[stateSight])) {
						dogState[stateChase] = 1500;
						dogState[stateSeenX] = scrollX + heroState[stateX];
						dogState[stateSeenY] = scrollY + heroState[stateY];
						dogTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
						dogTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
						dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
						dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
						dogNextX = dogGoalX;
						dogNextY = dogGoalY;
						findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						heroState[stateIcon] = 2;
					}

					limit = dogData[waypoint + 1] * TileMap.tileHeight;
					if (dogState[stateY] - step - dogState[stateH] < limit) {
						turnDog();
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateY] -= step;
				} else {
					if (heroState[stateBusy] > 0 && dogState[stateChase] != -100) {
						dogState[stateChase] -= 100;
						if (dogState[stateChase] <= 0) {
							dogState[stateChase] = -100;
							dogTargetX = dogData[2];
							dogTargetY = dogData[3];
							dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
							dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
							dogState[stateX] = dogGoalX * TileMap.tileWidth;
							dogState[stateY] = dogGoalY * TileMap.tileHeight + TileMap.tileHeight;
							dogNextX = dogGoalX;
							dogNextY = dogGoalY;
							findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						} else {
							dogSprite.queueSequence(dogState[stateAnim], true);
						}

						return;
					}

					if (dogState[stateY] - (step << 1) - dogState[stateH] <= dogNextY * TileMap.tileHeight) {
						dogState[stateY] -= step;
						stepPathB(dogNextX, dogNextY);
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateY] -= step;
				}
				break;
			case 2:
				if (dogState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], dogState[stateX], dogState[stateY] - dogState[stateH], dogState[stateSight], dogState[stateH])) {
						dogState[stateChase] = 1500;
						dogState[stateSpeedBase] = 2;
						dogState[stateSeenX] = scrollX + heroState[stateX];
						dogState[stateSeenY] = scrollY + heroState[stateY];
						dogTargetX = (scrollX + heroState[stateX] + 1) / TileMap.tileWidth;
						dogTargetY = (scrollY + heroState[stateY] - 1) / TileMap.tileHeight;
						dogGoalX = (dogState[stateX] + 1) / TileMap.tileWidth;
						dogGoalY = (dogState[stateY] - 1) / TileMap.tileHeight;
						dogNextX = dogGoalX;
						dogNextY = dogGoalY;
						findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						heroState[stateIcon] = 2;
					}

					limit = dogData[waypoint] * TileMap.tileWidth;
					if (dogState[stateX] + step + dogState[stateW] > limit + TileMap.tileWidth) {
						turnDog();
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateX] += step;
				} else {
					if (heroState[stateBusy] > 0 && dogState[stateChase] != -100) {
						dogState[stateChase] -= 100;
						if (dogState[stateChase] <= 0) {
							dogState[stateChase] = -100;
							dogTargetX = dogData[2];
							dogTargetY = dogData[3];
							dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
							dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
							dogState[stateX] = dogGoalX * TileMap.tileWidth;
							dogState[stateY] = dogGoalY * TileMap.tileHeight + TileMap.tileHeight;
							dogNextX = dogGoalX;
							dogNextY = dogGoalY;
							findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						} else {
							dogSprite.queueSequence(dogState[stateAnim], true);
						}

						return;
					}

					if (dogState[stateX] + (step << 1) + dogState[stateW] >= (dogNextX + 1) * TileMap.tileWidth) {
						dogState[stateX] += step;
						stepPathB(dogNextX, dogNextY);
						dogSprite.selectSequenceOnce(dogState[stateAnim]);
						return;
					}

					dogState[stateX] += step;
				}
				break;
			case 3:
				if (dogState[stateChase] == 0) {
					if (heroState[stateBusy] == 0 && ResourceStore.isColliding(scrollX + heroState[stateX], scrollY + heroState[stateY] - heroState[stateH], heroState[stateW], heroState[stateH], dogState[stateX] + dogState[stateW] - dogState[stateSight], dogState[stateY] - dogState[stateH], dogState[stateSight], dogState[stateH])) {
						dogState[stateChase] = 1500;
						dogState[stateSpeedBase] = 2;
						dogState[stateSeenX] = scrollX + heroState[stateX];
						dogState[stateSeenY] = scrollY + heroState[stateY];
						dogTargetX = (scrollX + heroState[stateX] + 2) / TileMap.tileWidth;
						dogTargetY = (scrollY + heroState[stateY] - 2) / TileMap.tileHeight;
						dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
						dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
						dogNextX = dogGoalX;
						dogNextY = dogGoalY;
						findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						heroState[stateIcon] = 2;
					}

					limit = dogData[waypoint] * TileMap.tileWidth;
					if (dogState[stateX] - step < limit) {
						turnDog();
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateX] -= step;
				} else {
					if (heroState[stateBusy] > 0 && dogState[stateChase] != -100) {
						dogState[stateChase] -= 100;
						if (dogState[stateChase] <= 0) {
							dogState[stateChase] = -100;
							dogTargetX = dogData[2];
							dogTargetY = dogData[3];
							dogGoalX = (dogState[stateX] + 2) / TileMap.tileWidth;
							dogGoalY = (dogState[stateY] - 2) / TileMap.tileHeight;
							dogState[stateX] = dogGoalX * TileMap.tileWidth;
							dogState[stateY] = dogGoalY * TileMap.tileHeight + TileMap.tileHeight;
							dogNextX = dogGoalX;
							dogNextY = dogGoalY;
							findPathB(dogTargetX, dogTargetY, dogGoalX, dogGoalY);
						} else {
							dogSprite.queueSequence(dogState[stateAnim], true);
						}

						return;
					}

					if (dogState[stateX] - (step << 1) <= dogNextX * TileMap.tileWidth) {
						dogState[stateX] -= step;
						stepPathB(dogNextX, dogNextY);
						dogSprite.queueSequence(dogState[stateAnim], true);
						return;
					}

					dogState[stateX] -= step;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same as turnXman, for dogData and dogState.
	 */
	private static void turnDog() {
		int next;
		int current;
		++dogState[stateRot];
		dogState[stateRot] %= 4;
		if (dogState[stateRot] == 3) {
			next = 2;
		} else {
			next = (dogState[stateRot] + 1 << 1) + 2;
		}

		current = 2 + (dogState[stateRot] << 1);
		if (dogData[next] == dogData[current]) {
			if (dogData[next + 1] > dogData[current + 1]) {
				dogState[stateAnim] = 0;
			} else {
				dogState[stateAnim] = 1;
			}
		} else if (dogData[next] > dogData[current]) {
			dogState[stateAnim] = 2;
		} else {
			dogState[stateAnim] = 3;
		}
	}

	private static void unloadLevelSelect() {
		ResourceStore.release(24);
		ResourceStore.release(25);
		ResourceStore.release(2);
		ResourceStore.release(3);
		ResourceStore.release(8);
		System.gc();
	}

	/**
	 * unlockedLevelMax is capped at levelRows (7) and must be at least 1 for the cursor modulo.
	 * Starting a level here resets score and lives and sets every hint flag.
	 */
	private static void updateLevelSelect() {
		GameCanvas.clearScreen(GameCanvas.backBuffer, 0);
		int rowY = levelY;
		if (unlockedLevelMax > levelRows) {
			unlockedLevelMax = levelRows;
		}

		drawSprite((byte) 3, dialogX, dialogY);

		for (int i = 0; i < unlockedLevelMax; ++i) {
			setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (i == levelCursor) {
				drawSprite((byte) 2, btnX, btnBaseY + i * (levelRowGap + btnHeight));
			}

			drawSprite((byte) 24, levelX, rowY);
			ResourceStore.drawDigits(ResourceStore.getImage((byte) 25), GameCanvas.backBuffer, "" + (i + 1),
					levelX + levelIconW, rowY, levelNumW, levelNumH);
			rowY += levelRowGap + btnHeight;
		}

		drawButtons(true, true);
		if (GameCanvas.consumeKey(2, true)) {
			levelCursor = ++levelCursor % unlockedLevelMax;
		}

		if (GameCanvas.consumeKey(1, true)) {
			levelCursor = --levelCursor < 0 ? unlockedLevelMax - 1 : levelCursor;
		}

		if (GameCanvas.consumeKey(16, true)
				|| GameCanvas.consumeKey(32, true)) {
			unloadLevelSelect();
			score = 0;
			levelIndex = levelCursor;
			livesLeft = 3;

			for (int i = 0; i < hintShown.length; ++i) {
				hintShown[i] = true;
			}

			GameCanvas.pushStatePair((byte) 1, (byte) 4);
		}

		if (GameCanvas.consumeKey(64, true)) {
			unloadLevelSelect();
			GameCanvas.pushStatePair((byte) 6, (byte) 4);
		}
	}

	/**
	 * Reads the resource named "/" plus levelNo. It holds a slot count, nine bytes per slot, three
	 * spawn bytes (tile x, tile y, facing 0..3), ten bytes for each patrol (presence flag, facing,
	 * four corner tiles) and the time limit in seconds. slots has room for boardCols (7) entries.
	 * A read error is only logged, and values already read stay.
	 */
	private static void loadLevel(int levelNo) {
		DataInputStream dis = new DataInputStream("a".getClass()
				.getResourceAsStream("/" + levelNo));

		try {
			slotCount = dis.readByte();
			matchedCount = 0;

			for (int i = 0; i < slotCount; ++i) {
				for (int j = 0; j < 9; ++j) {
					slots[i][j] = dis.readByte();
				}
			}

			for (int i = 0; i < 3; ++i) {
				spawnTile[i] = dis.readByte();
			}

			heroState[stateX] = spawnTile[0] * TileMap.tileWidth + heroState[stateStep];
			heroState[stateY] = spawnTile[1] * TileMap.tileHeight + heroState[stateH];
			// Facing 0..3 selects standing sequence 4..7.
			heroState[stateAnim] = spawnTile[2] + 4;
			heroSprite.selectSequence(heroState[stateAnim], false);
			heroState[stateIcon] = 0;

			for (int i = 0; i < xmanData.length; ++i) {
				xmanData[i] = dis.readByte();
			}

			if (hasXman = xmanData[0] > 0) {
				xmanState[stateW] = heroState[stateW];
				xmanState[stateH] = heroState[stateH];
				xmanState[stateX] = xmanData[2] * TileMap.tileWidth;
				xmanState[stateY] = xmanData[3] * TileMap.tileHeight + TileMap.tileHeight;
				xmanState[stateStep] = heroState[stateStep];
				xmanState[stateSpeedBase] = 0;
				xmanState[stateChase] = 0;
				xmanState[stateAnim] = xmanData[1];
				xmanState[stateSight] = 50;
			}

			for (int i = 0; i < dogData.length; ++i) {
				dogData[i] = dis.readByte();
			}

			if (hasDog = dogData[0] > 0) {
				dogState[stateW] = heroState[stateW];
				dogState[stateH] = heroState[stateH];
				dogState[stateX] = dogData[2] * TileMap.tileWidth;
				dogState[stateY] = dogData[3] * TileMap.tileHeight + TileMap.tileHeight;
				dogState[stateStep] = heroState[stateStep];
				dogState[stateSpeedBase] = 0;
				dogState[stateChase] = 0;
				dogState[stateAnim] = dogData[1];
				dogState[stateSight] = 55;
			}

			timeLeft = dis.readByte();
			tickAcc = 0;
			bonusRunning = false;
			timeOver = false;
			firstIconMoving = false;
			secondIconMoving = false;
			selectedSlot = -1;
			dis.close();
		} catch (Exception exception) {
			System.out.println("read level is err");
		}
		// from the second level on, the item positions are shuffled
		int[] partners = new int[slotCount];
		// partners is a rotation of 0..slotCount-1 from a random start, going up or down. Each slot
		// then swaps one of its tiles with the opposite tile of slot partners[i]. Example: 4 slots,
		// start 2, going up gives 2, 3, 0, 1.
		if (levelNo > 0) {
			int start = ResourceStore.randomBelow(0, slotCount);
			if (start >= slotCount) {
				start = slotCount - 1;
			}

			if (ResourceStore.randomBelow(0, 100) > 50) {
				for (int i = 0; i < slotCount; ++i) {
					partners[i] = start++;
					start %= slotCount;
				}
			} else {
				for (int i = 0; i < slotCount; ++i) {
					partners[i] = start--;
					if (start < 0) {
						start = slotCount - 1;
					}
				}
			}

			for (int i = 0; i < slotCount; ++i) {
				int roll = ResourceStore.randomBelow(0, 100);
				int tileX;
				int tileY;
				if (roll > 50) {
					tileX = slots[i][1];
					tileY = slots[i][2];
					slots[i][1] = slots[partners[i]][5];
					slots[i][2] = slots[partners[i]][6];
					slots[partners[i]][5] = tileX;
					slots[partners[i]][6] = tileY;
				} else {
					tileX = slots[i][5];
					tileY = slots[i][6];
					slots[i][5] = slots[partners[i]][1];
					slots[i][6] = slots[partners[i]][2];
					slots[partners[i]][1] = tileX;
					slots[partners[i]][2] = tileY;
				}
			}
		}
	}

	private static void drawRanking() {
		initHud();
		initFont();
		ResourceStore.retain(1);
		ResourceStore.retain(3);
		GameCanvas.clearScreen(GameCanvas.backBuffer, 0);
		GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		drawSprite((byte) 1, 0, 0);
		drawSprite((byte) 3, dialogX, dialogY - btnH);
		String title = "排行榜";
		int titleWidth = GameCanvas.font.stringWidth(title);
		int titleY = dialogY - btnH;
		int titleX = GameCanvas.halfWidth - titleWidth / 2;
		GameCanvas.backBuffer.setColor(hudColor);
		GameCanvas.backBuffer.drawString(title, titleX, titleY, 0);
		int nameWidth = GameCanvas.font.stringWidth(defaultName);
		int rowY = titleY + GameCanvas.font.getHeight();
		int scoreWidth = digitW * 6;
		int rowX = GameCanvas.halfWidth - nameWidth / 2 - scoreWidth / 2 - 10;

		for (int i = 0; i < rankScores.length; ++i) {
			GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			if (rankNames[i] == null) {
				rankNames[i] = defaultName;
			}

			GameCanvas.backBuffer.drawString(rankNames[i], rowX, rowY, 0);
			ResourceStore.drawDigits(ResourceStore.getImage((byte) 15), GameCanvas.backBuffer, "" + rankScores[i],
					rowX + nameWidth + 10, rowY, digitW, digitH);
			rowY += GameCanvas.font.getHeight();
		}

		drawButtons(false, true);
		ResourceStore.release(1);
		ResourceStore.release(3);
		ResourceStore.release(8);
		ResourceStore.release(15);
	}

	/**
	 * Checks two corner points of the hero box at the next position (stateY is the lower edge)
	 * and the view bounds. On success it also sets scrollMap, which the caller reads to scroll the
	 * map rather than move the hero. That happens when the hero is past the middle of the view in
	 * that direction and the map has room to scroll.
	 */
	private static boolean canMove(byte direction) {
		int step = heroState[stateStep] + heroState[stateSpeedBase];
		switch (direction) {
		case 0:
			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + 1, heroState[stateY] + step
					- 1)) {
				return false;
			}

			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + heroState[stateW], heroState[stateY]
					+ step - 1)) {
				return false;
			}

			if (heroState[stateY] + step > mapViewH) {
				return false;
			}

			if (scrollY + mapViewH + step <= TileMap.pixelHeight
					&& heroState[stateY] > mapViewH / 2) {
				scrollMap = true;
			} else {
				scrollMap = false;
			}

			return true;
		case 1:
			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + 1, heroState[stateY] - step
					- heroState[stateH])) {
				return false;
			}

			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + heroState[stateW], heroState[stateY]
					- step - heroState[stateH])) {
				return false;
			}

			if (heroState[stateY] - step - heroState[stateH] < 0) {
				return false;
			}

			if (scrollY > 0 && heroState[stateY] < mapViewH / 2) {
				scrollMap = true;
			} else {
				scrollMap = false;
			}

			return true;
		case 2:
			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + step + heroState[stateW], heroState[stateY]
					- 1)) {
				return false;
			}

			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] + step + heroState[stateW], heroState[stateY]
					- heroState[stateH])) {
				return false;
			}

			if (heroState[stateX] + step + heroState[stateW] > mapViewW) {
				return false;
			}

			if (scrollX + mapViewW + step <= TileMap.pixelWidth
					&& heroState[stateX] > mapViewW / 2) {
				scrollMap = true;
			} else {
				scrollMap = false;
			}

			return true;
		case 3:
			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] - step, heroState[stateY] - 1)) {
				return false;
			}

			if (TileMap.collideAt(scrollX, scrollY, heroState[stateX] - step, heroState[stateY]
					- heroState[stateH])) {
				return false;
			}

			if (heroState[stateX] - step < 0) {
				return false;
			}

			if (scrollX > 0 && heroState[stateX] < mapViewW / 2) {
				scrollMap = true;
			} else {
				scrollMap = false;
			}

			return true;
		default:
			return false;
		}
	}

	private static void drawSprite(byte imageId, int x, int y) {
		drawSpriteTo(imageId, GameCanvas.backBuffer, x, y, false, 0, 0, 0, 0);
	}

	private static void drawSpriteClip(byte imageId, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		drawSpriteTo(imageId, GameCanvas.backBuffer, x, y, true, clipX, clipY, clipW, clipH);
	}

	private static void drawSpriteTo(byte imageId, Graphics g, int x, int y, boolean clip, int clipX, int clipY, int clipW, int clipH) {
		if (clip) {
			g.setClip(clipX, clipY, clipW, clipH);
		}

		ResourceStore.drawImage(imageId, g, x, y);
	}

	private static void releaseButtonsAndGc() {
		ResourceStore.release(8);
		System.gc();
	}

	/**
	 * Left or right toggles musicEnabled as a preview. Back restores it from musicActive, and
	 * confirm applies it.
	 */
	private static void updateSettings() {
		GameCanvas.clearScreen(GameCanvas.backBuffer, 0);
		GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		GameCanvas.backBuffer.setColor(16777215);
		GameCanvas.backBuffer.drawString("游戏设置", GameCanvas.halfWidth - 30, 10, 0);
		GameCanvas.backBuffer.drawString("音乐     " + (musicEnabled ? "开" : "关"), GameCanvas.halfWidth - 30,
				GameCanvas.halfHeight - GameCanvas.font.getHeight() / 2, 0);
		drawButtons(true, true);
		if (GameCanvas.consumeKey(64, true)) {
			musicEnabled = musicActive;
			releaseButtonsAndGc();
			if (inGameMenu) {
				inGameMenu = false;
				GameCanvas.pushStatePair((byte) 23, (byte) 4);
				return;
			}
			GameCanvas.pushStatePair((byte) 6, (byte) 4);
		}

		if (GameCanvas.consumeKey(32, true)) {
			if (musicActive = musicEnabled) {
				playMusic();
			} else {
				stopMusic();
			}

			releaseButtonsAndGc();
			if (inGameMenu) {
				inGameMenu = false;
				GameCanvas.pushStatePair((byte) 23, (byte) 4);
				return;
			}
			GameCanvas.pushStatePair((byte) 6, (byte) 4);
		}

		if (GameCanvas.isKeyDown(4)
				|| GameCanvas.isKeyDown(8)) {
			GameCanvas.clearKeys();
			musicEnabled = !musicEnabled;
		}

		canvas.repaint();
	}
}
