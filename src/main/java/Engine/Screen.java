/*
 * Base class for the game's screens, owned by the GameCanvas and called in a fixed lifecycle. init
 * runs when a screen is added, onEnter when it is switched to (on a separate thread), update and
 * paint on timer ticks, key callbacks while it is current, onHide and onShow around pauses, onExit
 * when it is left and onRemove when it is removed. The canvas writes the latest key into keyCode,
 * either as a game action or as a raw soft-key code.
 */
package Engine;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    /**
     * The direction and fire values equal the Canvas game-action codes from getGameAction; the
     * number, star and pound values equal the Canvas key codes.
     */
    public static final short KEY_DOWN = 6;

    public static final short KEY_FIRE = 8;

    public static final short KEY_NUM_0 = 48;

    public static final short KEY_NUM_1 = 49;

    public static final short KEY_NUM_2 = 50;

    public static final short KEY_NUM_3 = 51;

    public static final short KEY_NUM_4 = 52;

    public static final short KEY_NUM_5 = 53;

    public static final short KEY_NUM_6 = 54;

    public static final short KEY_NUM_7 = 55;

    public static final short KEY_NUM_8 = 56;

    public static final short KEY_NUM_9 = 57;

    public static final short KEY_POUND = 35;

    public static final short KEY_STAR = 42;

    public static final short SOFT_KEY_LEFT = -6;

    public static final short SOFT_KEY_RIGHT = -7;

    public static final short KEY_LEFT = 2;

    public static final short KEY_RIGHT = 5;

    public static final short SCREEN_HEIGHT = 320;

    public static final short SCREEN_WIDTH = 240;

    public static final short KEY_UP = 1;

    public GameCanvas owner;

    protected int keyCode;

    /**
     * -1 until addScreen assigns the screen its slot index.
     */
    protected byte id = -1;

    /**
     * The argument is not used; the stored keyCode is returned.
     */
    public final int getKeyCode(int keyCode) {
        return this.keyCode;
    }

    /**
     * Returns false whenever no key is held. The game actions and the soft keys are matched against
     * keyCode, and any other value against the raw held key.
     */
    public boolean matchesKey(int key) {
        int heldKey = this.owner.getLastKey();
        if (heldKey == 0) {
            return false;
        }
        // For example, with the 2 key held on a device that maps it to UP, both matchesKey(KEY_UP)
        // and matchesKey(KEY_NUM_2) return true.
        if ((key == KEY_UP) || (key == KEY_DOWN) || (key == KEY_LEFT)
                || (key == KEY_RIGHT) || (key == KEY_FIRE) || (key == SOFT_KEY_LEFT) || (key == SOFT_KEY_RIGHT)) {
            if (key == this.keyCode) {
                return true;
            }
            return false;
        }
        if (key == heldKey) {
            return true;
        }
        return false;
    }

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void paint(Graphics g);

    public void init() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void onRemove() {
    }

    public void update() {
    }

    /**
     * Returning true lets the screen draw its own view in place of the canvas's loading text while
     * its onEnter runs.
     */
    public boolean paintCustom(Graphics g) {
        return false;
    }
}
