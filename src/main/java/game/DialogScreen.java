/*
 * Shows a typewriter-style dialogue box at the bottom of a 240x320 screen, with lines taken from
 * the script tables picked by sceneId and Game.levelIndex. loadLines chooses the line array and
 * clears the progress state. Each advance call then reveals one more visible character until the
 * line is complete, and paint draws up to three wrapped rows that may hold inline $ markup. On
 * FIRE, handleKey first completes the line, then turns the page or moves to the next line, and
 * after the last line it sets owner.mapScreen.state or switches to the menu according to sceneId.
 * loadLines must run before the other calls, since they read lines and text.
 */
package game;

import Engine.GameCanvas;
import Engine.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogScreen extends Screen {

    /**
     * Indexed as [Game.levelIndex][choiceIndex] when sceneId is -2, and each innermost array is
     * the list of lines shown in turn. Levels 0 and 1 offer two choices and level 2 offers three.
     */
    public static final String[][][] SCRIPTS_ALT = {
        {{"$p1邦尼：美味的冬季要到来了，你是谁，别挡住我吃东西。"}, {"$p1莫卡：我新调制出一种的新的饮料，你要不要试一试？"}},
        {{"$p1菲比：不要欺负我呀，不然我会狠狠的咬你几口。"},
            {"$p1柯林：小偷集团的工资不高，我在考虑要不要转业，也许抓住你会有赏金。"}},
        {{"$p1巴鲁：强力手巴鲁要摘掉你的门牙，让你知道我的厉害。"},
            {"$p1比索：小子，听说你拿走了两颗珍珠，好运气到头了。"},
            {"$p1波罗：智慧的波罗要用智慧打败你。"}}
    };
    /**
     * These strings are built when the class loads, so the Game.counts values in them are the
     * ones present then and do not update later.
     */
    public static final String[][] SCRIPTS_INTRO = {
        {"$p2卢比：据可靠的消息说第一颗珍珠就藏在这里，只有拿到钥匙才能打开大门得到珍珠。",
            "$p0" + (Game.counts[0]) + "-过关条件－击倒肯特"},
        {
            "$p2卢比：拿到了一颗珍珠，好兆头，接下来再接再励。",
            "$p0" + (Game.counts[1]) + "－过关条件－击倒奇拉"},
        {
            "$p2卢比：好激动啊，拿到了两颗珍珠。接下来的一颗一定要成功，心爱的拉菲请祝福我吧。",
            "$p3" + (Game.counts[2]) + "－过关条件－击倒所罗"}
    };
    /**
     * Two entries per level, read at sceneId + levelIndex * 2; for example levelIndex 1 with
     * sceneId 1 reads index 3.
     */
    public static final String[][] SCRIPTS_MAIN = {
        {
            "$p1肯特：这么耀眼的珍珠我要自己留下欣赏，绝不给你。"
        },
        {
            "$p1肯特：啊～～我的珍珠，求你留给我吧。"
        },
        {
            "$p1奇拉:我是贵公子奇拉，让我华丽的杀死你吧，可不要动哦。"
        },
        {
            "$p1奇拉:你竟然敢打杀我完美的脸，简直不能饶恕。"
        },
        {
            "$p1所罗：我是小偷集团的头头所罗，怎么样要不要加入我们，不然的话，呵呵，我要把你打得站不起来。"
        },
        {
            "$p1所罗：没想到我竟然输在你这小鬼的手中，太不甘心了，我一定要报仇！?"
        }
    };
    /**
     * Position in lines of the line now on screen.
     */
    int lineIndex;
    private String[] lines;
    public static final int FRAME_SIZE = 22;
    public int choiceIndex;
    static final int LINES_PER_PAGE = 3;
    static final int PANEL_X = 0;
    int textLength;
    static final int PANEL_HEIGHT = 68;
    Image portrait;
    /**
     * Index in text where the next page starts, recorded when three rows were not enough.
     */
    private int pageOffset;
    int frame;
    private boolean skipRequested;
    public int sceneId;
    /**
     * Set by drawDialog when the current page is full; it freezes advance until FIRE moves on.
     */
    private boolean pageBreak;
    /**
     * Number of visible characters the typewriter has revealed so far in text.
     */
    private int charsToShow;
    /**
     * Visible characters actually drawn: drawDialog resets it to zero on each paint and drawText
     * counts it up, so it can be compared with charsToShow.
     */
    private int charsShown;
    Image portraits[];
    int panelY;
    private int reserved;
    private int maxLineWidth;
    private int step;
    private String speakerName;
    private String text;
    private int borderColor;
    private int textColor;
    /**
     * Set once charsToShow has reached the full visible length; FIRE then moves to the next line.
     */
    private boolean lineDone;
    int nameBarY;
    /**
     * Drawing colour at a page break, reapplied to the next page so a $c colour carries over.
     */
    private int savedColor;

    public DialogScreen() {
        choiceIndex = 0;
        sceneId = -1;
        step = 1;
        reserved = 0;
        borderColor = 0xffffff;
        textColor = 0xffffff;
        savedColor = 0xffffff;
        maxLineWidth = 239;
        speakerName = null;
        text = null;
        charsShown = 0;
        charsToShow = 0;
        pageOffset = 0;
        pageBreak = false;
        lineDone = false;
        skipRequested = false;
        frame = 0;
        textLength = 0;
        lineIndex = 0;
        portraits = new Image[3];
        // The panel is 68 pixels tall at the bottom of the 320-pixel screen, so panelY is 252, and
        // the name bar (an 18-pixel row plus 8 padding) starts at 227, overlapping the panel by
        // one pixel.
        panelY = 320 - 68;
        nameBarY = panelY - (18 + 8) + 1;
        // Slots follow the $p markup: $p1 shows this first image, $p2 the second, $p3 the third,
        // and $p0 clears the portrait.
        portraits[0] = Game.loadImage("/npc-1.png");
        portraits[1] = Game.loadImage("/npc-2.png");
        portraits[2] = Game.loadImage("/hero.png");
    }

    /**
     * Selects lines by sceneId: -1 is the level intro, -2 the alternative script for choiceIndex,
     * -3 a fixed save message, -4 one line read from the MIDlet's application properties, and any
     * other value indexes SCRIPTS_MAIN. It then restarts the reveal at the first line with no
     * portrait, while textColor keeps its last value.
     */
    public void loadLines() {
        if (sceneId == -1) {
            lines = SCRIPTS_INTRO[Game.levelIndex];
        } else if (sceneId == -2) {
            lines = SCRIPTS_ALT[Game.levelIndex][choiceIndex];
        } else if (sceneId == -3) {
            lines = new String[]{
                "存档已保存，返回游戏主界面。"
            };
        } else if (sceneId == -4) {
            lines = new String[]{
                owner.midlet.getAppProperty("SMS-Intro" + (Game.levelIndex - 1))
            };
        } else {
            lines = SCRIPTS_MAIN[sceneId + Game.levelIndex * 2];
        }

        text = lines[0];
        charsShown = 0;
        charsToShow = 0;
        lineIndex = 0;
        pageOffset = 0;
        pageBreak = false;
        lineDone = false;
        skipRequested = false;
        portrait = null;

    }

    /**
     * One typewriter step: it reveals one more visible character or, once all are shown, marks the
     * line done. A pending skip fills the whole line at once, and lineDone is then set on the
     * following call.
     */
    public void advance() {
        try {
        
            if (pageBreak) {
                return;
            }
              // Recomputed on each call because handleKey replaces text on a new line or page.
              textLength = measureText(text);

            if (skipRequested) {
                charsToShow = textLength;
                skipRequested = false;
                return;
            }
            if (charsToShow < textLength) {
                charsToShow++;
            } else {
                lineDone = true;
            }
        } catch (Exception e) {
		System.out.println("err:"+e.toString());
		}


    }

    public void reset() {
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    // Draws one row of marked-up text ($p portrait, $c colour digits, $n line break)
    // and returns the index to continue from.
    private int drawText(Graphics g, String text, int idx, int x, int y, int maxWidth) {
       try{
        int pw = 0;
        int lineWidth = 0;
	int i=idx;
	
	// segment holds characters of the current colour not yet drawn, and pw is their pixel width,
	// used to move x along when a $c colour change flushes them.
	StringBuffer segment = new StringBuffer();
        StringBuffer colorDigits = new StringBuffer();
        
        // Stops when the reveal budget is used up or the row is full; the rows of one paint share
        // the budget through charsShown.
        while (charsShown < charsToShow && lineWidth < maxWidth) {
            // i keeps the start of the token being read so that an overflowing last character can
            // be put back.
            i=idx;
            char c = text.charAt(idx);
            if (c == '$') {
                c = text.charAt(++idx);
		
                switch (c) {
                    // $$ and $" stand for a literal $ or quote and count as one visible character.
                    case '"':
                    case '$':				
                        segment.append(c);
                        pw += Game.charWidth(c);
                        lineWidth += Game.charWidth(c);
                        charsShown++;
                        idx++;
                        break;

                    case 'c':
			
                        if (segment.length() > 0) {
                            int color = g.getColor();
                            g.setColor(0);
                            // Each run is drawn twice, first in black one pixel down and right as
                            // a shadow, then in the current colour; anchor 20 is TOP|LEFT.
                            g.drawString(segment.toString(), x + 1, y + 1, 20);
                            g.setColor(color);
                            g.drawString(segment.toString(), x, y, 20);
                            segment.delete(0, segment.length());
                            x += pw;
                            pw = 0;
                           
                        }
                        colorDigits.delete(0, colorDigits.length());

                       // Skips the c and the one character after it, then reads decimal digits as
                       // the colour, so with one-character delimiters $c(255) sets 0x0000FF; the
                       // idx++ below skips the closing character.
                       idx += 2;
                        for (char c1 = text.charAt(idx); c1 >= '0' && c1 <= '9'; c1 = text.charAt(idx)) {
                            colorDigits.append(c1);
                            idx++;
                        }
                        if (colorDigits.length() > 0) {
                            g.setColor(Integer.parseInt(colorDigits.toString()));
                        }
				
                        	idx++;
			break;
                    case 'p':
                        idx++;
                        // The single digit after p selects the portrait; a digit above the number
                        // of slots, or a slot whose image is null, clears it.
                        int portraitIndex = text.charAt(idx) - '0';
                        if (portraitIndex == 0) {
                            portrait = null;
                        } else if (portraitIndex >= 1) {

                            if ((portraits != null) && ((portraitIndex) < (portraits.length + 1)) && (portraits[(portraitIndex) - 1] != null)) {
                                portrait = portraits[(portraitIndex) - 1];
                            } else {
                                portrait = null;
                            }
                        }
                        idx++;
			
                        break;
                    case 'n':			 
                        // $n flushes the row and returns at once, so the caller starts the next
                        // row right after the marker.
                        if (segment.length() > 0) {
                            int color = g.getColor();
                            g.setColor(0);
                            g.drawString(segment.toString(), x + 1, y + 1, 20);
                            g.setColor(color);
                            g.drawString(segment.toString(), x, y, 20);
                        }
                      
                        idx++;
                        return idx;
                }
            } else {
                segment.append(c);
                pw += Game.charWidth(c);
                lineWidth += Game.charWidth(c);
                charsShown++;
                idx++;
            }
            
        }
        if (segment.length() > 0) {
            // The character that pushed the width to the limit is dropped and idx is rewound to
            // it, so the next row starts with it. With a portrait the limit is 217: at 12 pixels
            // per character, 18 characters reach 216, and the 19th reaches 228 and moves to the
            // next row.
            if (lineWidth >= maxLineWidth) {
                segment.deleteCharAt(segment.length() - 1);
                idx = i;
		charsShown--;
            }
            int color = g.getColor();
            g.setColor(0);
            g.drawString(segment.toString(), x + 1, y + 1, 20);
            g.setColor(color);
            g.drawString(segment.toString(), x, y, 20);
        }
        return idx;
       }   catch (Exception e) {
		System.out.println("drawline "+e); }
        return idx;
                
    }

    /**
     * Draws the optional name bar, the panel, the portrait and up to three rows of text, each row
     * starting where drawText left the previous one.
     */
    private void drawDialog(Graphics gf) {
        int nameW = 0;
        if (speakerName != null) {
            nameW = Game.measureText(speakerName);
        }
        int h = (18) + 8;
        int w = nameW + 8;
        gf.setFont(GameCanvas.FONT);
        if (nameW > 0) {
            Game.drawPanel(gf, 0, nameBarY, w, h);
            gf.setColor(0);
            gf.drawString(speakerName, 4 + 1, (nameBarY) + ((h - 18) / 2) + 1, 20);
            gf.setColor(0xffffff);
            gf.drawString(speakerName, 4, (nameBarY) + ((h - 18) / 2), 20);
        }
        Game.drawPanel(gf, 0, panelY, 240, 68);
        if (portrait != null) {
            gf.drawImage(portrait, 2, panelY + ((68 - portrait.getHeight()) / 2), 20);
        }
        // Text starts in textColor, and $c markup may change the colour during the rows.
        gf.setColor(textColor);
        int pos = 0;
        // Text is indented 22 pixels beside a portrait and 4 without one, so maxLineWidth becomes
        // 217 or 235.
        int textX = 4 + 18;
        if (portrait == null) {
            textX = 4;
        }
        maxLineWidth = (240 - textX) - 1;
        charsShown = 0;
        // Rows sit 20 pixels apart (an 18-pixel line plus 2), at panelY+3, +23 and +43.
        for (int row = 0; row < 3; row++) {
            if (text != null) {
                pos = drawText(gf, text, pos, 0 + textX, panelY + ((18 + 2) * row) + 3, maxLineWidth);
            }
        }
        // Characters revealed but not drawn mean the three rows were full, so the resume point and
        // current colour are kept and the page waits for FIRE.
        if (charsShown < charsToShow) {
            pageOffset = pos;
            pageBreak = true;
            savedColor = gf.getColor();
        }
    }

    /**
     * Counts the visible characters of str under the same markup rules as drawText, so advance
     * knows when a line is fully revealed; $c, $p and $n markers add nothing, while $$ and $" add
     * one.
     */
    private int measureText(String str) {
        if (str == null) {
            return 0;
        }
        int counter = 0;
        int i = 0;
        while (i < str.length()) {
            if (str.charAt(i) == '$') {
                ++i;
                switch (str.charAt(i)) {
                    case '$':				
                    case '"': {
                        ++counter;
                        break;
                    }
                    case 'c': {
				// As in drawText, a colour marker skips c plus one character and its digits, and
				// the ++i below skips the closing character.
				i += 2;
				char c=str.charAt(i);
                        while (c>= '0' && c <= '9') {
				 ++i;
				
				c=str.charAt(i);
                        }
                        break;

                    }
                    case 'p': {
                        ++i;
                        break;
                    }
                    
                }
                ++i;
                continue;
            }
            
            ++counter;
            ++i;
            
        }
        return counter;
    }

    public void handleKey(int action, int keyCode) {
        // Only FIRE does anything.
        if (action != KEY_FIRE) {
            return;
        }
        // A press during the reveal only asks advance to show the rest of the line.
        if (!lineDone && !pageBreak) {
            skipRequested = true;
            return;
        }
        if (lineDone) {
            ++lineIndex;
            // After the last line, control passes back by setting the map screen's state according
            // to sceneId, or for -3 by switching to the menu screen.
            if (lineIndex >= lines.length) {
                if (sceneId == -1) {
                    owner.mapScreen.state = 6;
                    owner.mapScreen.frameTicks = 0;
                } else if (sceneId == -2) {
                    owner.mapScreen.state = 1;
                    owner.mapScreen.frameTicks = 0;
                    
                } else if (sceneId == -3) {
                    owner.mapScreen.frameTicks = 0;
                    owner.switchTo(owner.menuScreen);
                } else if (sceneId == -4) {
                    owner.mapScreen.frameTicks = 0;
                    owner.mapScreen.state = 11;
                } else if (sceneId == 0) {
                    owner.mapScreen.state = 1;
                } else {
                    owner.mapScreen.state = 7;
                }
                return;
            }
            pageBreak = false;
            lineDone = false;
            charsToShow = 0;
            charsShown = 0;
            text = lines[lineIndex];
        }
        // Next page: text is cut at the saved offset and the reveal restarts there in the colour
        // the previous page ended with.
        if (pageBreak) {		
            charsToShow = 0;
            text = text.substring(pageOffset);
            textColor = savedColor;
            pageBreak = false;
        }
    }

    public void paint(Graphics gf) {
        gf.setClip(0, 0, 240, 320);
        drawDialog(gf);
    }
}
