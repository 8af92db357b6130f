/*
 * Holds the game-wide counters, the menu and level tables, and the drawing and lookup helpers that
 * every screen shares. newGame resets the counters and also the gate and door tables, which play
 * changes in place. saveGame and loadGame keep only the level, score and lives, always in that
 * order. drawMenu relies on selected, topIndex, visibleRows and menuWidth being set beforehand.
 * findTarget, findDoorAt and handleTile answer questions about the current level's grid for the
 * play code.
 */
package game;

import Engine.AnimSprite;
import Engine.GameCanvas;
import Engine.ImageCache;
import Engine.ImageUtil;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state, tables and drawing helpers. Everything is static; init() runs before
 * any screen exists.
 */
public class Game {
    /**
     * Indexes the per-level tables gateTable, doorTable and levelNames, so it stays within 0-2;
     * findDoorAt and handleTile read it directly.
     */
    public static int levelIndex;
    public static int lives;
    public static int score;
    public static int keyCount;
    public static int attackCount;
    public static int herbCount;
    public static int shieldCount;
    /**
     * 0 is sound on, 1 sound off.
     */
    public static int soundMode;
    public static int savedSoundMode;
    /**
     * Absolute index into the item array, not a row number; drawMenu highlights a row only when
     * its index equals this value.
     */
    public static int selected;
    /**
     * First item drawn by drawMenu, so menus longer than visibleRows can scroll.
     */
    public static int topIndex;
    public static int bottomIndex;
    public static int visibleRows;
    /**
     * Used by drawMenu to place the menu, size the highlight bar and centre each label.
     */
    public static int menuWidth;

