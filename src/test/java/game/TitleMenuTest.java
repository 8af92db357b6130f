/*
 * Drives the title menu with emulated keys: it opens at state 0 with seven items, UP from the
 * first item wraps to the last, and DOWN from the last wraps back to the first.
 */
package game;

import static org.junit.Assert.assertEquals;

import Engine.Emulator;
import Engine.GameCanvas;
import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void theTitleMenuOpensAndItsSelectionWraps() {
        GameCanvas canvas = Session.titleMenu();
        assertEquals(0, canvas.menuScreen.state);
        assertEquals(7, Game.menuItems.length);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("the last item", () -> Game.selected == 6);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the first item", () -> Game.selected == 0);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the second item", () -> Game.selected == 1);
    }
}
