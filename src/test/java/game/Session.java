package game;

import Engine.Emulator;
import Engine.GameCanvas;

/** Brings the shared MIDlet to the title menu, as a player would reach it. */
final class Session {
    private Session() {
    }

    static GameCanvas titleMenu() {
        GameCanvas canvas = Emulator.start();
        if (Emulator.current() == canvas.loader) {
            Emulator.waitForScreen(canvas.animation);
        } else if (Emulator.current() != canvas.animation) {
            canvas.switchTo(canvas.animation);
            Emulator.waitForScreen(canvas.animation);
        }
        if (canvas.pointer != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor("the popup to close", () -> canvas.pointer == null);
        }
        if (canvas.animation.state == 2) {
            Emulator.press(Emulator.RIGHT);
            Emulator.waitFor("the title menu", () -> canvas.animation.state == 0);
        }
        return canvas;
    }
}