    public static final String[] menuItems = {"新游戏", "继续游戏", "游戏帮助", "声音设置", "高分榜", "关于", "退出游戏"};
    public static final String[] inventoryItems = {"继续游戏", "使用道具", "游戏帮助", "声音设置", "存档退出"};
    public static final String[] levelNames = {"第一关", "第二关", "第三关"};
    public static final int[] counts = {1, 2, 3};
    // UP, RIGHT, DOWN, LEFT, as Unit's direction constants
    public static final int[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    // By unit type: 0 is the hero, 1-4 the enemies
    public static final int[] maxHp = {200, 40, 60, 80, 100};
    /**
     * Parallel to maxHp and indexed by the same unit type; the hero's entry is 0.
     */
    public static final int[] killScores = {0, 100, 150, 200, 300};
    // By weapon skin 0-2
    public static final int[] weaponBonus = {0, 3, 6};
    /**
     * gateTable[level][gate] is {x, y, closed}. Gate 0 is the boss gate, gates 1 and 2 open with
     * keys.
     */
    public static final int[][][] gateTable = {
        {{11, 35, 1}, {16, 11, 1}, {5, 23, 1}},
        {{11, 35, 1}, {4, 11, 1}, {17, 23, 1}},
        {{11, 35, 1}, {10, 11, 1}, {3, 23, 1}}
    };
    /**
     * doorTable[level][door] is {x, y, used}; door i plays DialogScreen.SCRIPTS_ALT[level][i].
     */
    public static final int[][][] doorTable = {
        {{16, 13, 0}, {5, 25, 0}},
        {{4, 13, 0}, {17, 25, 0}},
        {{10, 13, 0}, {3, 25, 0}, {11, 37, 0}}
    };

    /**
     * Holds ten frames cut from one image, so a frame index equals the digit it shows, which
     * drawNumber relies on.
     */
    public static AnimSprite digitSprite;
    public static Image monsterSheet;
    public static Image magicItemsImage;
    private static Random random = new Random();

    public static void init() {
        digitSprite = new AnimSprite();
        digitSprite.addFrames(loadImage("/num.png"), 10);
        magicItemsImage = loadImage("/magic.png");
    }

    /**
     * Dropping the cache makes later loadImage calls read the resources again instead of returning
     * the held images.
     */
    public static void prepare(boolean keepCache) {
        if (!keepCache) {
            ImageCache.clear();
        }
        System.gc();
    }

    /**
     * gateTable and doorTable are final only as references, and their flags are changed during
     * play, so they are restored here; without this a second game would start with gates open and
     * doors spent.
     */
    public static void newGame() {
        levelIndex = 0;
        lives = 3;
        score = 0;
        keyCount = 0;
        attackCount = 0;
        herbCount = 0;
        shieldCount = 0;
        for (int level = 0; level < gateTable.length; level++) {
            for (int i = 0; i < gateTable[level].length; i++) {
                gateTable[level][i][2] = 1;
            }
            for (int i = 0; i < doorTable[level].length; i++) {
                doorTable[level][i][2] = 0;
            }
        }
    }

    /**
     * Writes three ints in the order loadGame reads them; keys, charges, herbs and shields are not
     * saved. The result is whatever close reports.
     */
    public static boolean saveGame() {
        SaveStore store = new SaveStore("game");
        store.open(true);
        store.writeInt(levelIndex);
        store.writeInt(score);
        store.writeInt(lives);
        return store.close();
    }

    public static void loadGame() {
        SaveStore store = new SaveStore("game");
        // A failed open returns a negative value and leaves the current level, score and lives
        // unchanged; close still runs in both cases.
        if (store.open(false) >= 0) {
            levelIndex = store.readInt();
            score = store.readInt();
            lives = store.readInt();
        }
        store.close();
    }

    public static void saveSettings() {
        SaveStore store = new SaveStore("sound");
        store.open(true);
        // soundMode is 0 or 1, so it fits in a single byte.
        store.writeByte((byte) soundMode);
        store.close();
    }

    public static Image loadImage(String path) {
        return ImageCache.getOrLoad(path);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    public static int measureText(String s) {
        return GameCanvas.FONT.stringWidth(s);
    }

    public static int charWidth(char c) {
        return GameCanvas.FONT.charWidth(c);
    }

    /**
     * Rows are 18 pixels from topIndex, at most visibleRows. An x or y of -1 centres the menu.
     */
    public static void drawMenu(Graphics g, String[] items, int x, int y, boolean framed, Image selector) {
        // Rows left from topIndex, capped at visibleRows; for example, 7 items with topIndex 2 and
        // visibleRows 4 give 5, which is cut to 4.
        int rows = items.length - topIndex;
        if (rows > visibleRows) {
            rows = visibleRows;
        }
        // Centres on a 240 by 320 screen; a menuWidth of 100 gives x 70, and 4 rows give y (320 -
        // 72) / 2 = 124.
        if (x == -1) {
            x = (240 - menuWidth) / 2;
        }
        if (y == -1) {
            y = (320 - rows * 18) / 2;
        }
        if (framed) {
            // The frame reaches 10 pixels past each side and 6 above and below the rows.
            drawPanel(g, x - 10, y - 6, menuWidth + 20, rows * 18 + 12);
        }
        for (int row = 0; row < rows; row++) {
            int index = topIndex + row;
            int rowY = y + row * 18;
            if (index == selected) {
                if (selector != null) {
                    // A selector image is centred on the row; without one, a filled bar 6 pixels
                    // wider on each side marks the row.
                    g.drawImage(selector, x + menuWidth / 2, rowY + 9, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0x4060c0);
                    g.fillRect(x - 6, rowY, menuWidth + 12, 18);
                }
            }
            g.setColor(0xffffff);
            // Anchor 20 is TOP|LEFT, so the label is centred by hand: horizontally by its measured
            // width and vertically by the font height within the 18-pixel row.
            g.drawString(items[index], x + (menuWidth - measureText(items[index])) / 2, rowY + (18 - GameCanvas.FONT.getHeight()) / 2, 20);
        }
    }

    /**
     * The active choice is drawn in yellow and the other in grey; the left label stands for
     * soundMode 0 and the right for 1. Anchor 17 is TOP|HCENTER.
     */
    public static void drawOptions(Graphics g) {
        drawPanel(g, 60, 130, 120, 60);
        g.setColor(0xffffff);
        g.drawString("声音", 120, 136, 17);
        g.setColor(soundMode == 0 ? 0xffff00 : 0x808080);
        g.drawString("开", 90, 162, 17);
        g.setColor(soundMode == 1 ? 0xffff00 : 0x808080);
        g.drawString("关", 150, 162, 17);
    }

    public static void drawMessage(Graphics g, String text) {
        // The panel is the text width plus 8 pixels on each side, centred horizontally at a fixed
        // height of 28 from y 146.
        int w = measureText(text) + 16;
        drawPanel(g, (240 - w) / 2, 146, w, 28);
        g.setColor(0xffffff);
        g.drawString(text, 120, 146 + (28 - GameCanvas.FONT.getHeight()) / 2, 17);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x203080);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        // Width and height are reduced by one so the outline covers exactly the w by h area that
        // was filled.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws value in the digit sprite's frames, zero-padded to width digits. With clampZero a
     * negative value shows as 0.
     */
    public static void drawNumber(Graphics g, AnimSprite digits, int x, int y, int value, int width, boolean clampZero) {
        if (clampZero && value < 0) {
            value = 0;
        }
        // Padding goes in front of the whole text and never cuts it; 42 with width 5 becomes
        // "00042", while 123456 with width 3 stays six digits.
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < width) {
            text.insert(0, '0');
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any character other than a digit, such as a minus sign, draws nothing but still
            // moves x on by one digit's width.
            if (c >= '0' && c <= '9') {
                digits.setIndex(c - '0');
                digits.draw(g, x, y);
            }
            x += digits.getWidth();
        }
    }

    /**
     * The icon sheet the herb icon is cut from, at (112, 16).
     */
    public static Image createBloodIcon() {
        return loadImage("/ma.png");
    }

    /**
     * The pickup sheet: 16-pixel frames, frame n for type 128 + n.
     */
    public static Image loadItemsImage() {
        return loadImage("/item.png");
    }

    public static AnimSprite createStatusAnim() {
        AnimSprite anim = new AnimSprite(1);
        anim.setLoop(false);
        Image image = loadImage("/die.png");
        // addFrames splits the image into equal slices, so this count gives frames 16 pixels wide,
        // one per column of the sheet.
        anim.addFrames(image, image.getWidth() / 16);
        return anim;
    }

    /**
     * One effect for each magicType 0-3, cut from the rows of the effect sheet.
     */
    public static AnimSprite[] createMagicAnims() {
        Image image = loadImage("/fx.png");
        AnimSprite[] anims = new AnimSprite[4];
        // Row r of the sheet becomes the non-looping effect for magicType r, and each 16-pixel
        // column in that row is one frame.
        for (int row = 0; row < anims.length; row++) {
            anims[row] = new AnimSprite(1);
            anims[row].setLoop(false);
            for (int col = 0; col < image.getWidth() / 16; col++) {
                anims[row].addFrame(ImageUtil.createFrame(image, col * 16, row * 16, 16, 16));
            }
        }
        return anims;
    }

    /**
     * The unit of type below 132, other than the attacker, on the cell the attacker faces.
     */
    public static Unit findTarget(Vector units, Unit attacker) {
        // directions turns facing into a step, so facing must be 0-3; a hero at (10, 4) facing 1
        // checks (11, 4).
        int x = attacker.gridX + directions[attacker.facing][0];
        int y = attacker.gridY + directions[attacker.facing][1];
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            // Types 132 and above are passed over, and the first match in vector order wins.
            if (unit != attacker && unit.type < 132 && unit.gridX == x && unit.gridY == y) {
                return unit;
            }
        }
        return null;
    }

