/*
 * Checks the engine pieces the game builds on inside the shared emulator, which supplies the MIDP
 * image classes. The tests cover sprite playback and bounds, region transforms, routing keys to an
 * overlay, the path-keyed image cache, and the rule that the canvas accepts only one key at a
 * time.
 */
package Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class EngineTest {
    @Test
    public void aSpriteThatDoesNotLoopEndsOnItsLastFrameAndResetRevivesItAndAnEmptyFrameHasNoSize() {
        Emulator.start();
        AnimSprite sprite = new AnimSprite(0);
        sprite.setLoop(false);
        // A 48 by 16 image split into 3 frames gives 16-pixel frames. Two ticks reach index 2, and
        // the third marks the sprite finished while it stays on that frame.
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
        // An index past the end is held at the last frame, 2, and a null frame reports a size of
        // 0.
        sprite.setIndex(9);
        assertEquals(2, sprite.getIndex());
        sprite.addFrame((ImageUtil) null);
        sprite.setIndex(3);
        assertEquals(0, sprite.getWidth());
        assertEquals(0, sprite.getHeight());
    }

    @Test
    public void regionsAreMirroredAndTurnedAsTheTransformsSay() {
        Emulator.start();
        // Blue, green / red, white: the pixel each transform brings to the top left corner.
        Image source = Image.createRGBImage(new int[] {0xff0000ff, 0xff00ff00, 0xffff0000, 0xffffffff}, 2, 2, false);
        int[] transforms = {ImageUtil.TRANS_MIRROR, ImageUtil.TRANS_ROT180, ImageUtil.TRANS_MIRROR_ROT180};
        int[] corners = {0x00ff00, 0xffffff, 0xff0000};
        Image target = Image.createImage(2, 2);
        int[] pixel = new int[1];
        for (int i = 0; i < transforms.length; i++) {
            // Each call redraws the whole 2 by 2 image, so the previous transform's pixels are
            // overwritten; the alpha byte is masked off before comparing.
            ImageUtil.drawImageRegion(target.getGraphics(), source, 0, 0, 0, 0, 2, 2, transforms[i]);
            target.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            assertEquals(corners[i], pixel[0] & 0xffffff);
        }
    }

    @Test
    public void anOverlayIsToldOfEachPressAndEachRelease() {
        GameCanvas canvas = Emulator.start();
        // Waits for any screen switch to end before installing the overlay.
        Emulator.current();
        final int[] calls = new int[2];
        canvas.setOverlay(new Screen() {
            public void onEnter() {
            }

            public void onExit() {
            }

            public void paint(Graphics g) {
            }

            public void onKeyPressed(int key) {
                calls[0]++;
            }

            public void onKeyReleased(int key) {
                calls[1]++;
            }
        });
        try {
            // 35 is the MIDP code of the # key.
            Emulator.press(35);
        } finally {
            // The canvas is shared by every test, so the overlay is removed even if the press
            // fails.
            canvas.clearOverlay();
        }
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void imagesAreCachedUnderTheirSlashedPathUntilCleared() {
        Emulator.start();
        ImageCache.clear();
        // A path without the leading slash shares the slashed entry, a missing resource gives
        // null, and after clear the same path loads a new Image.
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
        // DOWN is ignored while SOFT_RIGHT is still held, so the last key stays SOFT_RIGHT.
        canvas.keyPressed(Emulator.DOWN);
        assertEquals(Emulator.SOFT_RIGHT, canvas.getLastKey());
        canvas.keyReleased(Emulator.SOFT_RIGHT);
        canvas.keyPressed(Emulator.DOWN);
        // Unlike the soft key, a direction key reaches the screen as its MIDP game action, and
        // DOWN is 6.
        assertEquals(6, canvas.currentScreen.keyCode);
        canvas.keyReleased(Emulator.DOWN);
        assertEquals(0, canvas.getLastKey());
    }
}
