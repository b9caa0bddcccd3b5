/*
 * Loads a frame-based sprite from a binary resource and draws it with time-driven animation. The
 * constructor parses image rectangles, sequences of (duration, cell) frames and cells built from
 * positioned parts. paint advances the current sequence's frame once its duration times timeScale
 * has elapsed. It then draws each part of that frame's cell, clipped to the part's rectangle, from
 * the image in ResourceStore.images. The select methods switch sequence and restart the frame
 * timer.
 */
package cn.valnevel.app;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    /**
     * Image index per rectangle; loading sets every entry to the single image index read from the
     * header.
     */
    private byte[] frameImages;
    /**
     * Four shorts per rectangle: paint uses [1] as clip width, [0] as clip height, and [2] and [3]
     * as the source offset within the image.
     */
    private short[][] frameRects;
    /**
     * Parts per cell, seven shorts each, of which paint reads [2] as x offset, [5] as y offset and
     * [6] as rectangle index.
     */
    private short[][][] cells;
    /**
     * sequences[seq][frame] is {duration, cell}, with the duration counted in units of timeScale
     * milliseconds.
     */
    private byte[][][] sequences;
    private short[][] extraData;
    private byte imageIndex = -1;
    private byte currentSequence = 0;
    private byte currentFrame = 0;
    private long lastFrameTime = 0;
    /**
     * Copied from GameLoop.frameMs when the class is initialised, so later changes to frameMs do
     * not reach it.
     */
    private static long timeScale = GameLoop.frameMs;
    private byte hasExtra = 0;
    private byte mode = 0;

    public SpriteAnimator(String resPath) {
        loadFrom("a".getClass().getResourceAsStream(resPath));
    }

    /**
     * The loop flag is not read, so all three select methods have the same effect: the new
     * sequence starts at frame 0 with the timer reset to now.
     */
    private void resetSequence(int seq, boolean loop) {
        this.currentSequence = (byte) seq;
        this.lastFrameTime = System.currentTimeMillis();
        this.currentFrame = 0;
    }

    public final void selectSequenceOnce(int seq) {
        // Out-of-range indices and the sequence already playing are ignored, so calling this on
        // every tick does not restart the animation.
        if (seq >= 0 && seq < this.sequences.length && seq != this.currentSequence) {
            resetSequence(seq, false);
        }
    }

    public final void queueSequence(int seq, boolean force) {
        if (seq >= 0 && seq < this.sequences.length && seq != this.currentSequence) {
            resetSequence(seq, true);
        }
    }

    public final void selectSequence(int seq, boolean force) {
        if (seq >= 0 && seq < this.sequences.length && seq != this.currentSequence) {
            resetSequence(seq, force);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        long now = System.currentTimeMillis();
        // For example, a duration byte of 3 and a timeScale of 50 advance the frame after 150 ms.
        // Only one frame advances per paint even if several durations have passed, and the timer
        // restarts from now rather than from the due time.
        if (now - this.lastFrameTime >= this.sequences[this.currentSequence][this.currentFrame][0] * timeScale) {
            this.currentFrame = (byte) (this.currentFrame + 1);
            // Wrapping to frame 0 makes every sequence loop.
            if (this.currentFrame >= this.sequences[this.currentSequence].length) {
                this.currentFrame = 0;
            }
            this.lastFrameTime = now;
        }
        byte cell = this.sequences[this.currentSequence][this.currentFrame][1];
        for (int j = 0; j < this.cells[cell].length; j++) {
            short rect = this.cells[cell][j][6];
            short dx = this.cells[cell][j][2];
            short dy = this.cells[cell][j][5];
            g.setClip(x + dx, y + dy, this.frameRects[rect][1], this.frameRects[rect][0]);
            // The image is shifted back by the rectangle's source offset, so the clip shows only
            // that region. A rectangle at source (40, 0) sized 20×30, drawn with part offset (5,
            // 8), puts image pixels 40–59 at x+5 onward.
            g.drawImage(ResourceStore.images[this.frameImages[rect]], x + dx - this.frameRects[rect][2], y + dy - this.frameRects[rect][3], 0);
        }
    }

    /**
     * Reads, in order: image index, extra flag, rectangle count, four shorts per rectangle, the
     * sequences, the cells, then the optional extra data. Any exception is printed and parsing
     * stops, leaving the later arrays unset.
     */
    private void loadFrom(InputStream inputStream) {
        if (inputStream != null) {
            try {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                this.imageIndex = dataInputStream.readByte();
                ResourceStore.ensureLoaded(this.imageIndex);
                this.hasExtra = dataInputStream.readByte();
                int rectCount = dataInputStream.readByte();
                // Only this count is widened to 0–255, so a byte of -56 becomes 200. The sequence,
                // frame, cell and part counts stay signed, and a value above 127 gives a negative
                // array size that ends loading in the catch.
                if (rectCount < 0) {
                    rectCount += 256;
                }
                this.frameRects = new short[rectCount][4];
                this.frameImages = new byte[this.frameRects.length];
                for (int rectIdx = 0; rectIdx < this.frameRects.length; rectIdx++) {
                    for (int fieldIdx = 0; fieldIdx < 4; fieldIdx++) {
                        this.frameRects[rectIdx][fieldIdx] = dataInputStream.readShort();
                    }
                    this.frameImages[rectIdx] = this.imageIndex;
                }
                this.sequences = new byte[dataInputStream.readByte()][][];
                for (int seqIdx = 0; seqIdx < this.sequences.length; seqIdx++) {
                    this.sequences[seqIdx] = new byte[dataInputStream.readByte()][];
                    for (int frameIdx = 0; frameIdx < this.sequences[seqIdx].length; frameIdx++) {
                        this.sequences[seqIdx][frameIdx] = new byte[2];
                        this.sequences[seqIdx][frameIdx][0] = dataInputStream.readByte();
                        this.sequences[seqIdx][frameIdx][1] = dataInputStream.readByte();
                    }
                }
                this.cells = new short[dataInputStream.readByte()][][];
                for (int cellIdx = 0; cellIdx < this.cells.length; cellIdx++) {
                    this.cells[cellIdx] = new short[dataInputStream.readByte()][];
                    for (int partIdx = 0; partIdx < this.cells[cellIdx].length; partIdx++) {
                        this.cells[cellIdx][partIdx] = new short[7];
                        for (int fieldIdx = 0; fieldIdx < 7; fieldIdx++) {
                            this.cells[cellIdx][partIdx][fieldIdx] = dataInputStream.readShort();
                        }
                    }
                }
                // Extra data exists only when the flag byte is positive. Mode 1 gives each entry
                // two shorts and mode 0 a counted list of shorts; any other mode leaves entries
                // null. Each stored value is one less than the value read, so 5 is stored as 4.
                if (this.hasExtra > 0) {
                    this.extraData = new short[dataInputStream.readByte()][];
                    this.mode = dataInputStream.readByte();
                    for (int extraIdx = 0; extraIdx < this.extraData.length; extraIdx++) {
                        if (this.mode == 1) {
                            this.extraData[extraIdx] = new short[2];
                            this.extraData[extraIdx][0] = dataInputStream.readShort();
                            this.extraData[extraIdx][1] = dataInputStream.readShort();
                            this.extraData[extraIdx][0]--;
                            this.extraData[extraIdx][1]--;
                        }
                        if (this.mode == 0) {
                            this.extraData[extraIdx] = new short[dataInputStream.readByte()];
                            for (int elemIdx = 0; elemIdx < this.extraData[extraIdx].length; elemIdx++) {
                                this.extraData[extraIdx][elemIdx] = dataInputStream.readShort();
                                this.extraData[extraIdx][elemIdx]--;
                            }
                        }
                    }
                }
                inputStream.close();
            } catch (Exception e) {
                System.out.println("read err");
                e.printStackTrace();
            }
        }
    }
}