    public static Unit findAliveEnemy(Vector units) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            // state 3 is treated as dead here, and friendly units are skipped; the first match in
            // vector order is returned.
            if (!unit.friendly && unit.type < 128 && unit.state != 3) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The index of this level's unused door at (x, y), or -1. commit marks it used.
     */
    public static int findDoorAt(int x, int y, boolean commit) {
        int[][] doors = doorTable[levelIndex];
        for (int i = 0; i < doors.length; i++) {
            // A door whose flag is 1 never matches again; with commit false, the caller can test
            // for a door without using it up.
            if (doors[i][2] == 0 && doors[i][0] == x && doors[i][1] == y) {
                if (commit) {
                    doors[i][2] = 1;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of this level's closed gate at (x, y), or -1. commit opens it and clears its cell.
     */
    public static int handleTile(int x, int y, MapView map, boolean commit) {
        int[][] gates = gateTable[levelIndex];
        for (int i = 0; i < gates.length; i++) {
            // Clearing the overlay to -1 removes the gate's graphic from the cell; with commit
            // false, the gate stays closed.
            if (gates[i][2] == 1 && gates[i][0] == x && gates[i][1] == y) {
                if (commit) {
                    gates[i][2] = 0;
                    map.setOverlay(x, y, (byte) -1);
                }
                return i;
            }
        }
        return -1;
    }
}
