package cn.valnevel.app;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All map state is static, so constructing a TileMap replaces the map for every user. Tiles are
 * fixed at 25×25 pixels.
 */
public final class TileMap {
    private static byte tileSheetIndex = 0;
    private static boolean hasSecondLayer = false;
    private static byte secondaryIndex = 0;
    private static byte[][][] tileLayers;
    public static int pixelWidth = 0;
    public static int pixelHeight = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int tileWidth = 25;
    public static int tileHeight = 25;
    public static Image tileSheet = null;
    private static Graphics canvasGraphics = null;

    public TileMap(String path) {
        loadMap(getClass().getResourceAsStream(path));
        buildMapImage();
    }

    /**
     * Renders both layers into one offscreen image of the whole map; for example, 20×16 tiles
     * gives 500×400 pixels. A value v>0 uses sheet column v-1, and 0 is empty. Layer 1 is drawn
     * only when the map has it.
     */
    private static void buildMapImage() {
        tileSheet = Image.createImage(mapWidth * tileWidth, mapHeight * tileHeight);
        canvasGraphics = tileSheet.getGraphics();
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                int layer0Val = tileLayers[0][row][col] - 1;
                if (layer0Val >= 0) {
                    drawTile(canvasGraphics, col * tileWidth, row * tileHeight, layer0Val * tileWidth, 0);
                }
                int layer1Val = hasSecondLayer ? tileLayers[1][row][col] - 1 : -1;
                if (layer1Val >= 0) {
                    drawTile(canvasGraphics, col * tileWidth, row * tileHeight, layer1Val * tileWidth, 0);
                }
            }
        }
    }

    /**
     * tileArray must be at least [mapHeight][mapWidth]. Each cell becomes 1 for a layer-0 value of
     * 10 or a layer-1 value of 11 or 12, and 0 otherwise.
     */
    public static void fillCollisionMap(byte[][] tileArray) {
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                byte layer0 = tileLayers[0][row][col];
                if (layer0 == 10) {
                    tileArray[row][col] = 1;
                } else {
                    tileArray[row][col] = 0;
                }
                byte layer1 = hasSecondLayer ? tileLayers[1][row][col] : 0;
                if (layer1 == 11 || layer1 == 12) {
                    tileArray[row][col] = 1;
                }
            }
        }
    }

    /**
     * The sheet is a single row. sheetX shifts it left and the clip keeps one tile, so sheetX of 50
     * shows sheet pixels 50–74.
     */
    private static void drawTile(Graphics graphics, int x, int y, int sheetX, int sheetY) {
        graphics.setClip(x, y, tileWidth, tileHeight);
        graphics.drawImage(ResourceStore.images[tileSheetIndex], x - sheetX, y, 0);
    }

    /**
     * The cell's layer-1 tile becomes 12 and the cell is repainted; layer and tile are not read.
     */
    public static void revealCell(int layer, int col, int row, int tile) {
        tileLayers[1][row][col] = 12;
        redrawCell(col, row);
    }

    /**
     * Paints the cell's layer-0 tile, or the white of a new map image where layer 0 is empty, then
     * its layer-1 tile, so a cleared layer-1 tile vanishes.
     */
    private static void redrawCell(int x, int y) {
        byte layer0 = tileLayers[0][y][x];
        if (layer0 > 0) {
            drawTile(canvasGraphics, x * tileWidth, y * tileHeight, (layer0 - 1) * tileWidth, 0);
        } else {
            canvasGraphics.setClip(x * tileWidth, y * tileHeight, tileWidth, tileHeight);
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.fillRect(x * tileWidth, y * tileHeight, tileWidth, tileHeight);
        }
        byte layer1 = tileLayers[1][y][x];
        if (layer1 > 0) {
            drawTile(canvasGraphics, x * tileWidth, y * tileHeight, (layer1 - 1) * tileWidth, 0);
        }
    }

    /**
     * Tests the point (scrollX + x, scrollY + y), and true means blocked. It has side effects:
     * pickups are consumed and hints shown, so merely probing a cell triggers them too.
     */
    public static final boolean collideAt(int scrollX, int scrollY, int x, int y) {
        if (tileLayers == null) {
            return false;
        }
        // Integer division truncates toward zero, so -1 to -24 map to cell 0, not -1.
        int cellX = (x + scrollX) / tileWidth;
        int cellY = (y + scrollY) / tileHeight;
        // Points off the map never block.
        if (cellX >= mapWidth || cellY >= mapHeight || cellX < 0 || cellY < 0) {
            return false;
        }
        byte layer0Tile = tileLayers[0][cellY][cellX];
        if (layer0Tile == 10) {
            return true;
        }
        byte tile = hasSecondLayer ? tileLayers[1][cellY][cellX] : 0;
        switch (tile) {
            case 11:
                // Tile 11 blocks while heroState[stateBusy] is positive. Otherwise enterTile receives
                // the cell and the move passes.
                if (GameLoop.heroState[GameLoop.stateBusy] > 0) {
                    return true;
                }
                GameLoop.enterTile(cellX, cellY);
                return false;
            case 12:
                if (!GameLoop.hintShown[2]) {
                    GameLoop.showMessage(2);
                    GameLoop.hintShown[2] = true;
                }
                return true;
            case 13:
            case 14:
                tileLayers[1][cellY][cellX] = 0;
                redrawCell(cellX, cellY);
                // Tile 13 lowers the speed and 14 raises it by getSpeedStep(20). The short cast wraps on
                // overflow.
                GameLoop.heroState[GameLoop.stateSpeedBase] = (short) (GameLoop.heroState[GameLoop.stateSpeedBase] + (tile == 13 ? -GameLoop.getSpeedStep(20) : GameLoop.getSpeedStep(20)));
                if (tile == 13) {
                    if (!GameLoop.hintShown[3]) {
                        GameLoop.showMessage(3);
                        GameLoop.hintShown[3] = true;
                        break;
                    }
                } else if (!GameLoop.hintShown[4]) {
                    GameLoop.showMessage(4);
                    GameLoop.hintShown[4] = true;
                    break;
                }
                break;
            case 15:
            case 16:
                tileLayers[1][cellY][cellX] = 0;
                redrawCell(cellX, cellY);
                // Tile 15 sets stateSight to 0 and 16 sets it to 1.
                GameLoop.heroState[GameLoop.stateSight] = tile == 15 ? 0 : 1;
                if (tile != 15) {
                    if (!GameLoop.hintShown[5]) {
                        GameLoop.showMessage(5);
                        GameLoop.hintShown[5] = true;
                        break;
                    }
                } else if (!GameLoop.hintShown[6]) {
                    GameLoop.showMessage(6);
                    GameLoop.hintShown[6] = true;
                    break;
                }
                break;
        }
        return false;
    }

    private static void loadMap(InputStream inputStream) {
        if (inputStream != null) {
            try {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                tileSheetIndex = dataInputStream.readByte();
                secondaryIndex = dataInputStream.readByte();
                ResourceStore.retain(tileSheetIndex);
                ResourceStore.images[tileSheetIndex].getWidth();
                ResourceStore.images[tileSheetIndex].getHeight();
                // Four header bytes are skipped here, so the file layout must keep them.
                dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readByte();
                dataInputStream.readByte();
                hasSecondLayer = dataInputStream.readByte() > 0;
                // Height is stored before width. Both layers follow as row-major bytes.
                mapHeight = dataInputStream.readShort();
                mapWidth = dataInputStream.readShort();
                pixelWidth = mapWidth * tileWidth;
                pixelHeight = mapHeight * tileHeight;
                if (hasSecondLayer) {
                    tileLayers = new byte[2][][];
                } else {
                    tileLayers = new byte[1][][];
                }
                tileLayers[0] = new byte[mapHeight][];
                for (int row = 0; row < mapHeight; row++) {
                    tileLayers[0][row] = new byte[mapWidth];
                    for (int col = 0; col < mapWidth; col++) {
                        tileLayers[0][row][col] = dataInputStream.readByte();
                    }
                }
                if (hasSecondLayer) {
                    tileLayers[1] = new byte[mapHeight][];
                    for (int row2 = 0; row2 < mapHeight; row2++) {
                        tileLayers[1][row2] = new byte[mapWidth];
                        for (int col2 = 0; col2 < mapWidth; col2++) {
                            tileLayers[1][row2][col2] = dataInputStream.readByte();
                        }
                    }
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
