/*
 * Wraps an image and a source rectangle so one region of a sheet can be drawn as a frame, with a
 * transform passed to Graphics.drawRegion. AnimSprite stores these as its frames and sets the
 * transform before each draw. The static drawImageRegion helpers draw part of an image without a
 * frame object, by clipping to the destination and shifting the whole image.
 */
package Engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

	/**
	 * The values match the MIDP Sprite transform constants that drawRegion accepts: 3 rotates 180
	 * degrees, 1 mirrors and rotates 180, and 2 mirrors.
	 */
	public static final int TRANS_ROT180 = 3;

	public static final int TRANS_MIRROR_ROT180 = 1;

	public static final int TRANS_MIRROR = 2;

	public static final int TRANS_NONE = 0;

	private Image image;

	private Rect rect;

	public int transform = 0;

	private int regionWidth;

	private int regionHeight;

	private int clipX;

	private int clipY;

	private int clipHeight;

	private int clipWidth;

	/**
	 * Unlike init, this also resets the transform to none.
	 */
	public void setRegion(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.rect = new Rect();
		this.rect.set(x, y, width, height);
		this.transform = 0;
	}

	public void dispose() {
		this.image = null;
		this.rect = null;
	}

	public void init(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.rect = new Rect();
		this.rect.set(x, y, width, height);
	}

	public static ImageUtil createFrame(Image image) {
		ImageUtil frame = new ImageUtil();
		// A null image gives a 0 by 0 frame whose draw does nothing.
		if (image != null) {
			frame.init(image, 0, 0, image.getWidth(), image.getHeight());
		} else {
			frame.init(image, 0, 0, 0, 0);
		}
		return frame;
	}

	public static ImageUtil createFrame(Image image, int x, int y, int width,
			int height) {
		ImageUtil frame = new ImageUtil();
		frame.init(image, x, y, width, height);
		return frame;
	}

	public void draw(Graphics g, int x, int y) {
		if (this.image == null) {
			return;
		}
		// The clip is read before drawing and written back afterwards.
		this.clipX = g.getClipX();
		this.clipY = g.getClipY();
		this.clipHeight = g.getClipHeight();
		this.clipWidth = g.getClipWidth();

		g.drawRegion(this.image, this.rect.x, this.rect.y, this.rect.width,
				this.rect.height, this.transform, x, y, Graphics.LEFT
						| Graphics.TOP);
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

	}

	public void draw(Graphics g, Rect rect) {
		draw(g, rect.x, rect.y);
	}

	/**
	 * 渲染Image图集里指定位置的图像。
	 * @param g Graphics。
	 * @param img Image。
	 * @param destX 渲染图像的X。
	 * @param destY 渲染图像的Y。
	 * @param offsX 图集中区域的X偏移。
	 * @param offsY 图集中区域的Y偏移。
	 * @param w 区域宽度。
	 * @param h 区域高度。
	 * @param transform 变换类型。
	 */
	public static void drawImageRegion(Graphics g, Image img, int destX, int destY,
			int offsX, int offsY, int w, int h, int transform) {
		if (img == null) {
			return;
		}
		int _clipX = g.getClipX();
		int _clipY = g.getClipY();
		int _clipWidth = g.getClipWidth();
		int _clipHeight = g.getClipHeight();
		// The clip limits output to w by h at the destination, and the image is shifted by the
		// offset: with dest (100, 50), offset (32, 0) and w 16, the image is drawn at (68, 50), so
		// columns 32 to 47 show.
		g.setClip(destX, destY, w, h);
		drawImageRegion(g, img, destX - offsX, destY - offsY, transform);
		g.setClip(_clipX, _clipY, _clipWidth, _clipHeight);
	}

	public static void drawImageRegion(Graphics g, Image img, int destX, int destY,
			int offsX, int offsY, int w, int h) {
		drawImageRegion(g, img,  destX,  destY, offsX, offsY, w, h, 
				TRANS_NONE);
	}

	public static void drawImageRegion(Graphics g, Image img, int dstX, int dstY,
			int trans) {
		// Without a transform the image is drawn directly; otherwise the whole image is
		// transformed, so the offsets given to the clipping overload refer to the transformed
		// image.
		if (trans == TRANS_NONE) {
			g.drawImage(img, dstX, dstY, Graphics.LEFT | Graphics.TOP);
			return;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, dstX,
				dstY, Graphics.LEFT | Graphics.TOP);
	}

	public int getHeight() {
		return this.rect.height;
	}

	public Image getImage() {
		return this.image;
	}

	public int getTransform() {
		return this.transform;
	}

	public int getWidth() {
		return this.rect.width;
	}

	public void setTransform(int flip) {
		this.transform = flip;
	}
}
