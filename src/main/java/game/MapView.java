/*
 * Keeps a tile map loaded from a resource, a 240x320 off-screen image of its visible part, and a
 * pixel camera (scrollX, scrollY) that scrolls between tile positions. loadMapData fills the floor
 * and overlay grids. draw renders them into the buffer only while dirty is set, and the scroll and
 * overlay methods set that flag. moveTo or beginMove picks a target cell inside the map bounds;
 * updateScroll must then be called each tick to walk the camera there 8 pixels at a time. The
 * overlay grid also answers blocking and lookup queries.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {
    int[] unitTable;
    int mapHeight;
    int mapWidth;
    byte[][] overlayGrid;
    byte[][] tileGrid;
    public static final int SCROLL_STEP = 8;
    public static final int TILE_PIXELS = 16;
    public static final int TILE_SIZE = 16;
    int stepCounter;
    boolean moving;
    Image buffer;
    int scrollX;
    int scrollY;
    short spawnCode;
    byte floorTile;
    byte overlayTile;
    int viewRows;
    int viewCols;
    Graphics gfx;
    private Image[] tileImages = new Image[2];
    private Image[] objectImages = new Image[25];
    MapScreen host;
    Engine.Rect cameraCell = new Engine.Rect();
    boolean arrived;
    int targetCol;
    int targetRow;
    int pendingIndex;
    boolean dirty;

    /**
     * Runs centerOn before any map is loaded, while mapWidth, viewCols and the other sizes are 0,
     * so the camera starts at cell (0,0).
     */
    public MapView(MapScreen host) {
        unitTable = null;
        tileGrid = null;
        overlayGrid = null;
        spawnCode = 0;
        moving = false;
        arrived = false;
        dirty = false;
        centerOn(0, 0);
        this.host = host;
        dirty = true;
        stepCounter = 0;
        buffer = null;
        buffer = Image.createImage(240, 320);
        gfx = buffer.getGraphics();
        gfx.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    public void draw(Graphics graphics, int offsetX, int offsetY) {
        int startCol = 0;
        int startRow = 0;
        try {
            // Redraw the visible tiles into the off-screen buffer only when something changed
            if (dirty) {
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                startCol = getTileX();
                startRow = getTileY();
                // One extra row and column are drawn because a camera between tiles shows part of
                // one more. For example, scrollX 40 gives startCol 2 drawn at px -8, and columns
                // up to 17 reach px 232.
                for (int row = startRow; (row < (viewRows + startRow + 1)) && (row < mapHeight); row++) {
                    for (int col = startCol; (col < (viewCols + startCol + 1)) && (col < mapWidth); col++) {
                        short px = (short) ((col << 4) - scrollX);
                        short py = (short) ((row << 4) - scrollY);
                        if ((px > 240) || (py > 320) || (((px + 16)) < 0) || (((py + 16)) < 0)) {
                            continue;
                        }
                        floorTile = tileGrid[row][col];
                        // A negative cell value draws nothing. Floor values must stay below 2 and
                        // overlay values below 25, the sizes of the image arrays; otherwise the
                        // index exception ends the redraw and is printed by the catch below.
                        if (floorTile >= 0) {
                            gfx.drawImage(tileImages[floorTile], px, py, 20);
                        }
                        overlayTile = overlayGrid[row][col];
                        if (overlayTile >= 0) {
                            gfx.drawImage(objectImages[overlayTile], px, py, 20);
                        }
                    }
                }
            }
            // dirty is cleared only after the blit, so if the redraw throws first, the next draw
            // rebuilds the buffer again.
            synchronized (buffer) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawImage(buffer, offsetX, offsetY, 20);
                dirty = false;
            }
        } catch (Exception ex) {
            System.out.println(("Move " + ex.toString()) + " " + startCol + " " + startRow);
            ex.printStackTrace();
        }
    }

    public int getTileX() {
        return scrollX / 16;
    }

    public int getTileY() {
        return scrollY / 16;
    }

    /**
     * The shift by 4 multiplies by 16 to give the tile's left edge relative to the camera. For
     * example, column 3 with scrollX 40 is at x 8. Only the upper bound is clamped, to mapWidth.
     */
    public int tileToScreenX(int col) {
        if (col > mapWidth) {
            col = mapWidth;
        }
        return (col << 4) - scrollX;
    }

    public int tileToScreenY(int row) {
        if (row > mapHeight) {
            row = mapHeight;
        }
        return (row << 4) - scrollY;
    }

    public void loadMap(String path, Image tileImage, Image objectImage) {
        loadMapData(path);
        loadTileImages(tileImage);
        loadObjectImages(objectImage);
    }

    public void loadMapData(String path) {
        int index = 0;
        overlayGrid = null;
        tileGrid = null;
        unitTable = null;
        System.gc();
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Header: width, height, two unused bytes, then the unit table
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            stream.readByte();
            stream.readByte();
            int unitCount = stream.readInt();
            unitTable = new int[unitCount];
            for (short entry = 0; entry < unitCount; entry++) {
                unitTable[entry] = stream.readInt();
            }
            // The read order is fixed: header, unit table, spawn code, then the grid.
            spawnCode = stream.readShort();
            overlayGrid = new byte[mapHeight][mapWidth];
            tileGrid = new byte[mapHeight][mapWidth];
            // Each cell stores a floor tile followed by an overlay tile
            for (byte row = 0; row < mapHeight; row++) {
                for (byte col = 0; col < mapWidth; col++) {
                    tileGrid[row][col] = stream.readByte();
                    overlayGrid[row][col] = stream.readByte();
                }
            }
            resourceAsStream.close();
            // 15 columns and 20 rows of 16-pixel tiles exactly fill 240x320. clampCamera uses
            // these spans, so they stay 0 until a map has loaded.
            viewCols = 15;
            viewRows = 20;
            System.gc();
        } catch (Exception ex) {
            // A read failure is only printed. The grids may be left null, and viewCols and
            // viewRows keep their earlier values.
            System.out.println(("LoadMapData " + ex.toString()));
        }
    }

    public void loadTileImages(Image tileImage) {
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
            // Floor images come from the fixed resources /m/m_1.png and /m/m_2.png via
            // Game.loadImage. The image for tile value v is stored at index v.
            tileImages[i] = Game.loadImage(("/m/m_" + (i + 1)) + ".png");
        }
        System.gc();
    }

    public void loadObjectImages(Image objectImage) {
        for (int i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
            // Overlay images come from /o/o_1.png through /o/o_25.png. Overlay value v uses index
            // v.
            objectImages[i] = Game.loadImage(("/o/o_" + (i + 1)) + ".png");
        }
        System.gc();
    }

    /**
     * The index selects a step from Game.directions. A negative index starts no move, but it
     * is still stored in pendingIndex.
     */
    public boolean moveTo(int index) {
        pendingIndex = index;
        if (index >= 0) {
            return beginMove(getTileX() + Game.directions[index][0], getTileY() + Game.directions[index][1]);
        }
        return false;
    }

    public boolean beginMove(int col, int row) {
        // When the target had to be clamped, no move starts, although cameraCell already holds the
        // clamped cell.
        if (!clampCamera(col, row)) {
            return false;
        }
        moving = true;
        targetCol = cameraCell.x;
        targetRow = cameraCell.y;
        return true;
    }

    public void updateScroll() {
        if (moving) {
            // Each call moves each axis 8 pixels toward the target, so one tile takes two calls.
            // Arrival is checked on every second call. For example, going from scrollX 32 to
            // column 3, the calls give 40 and then 48, and the second call snaps to 48 and ends
            // the move.
            if (scrollX > (targetCol * 16)) {
                scrollX -= 8;
            }
            if (scrollX < (targetCol * 16)) {
                scrollX += 8;
            }
            if (scrollY > (targetRow * 16)) {
                scrollY -= 8;
            }
            if (scrollY < (targetRow * 16)) {
                scrollY += 8;
            }
            stepCounter++;
            if (stepCounter >= 2) {
                if (getTileX() == targetCol) {
                    scrollX = targetCol * 16;
                }
                if (getTileY() == targetRow) {
                    scrollY = targetRow * 16;
                }
                if (getTileX() == targetCol && getTileY() == targetRow) {
                    moving = false;
                    arrived = true;
                    // pendingIndex -1 means no step is pending. arrived is set here but is never
                    // cleared by this class.
                    pendingIndex = -1;
                }
                stepCounter = 0;
            }
            dirty = true;
        }
    }

    public void release() {
        // After this, cameraCell, the grids and the buffer are null. centerOn, beginMove and the
        // grid queries would then throw NullPointerException, while draw catches it and prints it.
        cameraCell = null;
        unitTable = null;
        overlayGrid = null;
        tileGrid = null;
        gfx = null;
        buffer = null;
        tileImages = null;
        objectImages = null;
    }

    public void centerOn(int col, int row) {
        clampCamera(col, row);
        // The camera jumps with no animation and dirty is not set, so the buffer keeps the old
        // view until another change marks it.
        scrollX = cameraCell.x * 16;
        scrollY = cameraCell.y * 16;
    }

    // Clamps the camera cell to the map bounds; returns true if no clamping was needed
    public boolean clampCamera(int col, int row) {
        int origCol = col;
        int origRow = row;
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        // A map wider than the view allows columns up to mapWidth - viewCols; otherwise every
        // column clamps to 0. For example, with mapWidth 30 and viewCols 15, a request for column
        // 20 becomes 15 and returns false; with mapWidth 10, any column becomes 0.
        int spanCols = (viewCols - mapWidth) < 0 ? viewCols : mapWidth;
        int spanRows = (viewRows - mapHeight) < 0 ? viewRows : mapHeight;
        if (col >= (mapWidth - spanCols)) {
            col = mapWidth - spanCols;
        }
        if (row >= (mapHeight - spanRows)) {
            row = mapHeight - spanRows;
        }
        cameraCell.x = col;
        cameraCell.y = row;
        if (origCol == col && origRow == row) {
            return true;
        }
        return false;
    }

    public short getSpawnCode() {
        return spawnCode;
    }

    public int getOverlayAt(int col, int row) {
        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            return overlayGrid[row][col];
        }
        return -1;
    }

    public boolean isBlocked(int col, int row, boolean openOutside) {
        if (col < mapWidth && row < mapHeight && col >= 0 && row >= 0) {
            overlayTile = overlayGrid[row][col];
            // Overlay values above 0 block the cell; 0 and negative (empty) cells can be entered.
            if (overlayTile > 0) {
                return true;
            }
            return false;
        }
        // Outside the map, the result is the opposite of openOutside.
        if (openOutside) {
            return false;
        }
        return true;
    }

    public boolean isBlockedAt(int col, int row) {
        // Cells outside the map count as blocked here.
        return isBlocked(col, row, false);
    }

    public void setOverlay(int col, int row, byte tile) {
        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            overlayGrid[row][col] = tile;
            // Marks the buffer stale so the next draw shows the changed cell.
            dirty = true;
        }
    }

}
