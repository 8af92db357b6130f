package Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class EngineTest {
    @Test
    public void aSpriteThatDoesNotLoopEndsOnItsLastFrameAndResetRevivesIt() {
        Emulator.start();
        AnimSprite sprite = new AnimSprite(0);
        sprite.setLoop(false);
        sprite.addFrames(Image.createImage(48, 16), 3);
        assertEquals(16, sprite.getWidth());
        sprite.tick();
        sprite.tick();
        assertEquals(2, sprite.getIndex());
        assertFalse(sprite.isFinished());
        sprite.tick();
        assertTrue(sprite.isFinished());
        assertEquals(2, sprite.getIndex());
        assertEquals(0, sprite.getWidth());
        sprite.reset();
        assertEquals(0, sprite.getIndex());
        sprite.setIndex(9);
        assertEquals(2, sprite.getIndex());
    }

    @Test
    public void imagesAreCachedUnderTheirSlashedPathUntilCleared() {
        Emulator.start();
        ImageCache.clear();
        Image back = ImageCache.getOrLoad("back.png");
        assertSame(back, ImageCache.getOrLoad("/back.png"));
        assertNull(ImageCache.getOrLoad("/missing.png"));
        ImageCache.clear();
        assertNotSame(back, ImageCache.getOrLoad("/back.png"));
    }

    @Test
    public void aSecondKeyIsIgnoredWhileOneIsHeld() {
        GameCanvas canvas = Emulator.start();
        Emulator.current();
        canvas.keyPressed(Emulator.SOFT_RIGHT);
        assertEquals(Emulator.SOFT_RIGHT, canvas.currentScreen.keyCode);
        canvas.keyPressed(Emulator.DOWN);
        assertEquals(Emulator.SOFT_RIGHT, canvas.getLastKey());
        canvas.keyReleased(Emulator.SOFT_RIGHT);
        canvas.keyPressed(Emulator.DOWN);
        assertEquals(6, canvas.currentScreen.keyCode);
        canvas.keyReleased(Emulator.DOWN);
        assertEquals(0, canvas.getLastKey());
    }
}
