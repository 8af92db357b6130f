/*
 * Keeps a five-row high-score table in the "score" save store and lets the player type a name for
 * a newly placed score. onEnter loads the table and, if setScore left a pending score, calls
 * insertScore and enters STATE_ENTRY with the new row as editingRow. In that state the keys cycle
 * a pending letter, add it, delete the last one, or commit the name with FIRE, which also saves
 * the table. paint redraws all rows each frame and draws the editing row through drawCursor.
 * saveScores writes the same record layout that loadScores reads.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreScreen extends Engine.Screen {
    /**
     * -1 means no score is pending; onEnter clears it back to -1 after inserting it, so the next
     * entry shows the table only.
     */
    int score = -1;
    /**
     * The row whose name is being typed, or -1 when no row is being edited.
     */
    int editingRow = -1;
    public static final int STATE_ENTRY = 0;
    private static final int ROW_SPACING = 30;
    private static final int TEXT_GAP = 20;
    private static final int SCORE_COLUMN_OFFSET = 70;
    public static final int STATE_VIEW = 1;
    private static final int ROW_OFFSET_ALT = 90;
    private static final int ROW_OFFSET_LAST = 130;
    Image background;
    /**
     * The letter offered at the cursor: 0 to 25 for A to Z, or -1 for none.
     */
    int letterIndex;
    int frameCounter;
    int maxNameLength;
    int state;
    int letterSpacing;
    String[] names;
    Engine.AnimSprite font;
    int cursor;
    int[] scores;
    SaveStore store;
    StringBuffer nameBuffer;

    public HighScoreScreen() {
    }

    public void onEnter() {
        try {
            this.scores = new int[10];
            this.names = new String[10];
            Game.prepare(false);
            this.loadScores();
            // A score passed in through setScore is placed now, before any key is read.
            if(this.score != -1) {
                this.state = STATE_ENTRY;
                this.editingRow = -1;
                this.insertScore();
                this.score = -1;
            } else {
                this.state = STATE_VIEW;
            }

            this.nameBuffer = new StringBuffer();
            this.letterIndex = -1;
            this.cursor = 0;
            this.letterSpacing = 8;
            this.frameCounter = 0;
            this.maxNameLength = 4;
            this.font = new Engine.AnimSprite();
            this.font.addFrames(Game.loadImage("/font.png"), 27);
            this.background = Game.loadImage("/back.png");
        } catch (Exception e) {
            System.out.println("gameover:" + e);
            e.printStackTrace();
        }
    }

    void commitName() {
        // The pending letter is added at the cursor without advancing it, so with three letters
        // typed the name ends up four letters long.
        this.nameBuffer.insert(this.cursor, (char)('A' + this.letterIndex));
        if(this.editingRow != -1) {
            this.names[this.editingRow] = this.nameBuffer.toString();
            // Clearing editingRow makes paint draw this row through drawText like the others.
            this.editingRow = -1;
        }

    }

    boolean backspace() {
        if(this.state == STATE_ENTRY) {
            if(this.nameBuffer.length() > 0) {
                this.letterIndex = -1;
                // The cursor sits just after the last typed letter, so stepping it back first
                // removes the letter before the cursor and resets the pending letter to none.
                --this.cursor;
                this.nameBuffer.deleteCharAt(this.cursor);
            } else {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    public void loadScores() {
        this.store = new SaveStore("score");
        // A positive return means there is saved data, read as five records each holding a score,
        // a byte length and that many name bytes.
        if(this.store.open(false) > 0) {
            for(int row = 0; row < 5; ++row) {
                this.scores[row] = this.store.readInt();
                int length = this.store.readInt();
                this.names[row] = new String(this.store.readBytes(length));
            }
        } else {
            for(int row = 0; row < 5; ++row) {
                this.names[row] = "....";
                this.scores[4 - row] = 0;
            }
        }

        this.store.close();
        this.store = null;
    }

    void nextLetter() {
        if(this.state == STATE_ENTRY) {
            ++this.letterIndex;
            // Cycles -1, 0, ..., 25 and back to -1.
            if(this.letterIndex >= 26) {
                this.letterIndex = -1;
            }
        }

    }

    boolean appendLetter() {
        if(this.state == STATE_ENTRY) {
            // At most three letters are typed this way, since commitName adds the fourth.
            if(this.nameBuffer.length() < this.maxNameLength - 1) {
                this.nameBuffer.insert(this.cursor, (char)('A' + this.letterIndex));
                ++this.cursor;
                this.letterIndex = -1;
                // The cursor never reaches four here, because the length check above stops at
                // three letters.
                if(this.cursor >= this.maxNameLength) {
                    return true;
                }

                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    void previousLetter() {
        if(this.state == STATE_ENTRY) {
            --this.letterIndex;
            // Stepping back from -1 wraps to 25.
            if(this.letterIndex < -1) {
                this.letterIndex = 25;
            }
        }

    }

    public void onExit() {
        this.font.dispose();
        this.font = null;
        this.nameBuffer = null;
        this.store = null;
        this.background = null;
        this.names = null;
    }

    /**
     * open(true) is passed for writing. Names go out as their byte encoding, preceded by the byte
     * count, so loadScores can read them back.
     */
    public void saveScores() {
        this.store = new SaveStore("score");
        this.store.open(true);

        for(int row = 0; row < 5; ++row) {
            this.store.writeInt(this.scores[row]);
            int length = this.names[row].getBytes().length;
            this.store.writeInt(length);
            this.store.writeBytes(this.names[row].getBytes(), length);
        }

        this.store.close();
        this.store = null;
    }

    public void setScore(int value) {
        this.score = value;
    }

    void drawCursor(Graphics g, int x, int y) {
        this.drawText(g, x, y, this.nameBuffer.toString());
        // While entering, the pending letter is drawn after the typed name. The counter is tested
        // and increased up to twice per call, and the letter is skipped whenever a test lands on a
        // multiple of 5, which makes it blink.
        if(this.state == STATE_ENTRY) {
            // Blink the letter under the cursor
            if(this.frameCounter++ % 5 == 0) {
                return;
            }

            if(this.frameCounter++ % 5 == 0) {
                return;
            }

            if(-1 == this.letterIndex) {
                // Frame 27 is shown when no letter is pending.
                this.font.setIndex(27);
            } else {
                this.font.setIndex(this.letterIndex);
            }

            this.font.draw(g, x + this.cursor * this.letterSpacing, y);
        }

    }

    void drawText(Graphics g, int x, int y, String text) {
        // Letters map to font frames 0 to 25 and '.' to frame 26. Skipped characters still take up
        // a slot, so "A.B" at x draws frames 0, 26 and 1 at x, x+8 and x+16.
        char[] chars = new char[256];
        text.getChars(0, text.length(), chars, 0);
        int length = text.length();
        for(int index = 0; index < length; ++index) {
            // Only A-Z and '.' exist in the font; anything else is drawn as a blank
            if(!(chars[index] <= 'Z' && chars[index] >= 'A' || chars[index] == '.')) {
                chars[index] = ' ';
            }

            if(chars[index] != ' ' && 0 != chars[index]) {
                if(chars[index] != '.') {
                    this.font.setIndex(chars[index] - 'A');
                } else {
                    this.font.setIndex(26);
                }

                this.font.draw(g, x + index * this.letterSpacing, y);
            }
        }

    }

    public void insertScore() {
        for(int row = 0; row < 5; ++row) {
            // Using <= places a new score above an equal old one. Example: scores 500, 400, 300,
            // 200, 100 and a new 350 stop at row 2. Rows 2 to 3 then move down and 100 drops off,
            // giving 500, 400, 350, 300, 200 with editingRow 2.
            if(this.scores[row] <= this.score) {
                for(int lower = 4; lower > row; --lower) {
                    this.scores[lower] = this.scores[lower - 1];
                    this.names[lower] = this.names[lower - 1];
                }

                this.scores[row] = this.score;

                this.editingRow = row;
                break;
            }
        }

        // A score below all five rows is not placed, so the screen goes straight to viewing.
        if(this.editingRow == -1) {
            this.state = STATE_VIEW;
        }

    }

    public void onKeyPressed(int keyCode) {
        // In the view state only key 5 or the right soft key leave for the menu. Other keys reach
        // the switch, where each handler does nothing outside STATE_ENTRY.
        if(this.state == STATE_VIEW && (KEY_NUM_5 == keyCode || SOFT_KEY_RIGHT == keyCode)) {
            this.owner.switchTo(this.owner.menuScreen);
        } else {
            switch(this.getKeyCode(keyCode)) {
            case KEY_UP:
                this.previousLetter();
                break;
            case KEY_LEFT:
                this.backspace();
                break;
            case KEY_RIGHT:
                this.appendLetter();
                break;
            case KEY_DOWN:
                this.nextLetter();
                break;
            case KEY_FIRE:
                // FIRE saves only during entry, so the stored table is rewritten once per placed
                // score.
                if(this.state == STATE_ENTRY) {
                    this.commitName();
                    this.saveScores();
                    this.state = STATE_VIEW;
                }
                break;
            }
        }

    }

    public boolean paintCustom(Graphics g) {
        return true;
    }

    public void paint(Graphics g) {
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            // The background is centred across the 240-pixel width, and anchor 20 is the top-left
            // anchor.
            g.drawImage(this.background, (240 - this.background.getWidth()) / 2, 2, 20);
            g.setColor(255, 255, 255);
            g.drawString("\u63095\u8fd4\u56de", 120, 300, 17);
            int top = 120;
            int left = 63;

            // Each row sits 30 pixels below the last, starting at 120, with the rank at x 63, the
            // score at 133 and the name at 153.
            for(int row = 0; row < 5; ++row) {
                Game.drawNumber(g, Game.digitSprite, left, top + row * 30, row + 1, 0, false);
                Game.drawNumber(g, Game.digitSprite, left + 70, top + row * 30, this.scores[row], 5, false);
                if(row != this.editingRow) {
                    this.drawText(g, left + 70 + 20, top + row * 30, this.names[row]);
                }
            }

            if(this.editingRow != -1) {
                this.drawCursor(g, left + 70 + 20, top + this.editingRow * 30);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setState(int value) {
        this.state = value;
    }
}
