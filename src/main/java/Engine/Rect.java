/*
 * Holds a mutable position and size in public fields, used as ImageUtil's source region and as a
 * drawing position.
 */
package Engine;

public class Rect {

    public int height;
    public int width;
    public int x;
    public int y;

    /**
     * Width and height start at 0, for a position-only rectangle.
     */
    public Rect(int x, int y) {
        this.x = x;
        this.y = y;
        this.width = 0;
        this.height = 0;
    }

    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public Rect() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }

    public void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
