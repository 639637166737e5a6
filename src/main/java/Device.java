import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen 640x360 canvas and its device layer: keys and taps, the saved bytes,
 * random numbers and a few drawing helpers. Everything is static because there is one canvas.
 */
public final class Device extends GameCanvas {
	/** pressedKey and heldKey hold this value when no key is down. */
	public static final int NO_KEY = 268435455;

	public static Graphics graphics;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/** The key pressed since the last frame; InputHandler.update uses it up. */
	public static int pressedKey = NO_KEY;
	/** The key held down now, for screens that act every frame while it is held. */
	public static int heldKey = NO_KEY;
	public static int soundVolume = 100;

	private static final String STORE_NAME = "goldminer";
	private static final int SAVE_SIZE = 16384;
	private static byte[] saved = new byte[SAVE_SIZE];

	private static final Random rand = new Random();

	/**
	 * Touch areas as {key, x, y, w, h}. The screen registers its areas while it paints; at the end
	 * of the frame they become the active ones that a tap is looked up in, first match first.
	 */
	private static int[][] paintedAreas = new int[64][];
	private static int paintedCount;
	private static int[][] activeAreas = new int[64][];
	private static int activeCount;

	private static boolean busy;

	public Device() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
		graphics.setFont(font);
	}

	/**
	 * Reads the saved bytes from the record store; a new store starts as zeros.
	 */
	public static void init() {
		saved = new byte[SAVE_SIZE];
		RecordStore store = null;
		try {
			store = openStore();
			byte[] data = store.getRecord(1);
			System.arraycopy(data, 0, saved, 0, Math.min(data.length, SAVE_SIZE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeStore(store);
	}

	/**
	 * Writes the saved bytes back to the record store.
	 */
	public static void saveSettings() {
		RecordStore store = null;
		try {
			store = openStore();
			store.setRecord(1, saved, 0, SAVE_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeStore(store);
	}

	/**
	 * The store with its one record, which a new store gets from the saved bytes.
	 */
	private static RecordStore openStore() throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(saved, 0, SAVE_SIZE);
		}
		return store;
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static byte readByte(int off) {
		return saved[off];
	}

	public static void writeByte(byte b, int off) {
		saved[off] = b;
	}

	/**
	 * The int at base + 4 * i, big-endian.
	 */
	public static int readInt(int base, int i) {
		int off = base + (i << 2);
		return ((saved[off] & 0xff) << 24) | ((saved[off + 1] & 0xff) << 16) | ((saved[off + 2] & 0xff) << 8) | (saved[off + 3] & 0xff);
	}

	public static void writeInt(int v, int base, int i) {
		int off = base + (i << 2);
		saved[off] = (byte) (v >> 24);
		saved[off + 1] = (byte) (v >> 16);
		saved[off + 2] = (byte) (v >> 8);
		saved[off + 3] = (byte) v;
	}

	/**
	 * 0..n inclusive.
	 */
	public static int random(int n) {
		return rand.nextInt(n + 1);
	}

	/**
	 * a..b inclusive.
	 */
	public static int randomRange(int a, int b) {
		return a + random(b - a);
	}

	/**
	 * The next index of n; past the last it wraps to 0, or stays on n - 1 without wrap.
	 */
	public static int nextIndex(int i, int n, boolean wrap) {
		if (++i >= n) {
			i = wrap ? 0 : n - 1;
		}
		return i;
	}

	public static int prevIndex(int i, int n, boolean wrap) {
		if (--i < 0) {
			i = wrap ? n - 1 : 0;
		}
		return i;
	}

	public static void clearKeys() {
		pressedKey = NO_KEY;
		heldKey = NO_KEY;
	}

	public static void addTouchArea(int key, int x, int y, int w, int h) {
		if (paintedCount == paintedAreas.length) {
			int[][] grown = new int[paintedCount * 2][];
			System.arraycopy(paintedAreas, 0, grown, 0, paintedCount);
			paintedAreas = grown;
		}
		paintedAreas[paintedCount++] = new int[] {key, x, y, w, h};
	}

	public static void clearTouchAreas() {
		paintedCount = 0;
		activeCount = 0;
	}

	/**
	 * The areas painted in the frame that ends become the ones taps are looked up in.
	 */
	static void swapTouchAreas() {
		int[][] areas = activeAreas;
		activeAreas = paintedAreas;
		activeCount = paintedCount;
		paintedAreas = areas;
		paintedCount = 0;
	}

	/**
	 * The key of the first active area holding the point, or NO_KEY.
	 */
	static int keyAt(int x, int y) {
		for (int i = 0; i < activeCount; i++) {
			int[] a = activeAreas[i];
			if (x >= a[1] && x < a[1] + a[3] && y >= a[2] && y < a[2] + a[4]) {
				return a[0];
			}
		}
		return NO_KEY;
	}

	public static void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 640, 360);
	}

	/**
	 * Draws the whole image turned by a MIDP Sprite transform (2 mirror, 1 vertical flip, 3
	 * rot180, 5 rot90, 6 rot270), anchored on the turned image.
	 */
	public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public static void exitGame() {
		STA.instance.destroyApp(true);
		STA.instance.notifyDestroyed();
	}

	/**
	 * While busy, keys and taps are ignored.
	 */
	public static void setBusy(boolean b) {
		busy = b;
	}

	/**
	 * While a dialog is up it takes the key; otherwise the screen gets it on its next frame.
	 */
	private static void press(int key) {
		if (busy || key == NO_KEY) {
			return;
		}
		if (DialogBox.isShowing()) {
			DialogBox.keyPressed(key);
		} else {
			pressedKey = key;
			heldKey = key;
		}
	}

	protected void keyPressed(int keyCode) {
		press(keyCode);
	}

	protected void keyReleased(int keyCode) {
		heldKey = NO_KEY;
	}

	protected void pointerPressed(int x, int y) {
		press(keyAt(x, y));
	}

	protected void pointerReleased(int x, int y) {
		heldKey = NO_KEY;
	}
}
