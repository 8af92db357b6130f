/*
 * Drives the game's screens on a full-screen 240 by 320 canvas. Screens sit in a ten-slot array
 * whose slot index becomes their id. switchScreen exits the current screen and hands onEnter to a
 * ScreenSwitchThread, while a RenderTask on a 100 ms timer calls updateScreens and repaint. The
 * flags switching, updating and painting are shared with those two classes: a switch requested
 * during an update waits in pendingScreenId, and while a switch runs, paint shows a loading view
 * and key events are dropped. Key events go to an optional overlay and then to the current screen.
 */
package Engine;

import game.Game;
import game.HelpScreen;
import game.HighScoreScreen;
import game.LogoScreen;
import game.MapScreen;
import game.MenuScreen;
import game.SoundPlayer;
import game.StoryScreen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布类，负责管理和渲染游戏中的各种界面
 */
public final class GameCanvas extends Canvas {
    // 按键常量定义
    public static final int SOFT_KEY_LEFT = -6;  // 左软键码
    public static final int SOFT_KEY_RIGHT = -7; // 右软键码
    
    // 屏幕尺寸常量
    public static final short SCREEN_HEIGHT = 320;
    public static final short SCREEN_WIDTH = 240;
    
    // 时间相关常量
    public static final long TICK_MS = 10L;
    private static final long TIMER_PERIOD_MS = 100L; // 定时器周期
    
    private static final byte MAX_SCREENS = 10;     // 最大屏幕数量
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size of Font.
     */
    public static final Font FONT = Font.getFont(0, 0, 8); // 默认字体
    
    public static final short SCREEN_SPLASH = 14;
    public static final short SCREEN_MENU = 18;
    public static final short SCREEN_GAME = 19;
    public static final int SCREEN_NONE = 0;
    public static final int SCREEN_ZERO = 0;
    public static final int SCREEN_DEFAULT = 8;
    
    // 所有屏幕/界面实例
    private Screen overlay;                      // 覆盖层UI
    public HelpScreen helpScreen;
    public MapScreen mapScreen;
    public StoryScreen storyScreen;
    public MenuScreen menuScreen;
    public LogoScreen logoScreen;
    public HighScoreScreen highScoreScreen;

    // 游戏状态相关
    Screen activeScreen;          // 正在切换进入的UI
    Screen currentScreen;         // 当前显示的UI
    /**
     * -1 means no switch is waiting; RenderTask applies any other value on its next tick and then
     * resets it.
     */
    byte pendingScreenId;            // 待切换的UI ID
    private Screen[] screens;          // 所有屏幕引用数组
    public boolean visible = true;     // 是否可见

    public GameCanvas self;
    public Midlet midlet;
    
    private Timer timer;               // 主定时器
    TimerTask renderTimer;         // 渲染定时任务
    private boolean ready;
    
    /**
     * Set by switchScreen and cleared by ScreenSwitchThread once onEnter returns, or by
     * switchScreen's catch; while set, keys are ignored, further switch requests are dropped and
     * paint shows the loading view.
     */
    boolean switching;             // 是否正在切换屏幕
    /**
     * Set by RenderTask around updateScreens, so a switch requested from inside an update is
     * deferred to the next tick instead of running mid-update.
     */
    boolean updating;              // 是否正在更新
    public SoundPlayer sound;
    /**
     * Blocks re-entry into paint and makes RenderTask skip a tick while a paint is in progress.
     */
    boolean painting;              // 是否正在绘制
    
