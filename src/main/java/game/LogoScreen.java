/*
 * Loads up to four logo images when the screen is entered and shows them one at a time, centered
 * on a white 240x320 screen. update counts alpha down from 255 on a timer and moves logoIndex on
 * when alpha reaches zero; a key press skips to the next logo. Once every loaded logo has been
 * passed, finished is set, and the next update switches to the menu screen.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows up to four logos one after another, fading each by 30 per tick, then switches to the
 * title menu.
 */
public class LogoScreen extends Engine.Screen {
    public static final short LOGO_FADE_STEP = 30;
    int logoCount;
    private byte logoIndex;
    private int alpha;
    private short fadeStep;
    private Image[] logos;
    boolean finished = false;
    protected long lastTick;

    public LogoScreen() {
        this.logoCount = 0;
        this.alpha = 255;
        this.fadeStep = LOGO_FADE_STEP;
    }

    public void onEnter() {
        try {
            lastTick = 0L;
            logoIndex = 0;
            logos = new Image[4];
            // Missing logo files are skipped; only the loaded ones are counted
            for (int i = 0; i < 4; i++) {
                try {
                    logos[i] = null;
                    // Each loaded image goes into slot logoCount, so a failed load leaves no gap.
                    // For example, if logo2 is missing, logo3 is stored in slot 1.
                    logos[logoCount] = Image.createImage(("/logo" + (i + 1)) + ".png");
                    if (logos[logoCount] != null) {
                        logoCount++;
                    }
                } catch (Exception ignored) {
                }
            }
            finished = false;
        } catch (Exception ignored) {
        }
    }

    public void update() {
        if (finished) {
            owner.switchTo(owner.menuScreen);
        }
        // Above 50, a step waits at least 10 ms after the previous one. At or below 10, the wait
        // is 500 ms. Between those values, a step runs on every call.
        if (System.currentTimeMillis() - lastTick < 10L && alpha > 50) {
            return;
        }
        if (System.currentTimeMillis() - lastTick < 500L && alpha <= 10) {
            return;
        }
        lastTick = System.currentTimeMillis();
        alpha -= fadeStep;
        if (alpha <= 0) {
            logoIndex++;
            if (logoIndex >= logoCount) {
                finished = true;
            } else {
                alpha = 255;
            }
        }
    }

    public void onExit() {
        logos = null;
    }

    public void onKeyPressed(int key) {
        logoIndex++;
        alpha = 255;
        if (logoIndex >= logoCount) {
            finished = true;
        }
    }

    public void paint(Graphics gfx) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(255, 255, 255);
        gfx.fillRect(0, 0, 240, 320);
        if (logoIndex < logoCount) {
            // Anchor 3 is HCENTER|VCENTER, so the logo's center sits at the screen middle
            // (120,160).
            gfx.drawImage(logos[logoIndex], 120, 160, 3);
        }

    }
}
