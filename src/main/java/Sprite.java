import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item on the field (not the lcdui.game Sprite). Its image is entry type * 4 + frame of the
 * catch-thing archive: frames 0 and 1 while it lies or walks, 2 while it hangs on the hook, 3
 * broken. The position is the image's top-left corner on the screen.
 */
final public class Sprite {
	private int type;
	private int frame;
	private int x;
	private int y;
	private int homeX;
	private int width = -1;
	private int height;
	private boolean active;
	/**
	 * Walking speed in pixels a frame, 0 for an item that lies still; a walker turns 48 pixels
	 * from where it was placed and at the screen edges.
	 */
	private int param;
	private int tick;
	/**
	 * The collision box, relative to the position so that it moves with the item; a width below 0
	 * means the image bounds.
	 */
	private int boxX;
	private int boxY;
	private int boxW = -1;
	private int boxH;

	public static boolean isTripleShoot(int type) {
		return type == 10;
	}

	public static boolean isMagnet(int type) {
		return type == 11;
	}

	public static boolean isAutoAim(int type) {
		return type == 18;
	}

	public static boolean isSaw(int type) {
		return type == 19;
	}

	public void setItemType(int type) {
		this.type = type;
		width = -1;
	}

	public int getItemType() {
		return type;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setParam(int param) {
		this.param = param;
	}

	private Image image() {
		return GameAssets.catchThingArchive.getImage(type * 4 + frame);
	}

	public int getWidth() {
		if (width < 0) {
			width = image().getWidth();
			height = image().getHeight();
		}
		return width;
	}

	public int getHeight() {
		getWidth();
		return height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		homeX = x;
	}

	public void setCollisionRect(int x, int y, int w, int h) {
		boxX = x - this.x;
		boxY = y - this.y;
		boxW = w;
		boxH = h;
	}

	/**
	 * True when the point lies in the collision box grown by margin on every side.
	 */
	public boolean contains(int px, int py, int margin) {
		int bx = x + (boxW < 0 ? 0 : boxX) - margin;
		int by = y + (boxW < 0 ? 0 : boxY) - margin;
		int bw = (boxW < 0 ? getWidth() : boxW) + 2 * margin;
		int bh = (boxW < 0 ? getHeight() : boxH) + 2 * margin;
		return px >= bx && px < bx + bw && py >= by && py < by + bh;
	}

	/**
	 * Draws the item offset by (dx, dy); a walker faces the way it goes.
	 */
	public void paint(Graphics g, int dx, int dy, int anchor, int transform) {
		Image img = image();
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), param < 0 ? 2 : transform, x + dx, y + dy, anchor);
	}

	/**
	 * A walker takes one step and swaps frames 0 and 1 every 8 steps; an item on the hook stays.
	 */
	public void update() {
		if (param != 0 && frame < 2) {
			x += param;
			if (x < homeX - 48 || x > homeX + 48 || x < 0 || x + getWidth() > 640) {
				param = -param;
			}
			frame = (++tick >> 3) & 1;
		}
	}

	public void release() {
		active = false;
	}
}
