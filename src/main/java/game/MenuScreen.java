/*
 * Runs the title screen. It starts in splash state 2, with the title image and a blinking prompt;
 * any key moves it to menu state 0, and options are state 1. Menu choices that leave the screen
 * only set pendingAction, and the next update stops the music and switches screens. onEnter reads
 * the stored sound mode, loads the images, resets the shared menu cursor and starts the looping
 * music.
 */
package game;

import Engine.Midlet;
import Engine.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Screen {
    private static final int ANCHOR_LEFT_TOP = 20;
    private static final int INFO_PANEL_HEIGHT = 80;

    private static final int STATE_MENU    = 0;
    private static final int STATE_OPTIONS = 1;
    private static final int STATE_SPLASH  = 2;

    public MenuScreen() {
        this.pendingAction = 0;
        this.state = STATE_SPLASH;
    }

    static {
        // Runs once when the class loads and works like the MapScreen constructor, but on
        // menuItems. Game.menuWidth is a shared static, so whichever of the two ran last sets the
        // width.
        int longestIdx = 0;
        Game.menuWidth = Game.menuItems[0].length();
        for (int i = 1; i < Game.menuItems.length; i++) {
            if (Game.menuWidth < Game.menuItems[i].length()) {
                longestIdx = i;
                Game.menuWidth = Game.menuItems[i].length();
            }
        }
        Game.menuWidth = Game.measureText(Game.menuItems[longestIdx]);
    }

    public void onEnter() {
        SaveStore store = new SaveStore("sound");
        // The first byte is read only when open returns 0 or more, and close is called either way.
        // Mode 0 unmutes and any other value mutes.
        if (store.open(false) >= 0) {
            Game.soundMode = store.readByte();
            if (Game.soundMode == 0)
                this.owner.sound.setMuted(false);
            else
                this.owner.sound.setMuted(true);
        }
        store.close();

        store = null;
        Game.prepare(false);
        this.backgroundImage = Game.loadImage("/back.png");
        this.tileImage = Game.loadImage("/tile.png");
        this.selectorImage = Game.loadImage("/sel.png");
        this.pressImage = Game.loadImage("/press.png");

        Game.selected = 0;
        Game.topIndex = 0;
        // A bottomIndex of -1 makes both scroll checks in moveSelection fail until a wrap-around
        // gives it a real value.
        Game.bottomIndex = -1;
        this.frameCounter = 0;

        this.owner.sound.play(0, -1);
        // The title menu shows 7 rows; MapScreen sets 5 for its pause menu.
        Game.visibleRows = 7;
    }

    public void update() {

        if (this.owner.helpScreen != null) {
            if (this.owner.helpScreen.exitRequested) {
                this.owner.helpScreen.releaseResources();
                this.owner.helpScreen = null;
            }
            return;
        }

        // Action 1 opens the story, 2 the map and 3 the high scores. Each is cleared after its
        // switch so it runs once.
        if (this.pendingAction != 0) {
            Game.selected = 0;
            this.owner.sound.stop();
        }

        if (this.pendingAction == 1) {
            this.owner.switchTo(this.owner.storyScreen);
            this.pendingAction = 0;
        }

        if (this.pendingAction == 2) {
            this.owner.switchTo(this.owner.mapScreen);
            this.pendingAction = 0;
        }

        if (this.pendingAction == 3) {
            this.owner.switchTo(this.owner.highScoreScreen);
            this.pendingAction = 0;
        }

        switch (this.state) {
            case 2:
                // Counts only on the splash screen, where paint uses it to blink the prompt.
                this.frameCounter++;
                break;
            default:
                break;
        }
    }

    public void onExit() {
        this.backgroundImage = null;
        this.tileImage = null;
        this.pressImage = null;
    }

    public void onHide() {
        this.owner.sound.stop();
    }

    public void onKeyPressed(int keyCode) {
        int logicalKey = getKeyCode(keyCode);

        if (this.owner.helpScreen != null) {
            this.owner.helpScreen.handleKey(logicalKey);
            return;
        }

        // On the splash screen, any key just opens the menu.
        if (this.state == STATE_SPLASH) {
            this.state = STATE_MENU;
        } else if (this.state == STATE_MENU) {
            moveSelection(logicalKey);
        } else if (this.state == STATE_OPTIONS) {
            // Same choices as the pause options in MapScreen, except that unmuting here also
            // restarts the looping title music.
            switch (logicalKey) {
                case SOFT_KEY_RIGHT:
                    this.state = STATE_MENU;
                    Game.soundMode = Game.savedSoundMode;
                    if (Game.soundMode == 0) {
                        this.owner.sound.setMuted(false);
                        this.owner.sound.play(0, -1);
                    } else {
                        this.owner.sound.setMuted(true);
                    }
                    break;
                case SOFT_KEY_LEFT:
                case KEY_FIRE:
                    Game.saveSettings();
                    this.state = STATE_MENU;
                    if (Game.soundMode == 0) {
                        this.owner.sound.setMuted(false);
                        this.owner.sound.play(0, -1);
                    } else {
                        this.owner.sound.setMuted(true);
                    }
                    break;
                case KEY_LEFT:
                    Game.soundMode = 0;
                    break;
                case KEY_RIGHT:
                    Game.soundMode = 1;
                    break;
            }
        }
    }

    public void moveSelection(int logicalKey) {
        int menuSize = Game.menuItems.length;

        switch (logicalKey) {
            case SOFT_KEY_LEFT:
            case KEY_FIRE:
                activateMenuItem(Game.selected);
                break;
            case KEY_UP:
                if (Game.selected - 1 < 0) {
                    Game.selected = menuSize - 1;
                    Game.topIndex = menuSize - (menuSize > Game.visibleRows ? Game.visibleRows : menuSize);
                    Game.bottomIndex = menuSize - 1;
                } else {
                    if (Game.selected > 0) {
                        Game.selected--;
                    }
                    if (Game.bottomIndex > 0 && Game.selected < Game.topIndex && Game.topIndex > 0) {
                        Game.topIndex--;
                        Game.bottomIndex--;
                    }
                }
                break;
            case KEY_DOWN:
                if (Game.selected + 1 > menuSize - 1) {
                    Game.selected = 0;
                    Game.topIndex = 0;
                    Game.bottomIndex = Game.visibleRows - 1;
                } else {
                    if (Game.selected < menuSize - 1) {
                        Game.selected++;
                    }
                    if (Game.bottomIndex > 0 && Game.selected > Game.bottomIndex && Game.bottomIndex < menuSize - 1) {
                        Game.topIndex++;
                        Game.bottomIndex++;
                    }
                }
                break;
        }
    }

    /**
     * Item 0 starts a new game through the story screen, which may continue. Item 1 resets the
     * game, loads the save and goes straight to the map. Items 2 and 5 open help, with true and
     * false respectively. Item 4 opens the high scores, and item 6 exits the midlet.
     */
    private void activateMenuItem(int index) {
        switch (index) {
            case 0:
                Game.newGame();
                this.owner.storyScreen.canContinue = true;
                this.pendingAction = 1;
                break;
            case 1:
                Game.newGame();
                Game.loadGame();
                this.pendingAction = 2;
                break;
            case 2:
                this.owner.helpScreen = null;
                this.owner.helpScreen = new HelpScreen(this.owner, true);
                break;
            case 3:
                Game.savedSoundMode = Game.soundMode;
                this.state = STATE_OPTIONS;
                break;
            case 4:
                this.pendingAction = 3;
                break;
            case 5:
                this.owner.helpScreen = null;
                this.owner.helpScreen = new HelpScreen(this.owner, false);
                break;
            case 6:
                Midlet.instance.exit();
                break;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00000000);
        g.fillRect(0, 0, 240, 320);

        if (this.owner.helpScreen != null) {
            this.owner.helpScreen.paint(g);
            return;
        }

        switch (this.state) {
            case 2:
                g.drawImage(this.tileImage, (240 - this.tileImage.getWidth()) / 2, 0, 20);
                // the "press" prompt is skipped every fourth frame so it blinks
                if (this.frameCounter == 4) {
                    this.frameCounter = 0;
                    break;
                }
                g.drawImage(this.pressImage, (240 - this.pressImage.getWidth()) / 2, 320 - this.pressImage.getHeight() - 4, 20);
                break;
            case 0:
            default:
                g.drawImage(this.backgroundImage, 0, 0, 20);
                // With 7 visible rows, the menu top is 320 - 8 * 18 - 10 - 50 = 116.
                Game.drawMenu(g, Game.menuItems, -1, 320 - (Game.visibleRows + 1) * 18 - 10 - 50, false, this.selectorImage);
                break;
            case 1:
                g.drawImage(this.backgroundImage, 0, 0, 20);
                Game.drawMenu(g, Game.menuItems, -1, 320 - (Game.visibleRows + 1) * 18 - 10 - 50, false, this.selectorImage);
                Game.drawOptions(g);
                break;
        }
    }

    /**
     * Restarts the looping title music each time the screen is shown again.
     */
    public void onShow() {
        this.owner.sound.play(0, -1);
    }

    Image tileImage;
    Image backgroundImage;
    Image pressImage;
    Image selectorImage;
    int state;
    int frameCounter;
    /**
     * Screen switch waiting for the next update; 0 means none.
     */
    int pendingAction;
    HelpScreen dialog = null;
}