    /**
     * Raw code of the single key being tracked, or 0; a second press is ignored until this key is
     * released.
     */
    private int lastKey = 0;         // 当前按下的键
    protected long fps = 0;            // 帧率
    protected long lastFpsTime;      // 上次帧率更新时间
    protected long frameCounter = 0;   // 帧计数器
    protected long frameStart = 0;
    private long lastFrameTime;
    /**
     * Seconds counted by RenderTask, cycling through 0 to 5.
     */
    byte secondCounter;            // 秒计数器
    long lastUpdateTime;         // 上次更新时间
    long lastUpdateDuration;     // 上次更新耗时
    public GameCanvas(Midlet midlet) {
        this.lastFpsTime = 0L;
        // addScreen fills the first empty slot and uses its index as the screen id.
        this.screens = new Screen[MAX_SCREENS];
        this.currentScreen = null;
        this.activeScreen = null;
        this.pendingScreenId = -1;
        this.switching = false;
        this.updating = false;
        this.lastUpdateTime = 0L;
        this.lastUpdateDuration = 0L;
        this.lastFrameTime = 0L;
        this.ready = false;
        this.secondCounter = 0;
        this.painting = false;
        this.helpScreen = null;
        // The render task is built once here and scheduled by startTimer.
        this.renderTimer = new RenderTask(this);
        this.self = this;
        setFullScreenMode(true);
        for (byte i = 0; i < this.screens.length; i = (byte)(i + 1)) {
            this.screens[i] = null;
        }
        this.overlay = null;
        this.midlet = midlet;
        // Runs last, once the slots and overlay are empty, because it fills slots and switches to
        // the first screen.
        initResources();
    }
    // 初始化游戏资源和屏幕对象
    private void initResources() {
        Game.init();
        this.mapScreen = new MapScreen();
        this.storyScreen = new StoryScreen();
        this.menuScreen = new MenuScreen();
        this.sound = new SoundPlayer();
        this.logoScreen = new LogoScreen();
        this.highScoreScreen = new HighScoreScreen();
        addScreen(this.mapScreen);
        addScreen(this.storyScreen);
        addScreen(this.menuScreen);
        addScreen(this.logoScreen);
        addScreen(this.highScoreScreen);
        // From an empty array the ids are mapScreen 0, storyScreen 1, menuScreen 2, logoScreen 3
        // and highScoreScreen 4. The logo screen is shown first.
        switchTo(this.logoScreen);
    }
    // 更新覆盖层和当前屏幕的状态
    final void updateScreens() {
        try {
            if (this.currentScreen == null) {
                return;
            }
            // The overlay is updated before the current screen on each tick.
            if (this.overlay != null) {
                this.overlay.update();
            }
            this.currentScreen.update();
            return;
        }
        catch (Exception err) {
            // An exception from either update is logged with the current screen's class, and the
            // timer keeps running.
            System.out.println(new StringBuffer().append("Process:").append(err
                    .toString()).append(" at ").append(this.currentScreen.getClass()
                    .getName()).toString());
        }
    }
    // 删除指定ID的屏幕
    public void removeScreen(Screen scr) {
        byte screenId = scr.id;
        try {
            if (screenId > this.screens.length) {
                return;
            }

            // Looks for the occupied slot whose screen has the same id; if none matches, i ends at
            // the array length, the slot lookup below throws and the catch swallows it, so an
            // unknown id removes nothing.
            int i = 0;
            while (i < this.screens.length) {
                if (this.screens[i] == null) {
                    i++;
                    continue;
                } else if (this.screens[i].id == screenId) {
                    break;
                } else {
                    i++;
                    continue;
                }
            }

            // addScreen makes each id equal to its slot index, so this refuses to remove the
            // screen on display; the throw is swallowed by the catch.
            if (i == this.currentScreen.id) {
                throw new IndexOutOfBoundsException("Remove UI's ID is oneself");
            }
            if (this.screens[i] == null) {
                return;
            }
            // The screen gets onExit and then onRemove before its slot is freed for addScreen to
            // reuse.
            this.screens[i].onExit();
            this.screens[i].onRemove();
            this.screens[i] = null;
            System.gc();
            return;
        }
        catch (Exception err) {
        }
    }

