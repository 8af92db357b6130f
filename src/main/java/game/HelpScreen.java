/*
 * Shows a scrollable, word-wrapped text page with a back button on a 240x320 canvas. The
 * constructor reads two UTF strings from a resource and lays out one of them: layoutText splits
 * the text into line start/end pairs, and showText decides whether a scroll bar is needed. paint
 * draws the frame and text through drawFrame and drawText, then the back button. drawText draws
 * the rows from firstLine onward and, when the text scrolls, the bar through drawScrollBar,
 * drawArrow and drawThumb. handleKey moves firstLine through scroll or sets exitRequested.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen {
    private Engine.GameCanvas parent;        // 父游戏
    public boolean exitRequested;      // 退出请求标志
    private int textColor;
    /**
     * Alignment bits: 0x01 centres lines horizontally inside maxLineWidth; 0x02 limits vertical
     * centring to the real line count.
     */
    private int flags;
    /**
     * Index of the top visible line; scroll keeps it between 0 and lineCount - visibleLines.
     */
    private int firstLine;
    private int viewLeft, viewTop;
    private int viewWidth, viewHeight, maxLineWidth;
    private int visibleLines, lineCount;
    private int lineGap;
    private String text;
    /**
     * Flat start/end pairs, so line i is text.substring(lineOffsets[2*i], lineOffsets[2*i+1]).
     */
    private int[] lineOffsets;
    private int topPadding;
    private boolean scrollable;
    private Image backImage;
    private int backWidth;
    private int backHeight;
    private boolean useHelpText;       // true=显示第一段帮助文本, false=显示第二段文本
    private int scrollBarWidth = 8;
    private int thumbY, thumbHeight;
    private int trackColor = 0xffffff, highlightColor = 0xff0000, thumbColor = 0x000000;
    private int arrowSize = 6, arrowSpacing = 5;  // 滚动条箭头尺寸
    private int margin = 7;
    /**
     * Set by drawScrollBar before it calls drawThumb, which reads it to size the track.
     */
    private int scrollBarHeight;
    /**
     * Fixed row height in pixels, used instead of the font's height for both the page size and the
     * row step.
     */
    private static final int lineHeight = 18;
    String aboutText;              // 帮助文件中的第二段文本
    String helpText;                  // 帮助文件中的第一段文本
    // 构造函数
    public HelpScreen(Engine.GameCanvas parent, boolean useHelpText) {
        text = null;
        scrollable = false;
        topPadding = 0;
        flags = 0;
        visibleLines = 0;
        thumbY = thumbHeight = 0;
        lineOffsets = null;
        this.parent = parent;
        this.useHelpText = useHelpText;
        this.exitRequested = false;
        loadResources();
    }
    // 加载资源
    public void loadResources() {
        try {
            backImage = Image.createImage("/c.png");
            backHeight = backImage.getHeight();
            backWidth = backImage.getWidth();
        } catch (Exception e) {
            backHeight = 20;
            backWidth = 42;
        }
        try {
            // A missing resource or short data throws inside this try, which leaves helpText or
            // aboutText null.
            InputStream is = getClass().getResourceAsStream("/help.bin");
            DataInputStream dis = new DataInputStream(is);
            helpText = dis.readUTF();
            aboutText = dis.readUTF();
            dis.close();
            is = null;
            dis = null;
        } catch (Exception e) {
        }
        // 根据标志选择显示的文本
        if (useHelpText) {
            //参数(文本内容,X显示区域,Y显示区域,宽度,高度,行间距,文本颜色,对齐方式,是否具备侧边滚动条)
            showText(helpText, 0, 2, 240-1, 315-backHeight, 1, 0xFFFFFF, 20, true);
        } else {
            // Flags 20 set neither 0x01 nor 0x02, so lines start at x=5 and topPadding assumes a
            // full page. With the 295-pixel fallback height: 295/19 gives 15 rows, and topPadding
            // = (295-285+1)/2 = 5.
            showText(aboutText, 0, 2, 240-1, 315-backHeight, 1, 0xFFFFFF, 20, true);
        }
    }
    // 释放资源
    public void releaseResources() {
        // text still refers to the laid-out string, so drawText keeps its lines, while paint
        // switches to the drawn back button.
        backImage = null;
        helpText = aboutText = null;
    }
    private void drawFrame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xA0A0FF);                               // 绘制圆角背景
        g.fillRoundRect(0, 0, 239, 319, 5, 5);
        g.setColor(0xFFFFFF);                               // 绘制白色圆角边框
        g.drawRoundRect(0, 0, 239, 319, 5, 5);
        drawText(g);
    }
    // 绘制滚动条
    private void drawScrollBar(Graphics g, int screenW, int screenY, int screenH, int thumbStart, int thumbSize) {
        int barX = screenW - scrollBarWidth;
        scrollBarHeight = screenH;
        // drawText left the clip on the text area, and the bar lies just right of it, so the clip
        // is widened again.
        g.setClip(0, 0, 240, 320);
        int oldColor = g.getColor();                        // 保存当前颜色
        g.setColor(trackColor);                             // 绘制滚动条背景轨道
        g.fillRect(barX, screenY, scrollBarWidth, screenH);
        g.setColor(highlightColor);                         // 使用高亮颜色绘制箭头
        int arrowX = barX + scrollBarWidth / 2;
        drawArrow(g, arrowX, screenY + 2, arrowSize, arrowSpacing, 1); // 1=上箭头
        drawArrow(g, arrowX, screenY + screenH - 2, arrowSize, arrowSpacing, 2); // 2=下箭头
        drawThumb(g, barX, screenY, thumbStart, thumbSize);    // 绘制滚动拖动块
        g.setColor(trackColor);                             // 绘制轨道框线
        g.drawRect(barX, screenY, scrollBarWidth, screenH);
        // The lines at margin+1 split the arrow zones from the track that drawThumb fills.
        g.drawLine(barX, screenY + margin + 1, barX + scrollBarWidth, screenY + margin + 1);
        g.drawLine(barX, screenY + scrollBarHeight - margin - 1, barX + scrollBarWidth, screenY + scrollBarHeight - margin - 1);
        g.setColor(oldColor);                               // 恢复原始颜色
    }
    // 绘制文本
    public void drawText(Graphics g) {
        g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        g.setFont(Engine.GameCanvas.FONT);
        g.setColor(textColor);
        int startY = viewTop + topPadding, startX = 5;
        // Centring places the widest line's block in the view; each row is then centred inside
        // that block.
        if ((flags & 0x01) != 0) startX = viewLeft + (viewWidth - maxLineWidth) / 2;
        // 绘制可见行
        for (int i = firstLine; i < firstLine + visibleLines && i < lineCount; i++) {
            String line = text.substring(lineOffsets[i * 2], lineOffsets[i * 2 + 1]);
            int lineWidth = Engine.GameCanvas.FONT.stringWidth(line);
            int x = startX;
            if ((flags & 0x01) != 0) x += (maxLineWidth - lineWidth) / 2;
            g.drawString(line, x, startY, Graphics.TOP | Graphics.LEFT);
            startY += lineHeight + lineGap;
        }
        // 绘制滚动条（如果需要）
        if (scrollable && lineCount > 0) {
            // 计算滚动条参数
            int scrollX = viewLeft + viewWidth + scrollBarWidth - 1;
            int scrollHeight = viewHeight;
            // 计算拖动块大小和位置
            int thumbStart = firstLine * 100 / lineCount + 1;
            int thumbSize = visibleLines * 100 / lineCount;
            drawScrollBar(g, scrollX, viewTop, scrollHeight, thumbStart, thumbSize);
        }
    }
    // 绘制滚动条拖动块
    private void drawThumb(Graphics g, int screenW, int screenY, int thumbStart, int thumbSize) {
        int oldColor = g.getColor();                        // 保存当前颜色
        // 计算滚动条轨道可用高度
        int availableHeight = scrollBarHeight - 2 * (margin);

        // 计算实际滚动条位置
        int thumbY = screenY + margin + Math.max(1, thumbStart * availableHeight / 100);

        // 计算滚动条高度 (thumbSize 是0-100之间的值，表示可视区域占总内容的比例)
        int thumbHeight = (thumbSize * availableHeight) / 100;

        // 高度为0时使用2像素，且不超过可用高度
        if (thumbHeight == 0) thumbHeight = 2;
        else if (thumbHeight > availableHeight) thumbHeight = availableHeight;

        g.setColor(thumbColor);                            // 设置拖拽条颜色

        // 绘制拖拽条，左侧留1像素的空间
        g.fillRect(screenW + 1, thumbY, scrollBarWidth - 1, thumbHeight);
        // 恢复原始颜色
        g.setColor(oldColor);
        // 保存拖拽条状态
        this.thumbY = thumbY;
        // Kept for getThumbY and getThumbHeight; the values are only current after a paint that
        // drew the bar.
        this.thumbHeight = thumbHeight;
    }
    // 绘制箭头
    public void drawArrow(Graphics g, int x, int y, int width, int height, int direction) {
        int yDirection = 1;      // 垂直方向 (1=向下, -1=向上)
        int xOffset = 0;         // 水平偏移量
        int count = 0;           // 循环计数器
        if (direction == 2) yDirection = -1;                // 对于方向2 (向下箭头)，反转方向
        // Each row widens by one pixel on both sides. With width 6 and height 5, xOffset runs
        // 0,2,4,6, giving four rows of 1,3,5,7 pixels. Stepping down from the top gives an upward
        // point; stepping up from the bottom gives a downward one.
        while (xOffset <= width && count <= height) {       // 绘制箭头线条
            g.drawLine(x, y, x + xOffset, y);
            x--;                                            // 水平坐标移动
            xOffset += 2;
            y += yDirection;                                // 垂直方向移动
            count++;
        }
    }
    // 获取拖动块高度
    public int getThumbHeight() {
        return thumbHeight;
    }
    // 获取拖动块Y位置
    public int getThumbY() {
        return thumbY;
    }
    // 键盘输入处理
    public void handleKey(int keyCode) {
        // The screen only raises exitRequested on the right soft key and never closes itself.
        if (keyCode == Engine.Screen.KEY_UP) scroll(true);             // (上键)向上滚动 
        else if (keyCode == Engine.Screen.KEY_DOWN) scroll(false);       // (下键)向下滚动 
        else if (keyCode == Engine.Screen.SOFT_KEY_RIGHT) exitRequested = true; // 请求退出
    }
    public void paint(Graphics g) {
        // The frame fills the whole screen first, so it must be drawn before the button.
        drawFrame(g);                                         // 绘制背景框架
        g.setClip(0, 0, 240, 320);
        if (backImage != null) {                              // 绘制返回按钮
            g.drawImage(backImage, 240 - backImage.getWidth() - 1, 320 - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(255, 255, 255);                        // 绘制文本返回按钮背景
            g.drawRect(240 - backWidth - 1, 320 - backHeight - 2, backWidth, backHeight);
            g.setColor(0x000000);
            g.fillRect(240 - backWidth, 320 - backHeight - 1, backWidth-2, backHeight-2);
            g.setColor(255, 255, 255);
            g.drawString("返回", 240 - backWidth + 1, 320 - backHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
    // 滚动文本函数
    public void scroll(boolean upDirection) {
        if (upDirection) {
            if (firstLine > 0) firstLine--;
        } else {
            // This stops once the last line is on screen. With 40 lines and 15 rows, firstLine
            // never passes 25.
            if (firstLine + visibleLines < lineCount) firstLine++;
        }
    }
    // 显示文本函数
    public void showText(String s, int x, int y, int width, int height, int lineGap, int textColor, int flags, boolean scrollable) {
        // The first pass runs at full width with no bar. Only when the lines overflow is the text
        // laid out again, narrower by scrollBarWidth so it does not run under the bar. The second
        // pass can only add lines, so the bar stays justified.
        this.scrollable = false;
        layoutText(s, x, y, width, height, lineGap, textColor, flags);
        if (scrollable && visibleLines < lineCount) {
            this.scrollable = true;
            layoutText(s, x, y, width - scrollBarWidth - 0, height, lineGap, textColor, flags);
        }
    }
    // 文本排版函数,,,,,参数(文本内容, X, Y, 宽度, 高度, 行间距, 文本颜色, 显示对齐方式)
    public void layoutText(String s, int x, int y, int width, int height, int lineGap, int textColor, int alignFlags) {
        text = s;
        this.textColor = textColor;
        viewLeft = x;
        viewTop = y;
        viewWidth = width;
        maxLineWidth = 0;
        viewHeight = height;
        flags = alignFlags;
        lineCount = 0;
        firstLine = 0;
        this.lineGap = lineGap;
        // Each row takes lineHeight plus the gap, and any remainder is left for topPadding.
        visibleLines = height / (lineHeight + this.lineGap);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            int startPos = 0, endPos = 0, charWidth = 0, textWidth = 0;
            boolean newLine = false;
            // The loop walks characters, summing pixel widths. A line closes on a newline
            // character or when the sum passes viewWidth. Each line is written as a start/end int
            // pair.
            while (endPos < s.length()) {
                charWidth = Engine.GameCanvas.FONT.charWidth(s.charAt(endPos));
                char c = s.charAt(endPos);
                newLine = (c == '\n' || c == '\r');
                textWidth += charWidth;
                // A null s throws at s.length(), and the catch leaves zero lines.
                if (textWidth <= viewWidth && newLine == false) {
                    endPos++;
                    continue;
                } else {
                    dos.writeInt(startPos);
                    if (newLine) {
                        // The line excludes the newline. A following different newline character,
                        // as in \r\n, is skipped as one break, while \n\n still yields an empty
                        // line.
                        dos.writeInt(endPos);
                        endPos++;
                        // 处理\r\n换行序列
                        if (endPos < s.length()) {
                            char next = s.charAt(endPos);
                            if (c != next && (next == '\r' || next == '\n')) endPos++;
                        }
                    } else {
                        textWidth -= charWidth;
                        // The line ends one character before the overflowing one, and the next
                        // line starts there. With 12-pixel characters and width 231, index 19
                        // overflows, so the line is [0,18) and the next starts at 18.
                        dos.writeInt(--endPos);
                    }
                    if (textWidth > maxLineWidth) maxLineWidth = textWidth;
                    startPos = endPos;
                    textWidth = 0;
                }
            }
            // Text after the last break becomes the final line. A text ending in a newline adds no
            // empty line.
            if (textWidth > 0) {
                dos.writeInt(startPos);
                dos.writeInt(s.length());
            }
        } catch (Exception e) {
        }
        byte[] data = bos.toByteArray();
        // Each writeInt took four bytes, so there are data.length/4 ints, and half as many lines.
        lineOffsets = new int[data.length / 4];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < data.length / 4; i++) lineOffsets[i] = dis.readInt();
            lineCount = lineOffsets.length / 2;
        } catch (Exception e) {
            lineOffsets = null;
        }
        int shownLines = visibleLines;
        // With 0x02, short text is centred on its own height. For 3 lines, a height of 295 and a
        // gap of 1, padding = (295-57+1)/2 = 119.
        if ((flags & 0x02) != 0 && shownLines > lineCount) shownLines = lineCount;
        // 垂直居中的上边距
        topPadding = (viewHeight - shownLines * (lineHeight + this.lineGap) + this.lineGap) / 2;
        // With 0x01 set and no measured width, centring uses the full view width.
        if (maxLineWidth == 0 || maxLineWidth > viewWidth) maxLineWidth = viewWidth;
    }
}
