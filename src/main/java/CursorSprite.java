import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small looping pointer drawn from misc-archive images. The animations are the rows of
 * ItemData.cursorFrames: {animation id, image, image, ...}; the same row of
 * ItemData.cursorTimings holds how many nextFrame calls each image stays.
 */
final public class CursorSprite {
	private static int frames[][];
	private static int timings[][];

	/** 1 runs; 0 stands still (a sprite that is not looping stops on its last image). */
	private int mode;
	private boolean looping;
	private int row;
	private int frame;
	private int ticks;
	private int offsetX;
	private int offsetY;

	public static void loadData(int[][] cursorFrames, int[][] cursorTimings) {
		frames = cursorFrames;
		timings = cursorTimings;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * Starts the animation whose row begins with id; an unknown id keeps the current one.
	 */
	public final void setAnimation(int id) {
		for (int i = 0; i < frames.length; i++) {
			if (frames[i][0] == id) {
				row = i;
				frame = 0;
				ticks = 0;
			}
		}
	}

	/**
	 * The offset of the pointer from the point paint is given.
	 */
	public final void setPosition(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public final void paint(Graphics g, int x, int y, int anchor, int transform) {
		Image img = GameAssets.miscArchive.getImage(frames[row][1 + frame]);
		if (transform == 0) {
			g.drawImage(img, x + offsetX, y + offsetY, anchor);
		} else {
			Device.drawTransformed(img, x + offsetX, y + offsetY, anchor, transform);
		}
	}

	public final void nextFrame() {
		if (mode != 1 || ++ticks < timings[row][frame]) {
			return;
		}
		ticks = 0;
		if (++frame >= frames[row].length - 1) {
			if (looping) {
				frame = 0;
			} else {
				frame--;
				mode = 0;
			}
		}
	}
}
