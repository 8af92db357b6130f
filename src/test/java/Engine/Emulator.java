/*
 * Boots the MIDlet once in MicroEmulator's headless runner on a 240 by 320 device and returns its
 * canvas. Tests then drive the canvas's key handlers directly and poll its fields. Each waitFor
 * checks every 5 ms and gives up with an AssertionError after 30 seconds. hold first waits until
 * no key is held and no screen switch is running, because the canvas ignores a second key while
 * one is down. The negative constants are the raw key codes passed to keyPressed and keyReleased.
 */
package Engine;

import org.microemu.app.Headless;

import java.util.function.BooleanSupplier;

/**
 * Starts Engine.Midlet once in MicroEmulator's headless runner and presses keys through the
 * canvas's own key handlers. The MIDlet is shared by every test in the run.
 */
public final class Emulator {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private static GameCanvas canvas;

    private Emulator() {
    }

    /**
     * Synchronized so that tests starting together boot the emulator only once.
     */
    public static synchronized GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "Engine.Midlet"});
            waitFor("the MIDlet's canvas", () -> Midlet.instance != null && Midlet.instance.canvas != null);
            canvas = Midlet.instance.canvas;
        }
        return canvas;
    }

    /** The screen on show once no switch is running. */
    public static Screen current() {
        waitFor("a screen switch to end", Emulator::settled);
        return canvas.currentScreen;
    }

    public static void waitForScreen(Screen screen) {
        // Compares by identity, so the wait ends only on that exact screen instance and only after
        // any switch has settled.
        waitFor(screen.getClass().getName(), () -> settled() && canvas.currentScreen == screen);
    }

    private static boolean settled() {
        // A pendingScreenId of -1 means no switch is queued.
        return !canvas.switching && canvas.pendingScreenId == -1 && canvas.currentScreen != null;
    }

    public static void press(int key) {
        hold(key);
        release(key);
    }

    public static void hold(int key) {
        waitFor("the keys to be free", () -> canvas.getLastKey() == 0 && !canvas.switching);
        canvas.keyPressed(key);
    }

    public static void release(int key) {
        canvas.keyReleased(key);
    }

    /** Waits until the timer task has run count more updates. */
    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Both counters are read before waiting, and a change in either one counts as an
            // update.
            long frame = canvas.frameCounter;
            long second = canvas.secondCounter;
            waitFor("an update", () -> canvas.frameCounter != frame || canvas.secondCounter != second);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000L;
        // The condition is tested before the first sleep, so a condition that is already true
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
