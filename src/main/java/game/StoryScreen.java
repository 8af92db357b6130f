/*
 * Shows a story text that scrolls upward from the bottom of a 280-pixel band and then waits for
 * FIRE. The state field goes through 0, 1, 2 and 3, matching STATE_START, STATE_LOAD, STATE_SCROLL
 * and STATE_WAIT/STATE_DONE. update makes the first steps: it lays out the text and then scrolls.
 * paint moves to 3 once drawText finds no line left to show. canContinue, set before entering,
 * picks which of the two texts is laid out and whether FIRE leads to the map screen or the
 * high-score screen.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class StoryScreen extends Engine.Screen {
    public static final int MARGIN = 6;
    public static final int STATE_DONE = 3;
    public static final int VIEW_HEIGHT = 280;
    public static final int MAX_LINES = 100;
    public static final int TOP_Y = 20;
    static final int STATE_WAIT = 3;
    /**
     * Entry 0 is laid out when canContinue is true, and entry 1 otherwise.
     */
    static final String[] storyTexts = {
            "\u5728\u6d69\u701a\u7684\u5927\u6d77\u6df1\u5904\u6709\u4e00\u4e2a\u7cbe\u7075\u6751\uff0c\u6545\u4e8b\u7684\u4e3b\u4eba\u516c\u5362\u6bd4\u548c\u5176\u4ed6\u6751\u6c11\u4e00\u6837\u4eab\u53d7\u7740\u5e73\u9759\u7684\u751f\u6d3b\uff0c\u6709\u4e00\u5929\u5f53\u4ed6\u7ec8\u4e8e\u817c\u8146\u5730\u5411\u6751\u957f\u8868\u8fbe\u60f3\u5a36\u4ed6\u5973\u513f\u62c9\u83f2\u7684\u60f3\u6cd5\u65f6\u5374\u88ab\u544a\u77e5\uff1a\u6751\u91cc\u7684\u79d8\u5b9d\u73cd\u73e0\u88ab\u5c0f\u5077\u96c6\u56e2\u5077\u8d70\u4e86\uff01\u5982\u679c\u60f3\u5a36\u6211\u7684\u5973\u513f\u5c31\u628a\u88ab\u5077\u7684\u4e09\u9897\u73cd\u73e0\u593a\u56de\u6765\uff01\u4e8e\u662f\u5362\u6bd4\u5728\u6325\u52a8\u624b\u5e15\u5411\u4ed6\u795d\u798f\u7684\u62c9\u83f2\u7684\u76ee\u9001\u4e0b\u767b\u4e0a\u4e86\u65c5\u9014\uff0c\u8d4c\u4e0a\u7537\u5b50\u6c49\u540d\u8a89\u4e5f\u4e3a\u4e86\u8d62\u5f97\u7f8e\u4eba\u5fc3\u7684\u5362\u6bd4\u5411\u5c0f\u5077\u96c6\u56e2\u53d1\u8d77\u4e86\u6311\u6218\u3002",
            "\u5362\u6bd4\u6210\u529f\u7684\u62ff\u5230\u4e86\u4e09\u9897\u73cd\u73e0\uff0c\u5f53\u4ed6\u56de\u5230\u6751\u5b50\u7684\u65f6\u5019\u7b49\u5f85\u4ed6\u7684\u662f\u5df2\u7ecf\u51c6\u5907\u597d\u5a5a\u793c\u7684\u6751\u957f\u548c\u7a7f\u597d\u5a5a\u7eb1\u7684\u62c9\u83f2\uff0c\u5728\u670b\u53cb\u4eec\u7684\u795d\u798f\u4e0b\u5362\u6bd4\u548c\u62c9\u83f2\u7ec8\u4e8e\u5e78\u798f\u7684\u751f\u6d3b\u5728\u4e00\u8d77\u4e86\u3002"
    };
    static final int STATE_START = 0;
    static final int STATE_SCROLL = 2;
    static final int STATE_LOAD = 1;
    boolean canContinue;
    short frameCounter;
    private String text;
    private int[] lineLengths;
    private int[] lineStarts;
    private int lineCount;
    private int scrollY;
    /**
     * Pixels added to scrollY on each update that runs while frameCounter is even.
     */
    private int scrollSpeed = 4;
    byte state;

    public StoryScreen() {
        this.text = null;
        canContinue = true;
    }

    public void onEnter() {
        System.out.println("over view");
        // canContinue is not reset here, so the value last passed to setCanContinue decides which
        // text the load step uses.
        state = 0;
        try {
            frameCounter = 0;
        } catch (Exception e) {
            System.out.println(("over=" + e));
        }

    }

    // Draws the visible lines; returns false once all text has scrolled past
    private boolean drawText(Graphics gfx, boolean clear) {
        gfx.setFont(Engine.GameCanvas.FONT);
        gfx.setClip(0, TOP_Y, 240, 280);
        // When clear is true, the black fill is skipped; paint has already cleared the whole
        // screen before calling.
        if (!clear) {
            gfx.setColor(0);
            gfx.fillRect(0, TOP_Y, 240, 280);
        }

        int index = 0;
        int lineHeight = 21;
        int firstLine;
        int y;
        int count;
        if (scrollY < 0) {
            firstLine = 0;
            y = -scrollY;
            count = (280 - y + lineHeight - 1) / lineHeight;
        } else {
            firstLine = scrollY / lineHeight;
            y = -(scrollY % lineHeight);
            count = (280 + scrollY % lineHeight - 1 + lineHeight - 1) / lineHeight;
        }

        // count is capped at the lines remaining, so it falls to 0 or below once firstLine passes
        // lineCount, and drawText then returns false.
        if (count + firstLine > this.lineCount) {
            count = this.lineCount - firstLine;
        }

        for (int n = 0; n < count; n++) {
            String text = this.text.substring(this.lineStarts[n + firstLine], this.lineStarts[n + firstLine] + this.lineLengths[n + firstLine]);
            int x = 0;
            // A leading tab marks a centered line
            if (text.charAt(0) == '\t') {
                // The width is measured before the tab is removed; the line is then centered in
                // 240 pixels.
                x = (240 - Engine.GameCanvas.FONT.stringWidth(text)) / 2;
                text = text.substring(1, text.length());
            } else {
                x = 6;
            }

            gfx.setColor(0);
            // A black copy one pixel down and right, under the white text, gives a shadow. Anchor
            // 20 is TOP|LEFT.
            gfx.drawString(text, x + 1, TOP_Y + y + 1, 20);
            gfx.setColor(255, 255, 255);
            gfx.drawString(text, x, TOP_Y + y, 20);
            y += lineHeight;
        }

        return count > 0;
    }

    // Splits the text into lines that fit the screen width
    private void layoutText(String text) {
        int pos = 0;
        int advance = 0;
        int count = 0;
        this.text = text;
        // The text must fit in MAX_LINES lines.
        this.lineStarts = new int[MAX_LINES];
        this.lineLengths = new int[MAX_LINES];
        // Width starts at the 6-pixel margin, and a line breaks when the next character would pass
        // 234, leaving 6 pixels on the right. For example, if every character were 12 pixels wide,
        // 19 would fit (6+19*12=234) and the 20th would start a new line.
        int lineWidth = 6;
        int lineStart = 0;
        int charWidth = 0;

        while (pos < this.text.length()) {
            int newLine = 0;
            if (text.charAt(pos) == '\t') {
                advance = 1;
            } else if (text.charAt(pos) == '\n') {
                newLine = 1;
                advance = 1;
            } else {
                charWidth = Engine.GameCanvas.FONT.charWidth(text.charAt(pos));
                if (lineWidth + charWidth > 234) {
                    newLine = 1;
                    // On a width break the character is not consumed, so it begins the next line.
                    // A newline is consumed and belongs to neither line.
                    advance = 0;
                }
            }

            if (newLine != 0) {
                this.lineStarts[count] = lineStart;
                this.lineLengths[count] = pos - lineStart;
                pos += advance;
                lineStart = pos;
                ++count;
                lineWidth = 6;
            } else {
                lineWidth += charWidth;
                ++pos;
            }
        }

        // Text after the last break forms the final line.
        if (lineStart < text.length()) {
            this.lineStarts[count] = lineStart;
            this.lineLengths[count] = text.length() - lineStart;
            ++count;
        }

        this.lineCount = count;
        // Starting at -279 places the first line at the bottom of the 280-pixel band.
        this.scrollY = -279;
    }

    public void update() {
        switch (state) {
            case 0:
                state = 1;
                break;
            case 1:
                if (!canContinue) {
                    layoutText(storyTexts[1]);
                } else {
                    layoutText(storyTexts[0]);
                }

                state = 2;
                break;
            case 2:
                // frameCounter is advanced by paint, not here, so the scroll rate depends on how
                // often paint runs between updates.
                if (frameCounter % 2 == 0) {
                    scrollY += scrollSpeed;
                }
        }

    }

    public void onExit() {
        clearText();
    }

    private void clearText() {
        this.text = null;
        this.lineStarts = null;
        this.lineLengths = null;
    }

    public void setCanContinue(boolean canContinue) {
        this.canContinue = canContinue;
    }

    public void onHide() {
    }

    public void onKeyPressed(int key) {
        switch (getKeyCode(key)) {
            // FIRE leaves during scrolling or waiting. canContinue chooses between the map screen
            // and the score table.
            case KEY_FIRE:
                // Only the scroll and wait states react to FIRE; the fall-through reaches an empty
                // default.
                switch (state) {
                    case 2:
                    case 3:
                        this.clearText();
                        if (canContinue) {
                            owner.switchTo(owner.mapScreen);
                        } else {
                            owner.switchTo(owner.highScoreScreen);
                        }
                    default:
                }

        }
    }

    public void paint(Graphics gfx) {
        ++frameCounter;
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        switch (state) {
            case 2:
                if (!drawText(gfx, true)) {
                    // Moving to state 3 ends scrolling, since update scrolls only in state 2.
                    state = 3;
                }
                break;
            case 3:
                gfx.setColor(255, 255, 255);
                if (canContinue) {
                    // Anchor 17 is TOP|HCENTER, so the prompt is centered at x 120 below the text
                    // band.
                    gfx.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", 120, 300, 17);
                } else {
                    gfx.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 300, 17);
                }
            default:
        }

    }

    public void onShow() {
    }
}
