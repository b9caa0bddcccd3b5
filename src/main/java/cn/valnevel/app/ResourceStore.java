/*
 * Loads images by index from resource paths into a shared array, with a byte reference count for
 * each index. retain loads an image on first use and counts it, and release drops the image once
 * the count falls to zero. The class also has helpers for random numbers, rectangle overlap and
 * bitmap-font digit drawing. saveRecords rebuilds the record store in a fixed order: sound flags,
 * each rank score as decimal text, each rank name, then the highest unlocked level. loadRecords
 * reads records back by ID from 1 in that same order into GameLoop's static fields.
 */
package cn.valnevel.app;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 资源仓库类：统一管理图片资源的加载/缓存/释放，以及存档读写。
 *
 * - 通过 refCount（引用计数）控制图片释放。
 */
public final class ResourceStore {

	// RecordStore 句柄：用于读写本地存档。
	private static RecordStore recordStore = null;
	// 全局随机数。
	private static Random random = new Random();
	// 资源路径表：存放所有可按索引加载的图片路径。
	private static String[] imagePaths = new String[33];//此资源表更新时需要更新size
    // 资源表：以索引复用图片，减少重复加载。
    public static final Image[] images = new Image[33];//此资源表更新时需要更新size，此值应与引用计数数组一致

    // 引用计数数组：控制图片卸载时机。
    private static byte[] refCounts = new byte[33];

    // 静态初始化块：集中声明资源路径。
    static {
		// Each index here is also the index into images and refCounts, and it is the key taken by
		// retain, release, ensureLoaded, getImage and drawImage.
		imagePaths[0] = "/back.png";//背景图
		imagePaths[1]="/menuback.png";//菜单背景图
		imagePaths[2]="/menubar.png";//菜单框
		imagePaths[3]="/menubox.png";
		imagePaths[4]="/menufont.png";//菜单字体
		imagePaths[5]="/menuselect.png";//菜单时的选中框
		imagePaths[6]="/updownbar.png";
		imagePaths[7]="/girlhead.png";//女游客头像
		imagePaths[8]="/command.png";
		imagePaths[9]="/0.png";
		imagePaths[10]="/hero.png";//主角
		imagePaths[11]="/tip.png";
		imagePaths[12]="/xman.png";
		imagePaths[13]="/dog.png";//狗
        imagePaths[14]="/herohead.png";//主角头像
        imagePaths[15]="/numbercount.png";
        imagePaths[16]="/g0.png";
        imagePaths[17]="/g1.png";
        imagePaths[18]="/g2.png";
        imagePaths[19]="/g3.png";

        imagePaths[20]="/g4.png";
        imagePaths[21]="/g5.png";
        imagePaths[22]="/g6.png";

        imagePaths[23]="/over.png";
        imagePaths[24]="/level.png";
        imagePaths[25]="/levelfont.png";
		imagePaths[26]="/money0.png";
		imagePaths[27]="/money1.png";
		imagePaths[28]="/msg.png";
	}
	
	/**
	 * 确保某索引的图片已经加载（人为常驻一次引用）。
	 * @param index 图片索引
	 * @return true 表示本次加载了图片；false 表示已加载
	 */
	public static boolean ensureLoaded(byte index) {
		// A reference is taken only when the slot is empty, so repeated calls on a loaded image
		// hold no more than one.
		if (images[index] == null) {
			retain(index);
			return true;
		}
		return false;
	}
	
	/**
	 * 根据索引获取图片（可能为 null，调用方需要处理未加载的情况）。
	 */
	public static Image getImage(byte index) {
		// Neither loads nor counts. The result is null until the index has been retained.
		return images[index];
	}
	
