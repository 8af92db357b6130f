/*
 * Drives the in-map pause menu through the emulator. map.state is 1 in play, 8 while the pause
 * menu is shown and 9 on the sound panel. The tests cover wrapping and leaving the menu, help,
 * sound changes and their saving, using a key on a gate, saving and continuing, and pausing when
 * the canvas is hidden.
 */
package game;

import static org.junit.Assert.assertEquals;

import Engine.Emulator;
import Engine.GameCanvas;
import org.junit.Test;

public class PauseTest {
    /**
     * Stepping DOWN until selected matches ends for any valid item because the menu wraps from the
     * last entry back to the first.
     */
    private static void choose(MapScreen map, int item) {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause menu", () -> map.state == 8);
        while (Game.selected != item) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void thePauseMenuWrapsGoesBackAndOpensHelpAndTheSoundPanel() {
        MapScreen map = Session.newGame();
        GameCanvas canvas = map.owner;
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the pause menu", () -> map.state == 8);
        assertEquals(5, Game.inventoryItems.length);
        // Starting from 0, UP wraps to the last entry, index 4.
        Game.selected = 0;
        Emulator.press(Emulator.UP);
        Emulator.waitFor("the last item", () -> Game.selected == 4);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the first item", () -> Game.selected == 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("play", () -> map.state == 1);

        choose(map, 0);
        Emulator.waitFor("play", () -> map.state == 1);

        choose(map, 2);
        Emulator.waitFor("the help text", () -> canvas.helpScreen != null);
        // Help opens on top of the menu, and the map stays in state 8 underneath it.
        assertEquals(8, map.state);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("help to close", () -> canvas.helpScreen == null);

        // selected is still 2 from help, so one DOWN reaches 3, the sound setting.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound panel", () -> map.state == 9);
        Game.soundMode = 0;
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("sound off", () -> Game.soundMode == 1);
        // SOFT_RIGHT leaves the panel and discards the change, so soundMode goes back to 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu", () -> map.state == 8);
        assertEquals(0, Game.soundMode);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound panel", () -> map.state == 9);
        Emulator.press(Emulator.RIGHT);
        // FIRE keeps the choice and also writes it to the "sound" store, which is read back below
        // as a byte.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pause menu", () -> map.state == 8);
        assertEquals(1, Game.soundMode);
        SaveStore store = new SaveStore("sound");
        store.open(false);
        assertEquals(1, store.readByte());
        store.close();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound panel", () -> map.state == 9);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        // Choosing on again also unmutes the canvas's sound.
        Emulator.waitFor("sound on", () -> map.state == 8 && !canvas.sound.isMuted());
    }

    @Test
    public void useItemSpendsTheKeyOnTheGateTheHeroFaces() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Session.walk(map, Emulator.RIGHT, 16, 4);
        Session.walk(map, Emulator.DOWN, 16, 10);
        // At (16, 10) facing down, the hero stands right in front of gate 1 of level 0 at (16, 11)
        // and has stopped moving.
        assertEquals(-1, Session.hero(map).moveDir);
        Game.keyCount = 1;
        choose(map, 1);
        Emulator.waitFor("the gate to open", () -> Game.gateTable[0][1][2] == 0);
        assertEquals(1, map.state);
        assertEquals(0, Game.keyCount);
        assertEquals(-1, map.map.getOverlayAt(16, 11));
    }

    @Test
    public void saveAndLeaveIsReadBackByContinue() {
        MapScreen map = Session.newGame();
        GameCanvas canvas = map.owner;
        Game.levelIndex = 1;
        Game.score = 1234;
        Game.lives = 2;
        choose(map, 4);
        Emulator.waitForScreen(canvas.menuScreen);
        // DOWN moves the title menu to its second item, continue, which reloads the saved level,
        // score and lives.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(canvas.mapScreen);
        assertEquals(1, Game.levelIndex);
        assertEquals(1234, Game.score);
        assertEquals(2, Game.lives);
        Session.throughIntro(canvas.mapScreen);

        // With the save deleted, continue has nothing to read, and play begins from level 0 with a
        // score of 0.
        new SaveStore("game").delete();
        Session.titleMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(canvas.mapScreen);
        assertEquals(0, Game.levelIndex);
        assertEquals(0, Game.score);
    }

    @Test
    public void hidingThePlayOpensThePauseMenuAndShowingItKeepsIt() {
        MapScreen map = Session.newGame();
        GameCanvas canvas = map.owner;
        // Hiding the canvas pauses play; showing it again leaves the menu up even after two more
        // updates.
        canvas.hideNotify();
        assertEquals(8, map.state);
        canvas.showNotify();
        Emulator.ticks(2);
        assertEquals(8, map.state);
    }
}
