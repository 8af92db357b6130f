/*
 * Drives the title menu's other items through emulated keys and checks the screens they open. The
 * help text scrolls with a bar while the about text fits without one, the sound setting is stored
 * and reread when the menu reopens, the score table loads five rows from its store, and the title
 * music follows whether the menu is shown. choose() moves the selection down to an item and fires
 * it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Emulator;
import Engine.GameCanvas;
import org.junit.Test;

public class TitleScreensTest {
    /**
     * Starts from the title menu, where the selection is item 0.
     */
    private static GameCanvas choose(int item) {
        GameCanvas canvas = Session.titleMenu();
        while (Game.selected != item) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        return canvas;
    }

    @Test
    public void helpScrollsWithItsBarAndAboutFitsWithoutOne() {
        GameCanvas canvas = choose(2);
        Emulator.waitFor("the help text", () -> canvas.helpScreen != null && canvas.helpScreen.getThumbHeight() > 0);
        HelpScreen help = canvas.helpScreen;
        // The thumb's y follows the scroll, so one DOWN moves it and one UP brings it back to
        // where it began.
        int top = help.getThumbY();
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the text to scroll", () -> help.getThumbY() > top);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("the text to scroll back", () -> help.getThumbY() == top);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("help to close", () -> canvas.helpScreen == null);

        choose(5);
        Emulator.waitFor("the about text", () -> canvas.helpScreen != null);
        HelpScreen about = canvas.helpScreen;
        assertTrue(about.aboutText.length() > 0);
        // After two ticks the about text still has a zero thumb height, so it fits without a bar.
        Emulator.ticks(2);
        assertEquals(0, about.getThumbHeight());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("about to close", () -> canvas.helpScreen == null);
    }

    @Test
    public void theSoundSettingIsStoredAndReadBackWhenTheMenuOpensAgain() {
        GameCanvas canvas = choose(3);
        Emulator.waitFor("the sound panel", () -> canvas.menuScreen.state == 1);
        // RIGHT then FIRE chooses mute, which also stops the music.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> canvas.menuScreen.state == 0);
        assertTrue(canvas.sound.isMuted());
        assertFalse(canvas.sound.isPlaying());

        // Clearing soundMode in memory and reopening the menu shows the stored value, 1, being
        // read back.
        Game.soundMode = 0;
        canvas.switchTo(canvas.menuScreen);
        Emulator.waitForScreen(canvas.menuScreen);
        assertEquals(1, Game.soundMode);
        assertFalse(canvas.sound.isPlaying());

        choose(3);
        Emulator.waitFor("the sound panel", () -> canvas.menuScreen.state == 1);
        // SOFT_RIGHT leaves the panel without applying LEFT's choice, while SOFT_LEFT below
        // applies it and starts the title music.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> canvas.menuScreen.state == 0);
        assertEquals(1, Game.soundMode);

        choose(3);
        Emulator.waitFor("the sound panel", () -> canvas.menuScreen.state == 1);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the title music", () -> canvas.menuScreen.state == 0 && canvas.sound.isPlaying());
        assertEquals(0, Game.soundMode);
    }

    @Test
    public void theScoreTableShowsFiveRowsFromItsStoreAndLeavesOnFive() {
        // A deleted store gives five rows of "...." and 0, and a save followed by a load
        // round-trips a changed row.
        new SaveStore("score").delete();
        GameCanvas canvas = choose(4);
        HighScoreScreen table = canvas.highScoreScreen;
        Emulator.waitForScreen(table);
        assertEquals(1, table.state);
        for (int row = 0; row < 5; row++) {
            assertEquals("....", table.names[row]);
            assertEquals(0, table.scores[row]);
        }
        table.scores[0] = 900;
        table.names[0] = "ZED";
        table.saveScores();
        table.loadScores();
        assertEquals(900, table.scores[0]);
        assertEquals("ZED", table.names[0]);
        assertEquals("....", table.names[4]);
        // Key code 53 leaves the table for the menu.
        Emulator.press(53);
        Emulator.waitForScreen(canvas.menuScreen);
    }

    @Test
    public void theTitleMusicLoopsWhileTheMenuIsShownAndStopsWhenItIsLeftOrHidden() {
        GameCanvas canvas = Session.titleMenu();
        // With sound on and saved, reopening the menu loops sound 0 with loopCount -1; hiding the
        // canvas stops it and showing it again resumes it.
        Game.soundMode = 0;
        Game.saveSettings();
        canvas.switchTo(canvas.menuScreen);
        Emulator.waitForScreen(canvas.menuScreen);
        assertTrue(canvas.sound.isPlaying());
        assertEquals(0, canvas.sound.currentSound);
        assertEquals(-1, canvas.sound.loopCount);
        canvas.hideNotify();
        assertFalse(canvas.sound.isPlaying());
        canvas.showNotify();
        assertTrue(canvas.sound.isPlaying());
        // Leaving the menu for the score table stops the music.
        choose(4);
        Emulator.waitForScreen(canvas.highScoreScreen);
        assertFalse(canvas.sound.isPlaying());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(canvas.menuScreen);
    }
}