	//-------------------------------------------------
	//				--------FOR IMAGE 
	//-------------------------------------------------
	public static final void retain(int index) {
		// A load failure is printed and leaves the slot null, but the count below still rises, so
		// a matching release stays balanced.
		try {
			if ( images[index] == null) {
				images[index]=Image.createImage(ResourceStore.imagePaths[index]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refCounts[index]++;
	}

	public static final void release(int index) {

		refCounts[index]--;
		// After two retains, one release keeps the image and the second clears the slot.
		if ( refCounts[index] <= 0) {
			images[index] = null;
			System.gc();
		}
	}
	
	/**
	 * 生成一个 [0,boundry) 范围内的随机数。
	 * 说明：如果 boundry 为 0，直接返回 0。
	 */
	public static final int randomBelow(int unused, int boundry) {
		// Returns early because a modulo by zero would throw ArithmeticException.
		if (boundry == 0) {
			return 0;
		}
		// For example, nextInt gives -17 and the bound is 5: abs is 17 and 17 % 5 = 2.
		boundry = Math.abs(random.nextInt()) % boundry;
		return boundry;
	}
	
	public static final boolean isColliding(int x0, int y0, int w0,
			int h0, int x1, int y1, int w1, int h1) {
		// Compares the distance between centres with the sum of the half sizes, so touching edges
		// count as a hit. For (0,0,10,10) and (10,0,10,10), the centres 5 and 15 are 10 apart, 10
		// <= 5+5 gives true. Odd sizes lose half a pixel to integer division.
		int cx0 = x0 + (w0 / 2);
		int cy0 = y0 + (h0 / 2);
		int cx1 = x1 + (w1 / 2);
		int cy1 = y1 + (h1 / 2);
		return ((Math.abs(cx0 - cx1) <= (w0 / 2 + w1 / 2)) && (Math.abs(cy0 - cy1) <= (h0 / 2 + h1 / 2)));
	}

	/**
	 * 将数字字符串转换为字库格索引数组：'1'-'9' 对应 0-8，'-' 对应 10，其余字符（包括 '0'）对应 9。
	 */
	private static byte[] parseDigitCodes(String number) {
		// For example, "-10" becomes {10, 0, 9}.
		byte[] count = new byte[number.length()];
		for (int i = 0; i < count.length; i++) {
			switch (number.charAt(i)) {
			case '1':
				count[i] = 0;
				break;
			case '2':
				count[i] = 1;
				break;
			case '3':
				count[i] = 2;
				break;
			case '4':
				count[i] = 3;
				break;
			case '5':
				count[i] = 4;
				break;
			case '6':
				count[i] = 5;
				break;
			case '7':
				count[i] = 6;
				break;
			case '8':
				count[i] = 7;
				break;
			case '9':
				count[i] = 8;
				break;
			case '-':
				count[i] = 10;
				break;
			default:
				count[i] = 9;
				break;
			}
		}
		return count;
	}

	/**
	 * 使用位图字库绘制数字。
	 * @param numberImage 数字贴图
	 * @param g 绘制上下文
	 * @param number 数字字符串
	 * @param x 起始 X
	 * @param y 起始 Y
	 * @param charWidth 每个数字的宽度
	 * @param charHeight 每个数字的高度
	 */
	public static final void drawDigits(Image numberImage, Graphics g,
			String number, int x, int y, int charWidth, int charHeight) {
		byte[] codes = parseDigitCodes(number);
		for (int i = 0; i < codes.length; i++) {
			// Clips to one cell and shifts the strip left by code*charWidth so that only that
			// glyph shows. With charWidth 8 and code 2 at x=50, the strip is drawn at x=34. The
			// last cell's clip stays set afterwards.
			g.setClip(x, y, charWidth, charHeight);
			g.drawImage(numberImage, x - codes[i] * charWidth, y, 0);
			x += charWidth;
		}
	}

	/**
	 * 绘制至少两位的数字字符串（不足两位时在前面补第 9 格）。
	 */
	public static final void drawDigitsPadded(Image numberImage, Graphics g,
			String number, int x, int y, int charWidth, int charHeight,
			int placeHolderDigit, boolean shouldPad) {
		byte[] codes = parseDigitCodes(number);
		// Pads with cell 9, the glyph that '0' maps to, until two cells are drawn: "5" draws cells
		// 9 then 4, and strings of two or more characters get no padding.
		for (int i = 0; i < 2 - codes.length; i++) {
			g.setClip(x, y, charWidth, charHeight);
			g.drawImage(numberImage, x - charWidth * 9, y, 0);
			x += charWidth;
		}
		for (int i = 0; i < codes.length; i++) {
			g.setClip(x, y, charWidth, charHeight);
			g.drawImage(numberImage, x - codes[i] * charWidth, y, 0);
			x += charWidth;
		}
	}

	// -----------------------------
	// RMS 读档：从 RecordStore 读出分数/名字/总分
	// -----------------------------
	public static void loadRecords() {
		openStore();
		byte[] tempBuf = new byte[7];
		// Record IDs start at 1, and index moves through the same layout that saveRecords writes.
		int index = 1;
		try {
			for (int i = 0; i < tempBuf.length; i++) {
				tempBuf[i] = 0;
			}
			// An empty store only fills in default names; rankScores and the other fields keep
			// their current values.
			if (recordStore.getNumRecords() <= 0) {
				for (int i = 0; i < GameLoop.rankScores.length; i++) {
					GameLoop.rankNames[i] = GameLoop.defaultName;
				}
			} else {
				// The first record is copied straight into the soundFlags array.
				recordStore.getRecord(index++, GameLoop.soundFlags, 0);
				for (int i = 0; i < GameLoop.rankScores.length; i++) {
					for (int j = 0; j < tempBuf.length; j++) {
						tempBuf[j] = 0;
					}
					// Each score is read as decimal text into the 7-byte buffer, and only the nums
					// bytes returned are turned into a string.
					int nums = recordStore.getRecord(index++, tempBuf, 0);
					String str = new String(tempBuf, 0, nums);
					int num = Integer.parseInt(str);
					GameLoop.rankScores[i] = num;
				}
				int i;
				for (i = 0; i < GameLoop.rankScores.length; i++) {
					for (int j = 0; j < tempBuf.length; j++) {
						tempBuf[j] = 0;
					}
					int nums = recordStore.getRecord(index++, tempBuf, 0);
					GameLoop.rankNames[i] = new String(tempBuf, 0, nums);
				}
				for (i = 0; i < tempBuf.length; i++) {
					tempBuf[i] = 0;
				}
				// The last record holds the highest unlocked level.
				int nums = recordStore.getRecord(index, tempBuf, 0);
				String str = new String(tempBuf, 0, nums);
				int num = Integer.parseInt(str);
				GameLoop.unlockedLevelMax=num;
				System.gc();
			}
		} catch (Exception e) {
			// Reading stops at the first failure. Fields already read keep their new values, and
			// the rest keep their old ones.
			System.out.println("readRMS: " + e);
		}
		closeStore();
	}

	public static void saveRecords() {
		// Deleting the store first makes the new records get IDs starting at 1, in the order
		// loadRecords expects.
		deleteStore();
		openStore();
		try {
			recordStore.addRecord(GameLoop.soundFlags, 0, GameLoop.soundFlags.length);
			for (int i = 0; i < GameLoop.rankScores.length; i++) {
				byte[] r = ("" + GameLoop.rankScores[i]).getBytes();
				recordStore.addRecord(r, 0, r.length);
			}

			for (int i = 0; i < GameLoop.rankScores.length; i++) {
				// A null name is written as defaultName, so every name slot gets a record.
				if (GameLoop.rankNames[i] == null) {
					byte[] r = GameLoop.defaultName.getBytes();
					recordStore.addRecord(r, 0, r.length);
				} else {
					byte[] r = GameLoop.rankNames[i].getBytes();
					recordStore.addRecord(r, 0, r.length);
				}
			}
			byte[] r = (""+GameLoop.unlockedLevelMax).getBytes();
			recordStore.addRecord(r, 0, r.length);
			System.gc();
		} catch (Exception e) {
			System.out.println("writeRMS is err");
		}
		closeStore();
	}

	private static void openStore() {
		try {
			// The true argument creates the store if it does not exist.
			recordStore = RecordStore.openRecordStore("rwuCamping", true);
		} catch (Exception e) {
			System.out.println("openRMS: " + e);
		}
	}

	private static void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("closeRMS: " + e);
		}
	}

	private static void deleteStore() {
		// listRecordStores returns null when this suite has no stores, and then no delete is
		// attempted.
		if (RecordStore.listRecordStores() != null) {
			try {
				RecordStore.deleteRecordStore("rwuCamping");
			} catch (Exception e) {
				System.out.println("deleteRMS: " + e);
			}
		}
	}

	// -----------------------------
	// 简单便捷：绘制单张图片
	// -----------------------------
	public static void drawImage(int index, Graphics g, int x, int y) {
		// An empty slot is skipped without drawing, so an index that was never retained draws
		// nothing.
		if (images[index] != null) {
			g.drawImage(images[index], x, y, 0);
		}
	}

}