    //添加屏幕到屏幕数组
    public void addScreen(Screen scr) {
        // When all slots are full, the exception is caught and the screen is silently not
        // added.
        byte index = 0;
        try {
            // Takes the lowest empty slot, so an id freed by removeScreen is handed out again.
            while (index < this.screens.length) {
                if (this.screens[index] == null) {
                    break;
                }
                index = (byte)(index + 1);
            }
            if (index >= this.screens.length) {
                throw new IndexOutOfBoundsException(new StringBuffer().append("Index Error ").append(index).toString());
            }
            this.screens[index] = scr;
            this.screens[index].id = index;
            this.screens[index].owner = this;
            // init runs after id and owner are set, so it can use both.
            this.screens[index].init();
            return;
        }
        catch (Exception err) {
        }
    }

    //切换屏幕
    void switchScreen(byte screenId) {
        try {
            // A request that arrives during a switch is dropped, not queued.
            if (this.switching) {
                return;
            }
            //正在更新其他中断更新
            if (this.updating) {
                //待切换的ID
                this.pendingScreenId = screenId;
                return;
            }

            this.switching = true;
            int index = 0;

            // When no slot holds the id, index stays 0, so slot 0 is the fallback.
            for (int i = 0; i < this.screens.length; i++) {
                if ((this.screens[i] != null) && (this.screens[i].id == screenId)) {
                    index = i;
                    this.activeScreen = this.screens[i];
                    break;
                }

            }
            // The old screen gets onExit and loses its key state before the new one is installed.
            if (this.currentScreen != null) {
                this.currentScreen.onExit();
                this.currentScreen.keyCode = 0;
                this.currentScreen = null;
            }
            if (this.screens[index] == null) {
                throw new NullPointerException("UI's ID is Null");
            }

            this.currentScreen = this.screens[index];

            this.currentScreen.keyCode = 0;
            // onEnter runs on a separate thread, which clears switching when it returns; until
            // then RenderTask only repaints and paint draws the loading view.
            new ScreenSwitchThread(this).start();

            this.lastKey = 0;
        } catch (Exception err) {
            // Clearing the flag on failure keeps later switches from being blocked.
            this.switching = false;
        }
        System.gc();
    }

    /**
     * Switches by the screen's id, so the screen must have been added first; a screen that was
     * never added still has id -1, which matches no slot.
     */
    public void switchTo(Screen scr) {
        switchScreen(scr.id);
    }

    //当前线程睡眠
    public void sleep(long millis) {
        try {
            // Sleeps while holding the canvas monitor, so other code that synchronizes on this
            // canvas waits out the whole delay.
            synchronized (this) {
                Thread.sleep(millis);
            }
        } catch (Exception err) {
        }
    }

    //设置置顶的覆盖界面
    public void setOverlay(Screen scr) {
        // init and onEnter run on the new overlay at once, on the caller's thread.
        this.overlay = scr;
        this.overlay.init();
        this.overlay.onEnter();
    }

    //清除覆盖界面
    public void clearOverlay() {
        if (this.overlay != null) {
            // The overlay gets onRemove before onExit, the reverse of the order used in
            // removeScreen.
            this.overlay.onRemove();
            this.overlay.onExit();
        }
        this.overlay = null;
    }

    public int getLastKey() {
        return this.lastKey;
    }

    //暂停
    public void hideNotify() {
        // Further calls do nothing until showNotify runs; the cleared visible flag also stops
        // RenderTask from updating.
        if (!this.visible) {
            return;
        }
        this.visible = false;
        // A held key is released first, so the screens see the release before they are hidden.
        if (this.lastKey != 0) {
            keyReleased(this.lastKey);
        }
        //通知覆盖界面暂停
        if (this.overlay != null) {
            this.overlay.onHide();
        }
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.onHide();
    }

    //重写key事件
    public void keyPressed(int keyCode) {
        try {
            if (this.lastKey != 0) {
                return;
            }
            if ((this.currentScreen == null) || (this.switching)) {
                return;
            }
            this.lastKey = keyCode;

            // Soft keys reach the screens as raw codes matching Screen.SOFT_KEY_LEFT and
            // SOFT_KEY_RIGHT; any other key is turned into a game action by getGameAction, so a
            // key without one gives keyCode 0.
            if ((this.lastKey == SOFT_KEY_LEFT) || (this.lastKey == SOFT_KEY_RIGHT)) {
                if (this.overlay != null) {
                    this.overlay.keyCode = this.lastKey;
                }
                this.currentScreen.keyCode = this.lastKey;
            } else {
                this.currentScreen.keyCode = getGameAction(this.lastKey);
                if (this.overlay != null) {
                    this.overlay.keyCode = this.currentScreen.keyCode;
                }
            }
            if (this.overlay != null) {
                // The overlay gets the raw code before the current screen does.
                this.overlay.onKeyPressed(this.lastKey);
            }
            this.currentScreen.onKeyPressed(this.lastKey);
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("keyPressed:").append(err.toString()).append(" at ").append(this.currentScreen.id).toString());
        }
    }

    public void keyReleased(int keyCode) {
        try {
            if ((this.currentScreen == null) || (this.switching)) {
                return;
            }
            // lastKey is cleared before the handlers run, so matchesKey reports no key held during
            // onKeyReleased.
            this.lastKey = 0;
            if ((keyCode == SOFT_KEY_LEFT) || (keyCode == SOFT_KEY_RIGHT)) {
                this.currentScreen.keyCode = keyCode;
                if (this.overlay != null) {
                    this.overlay.keyCode = keyCode;
                }
            } else {
                this.currentScreen.keyCode = getGameAction(keyCode);
                if (this.overlay != null) {
                    this.overlay.keyCode = this.currentScreen.keyCode;
                }
            }
            if (this.overlay != null) {
                this.overlay.onKeyReleased(keyCode);
            }
            this.currentScreen.onKeyReleased(keyCode);
            return;
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("keyReleased:").append(err.toString()).append(" at ").append(this.currentScreen.id).toString());
        }
    }

    //页面绘制
    public void paint(Graphics g) {
        if (this.painting) {
            return;
        }
        this.painting = true;
        try {
            g.setFont(FONT);
            // The loading view covers a pending or running switch or a missing screen;
            // activeScreen is set only while onEnter runs, and its paintCustom can draw instead by
            // returning true.
            if ((this.pendingScreenId != -1) || (this.switching) || (this.currentScreen == null)) {
                if ((this.activeScreen == null) || (!this.activeScreen.paintCustom(g))) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.setColor(0);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.setColor(255, 255, 255);
                    // Anchor 17 is HCENTER | TOP, so the text is centred on x 120, half the
                    // 240-pixel width.
                    g.drawString("读取中...", 120, 151, 17);
                }

            } else {
                this.currentScreen.paint(g);
                if (this.overlay != null) {
                    // The overlay is painted after the current screen, so it lies on top.
                    this.overlay.paint(g);
                }

            }

        } catch (Exception err) {
            System.out.println(new StringBuffer().append("paint:").append(err.toString()).append(" at ").append(this.currentScreen == null ? -1 : this.currentScreen.id).toString());
        } finally {
            this.painting = false;
        }
    }
    //恢复
    public void showNotify() {
        if (this.visible) {
            return;
        }
        this.visible = true;
        if (this.overlay != null) {
            this.overlay.onShow();
        }
        if (this.currentScreen == null) {
            return;
        }
        this.currentScreen.onShow();
        // Clearing the key lets the first press after resuming be accepted.
        this.lastKey = 0;
    }

    public void startTimer() {
        this.timer = new Timer();
        // The first run comes after 1 ms and then every 100 ms, using the task built in the
        // constructor.
        this.timer.schedule(this.renderTimer, 1L, TIMER_PERIOD_MS);
    }

    public void stopTimer() {
        this.timer.cancel();
        this.timer = null;
        this.renderTimer.cancel();
        this.renderTimer = null;
    }
}
