import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * See-through fills. A fill is tiled from one small ARGB image per colour and opacity, made on
 * first use and kept, since drawing an image is the one way MIDP blends alpha on the screen.
 */
final public class ScreenEffects {
	private static final int TILE_W = 128;
	private static final int TILE_H = 72;
	private static Hashtable tiles;

	public static void init() {
		tiles = new Hashtable();
	}

	/**
	 * Covers the rectangle with color (0xRRGGBB) at percent opacity: 0 draws nothing, 100 or more
	 * fills it solid. The clip in force before the call is restored.
	 */
	public static void fillAlphaRect(int x, int y, int w, int h, int color, int percent) {
		Graphics g = Device.graphics;
		if (percent <= 0 || w <= 0 || h <= 0) {
			return;
		}
		if (percent >= 100) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
			return;
		}
		if (tiles == null) {
			init();
		}
		Integer key = new Integer((percent << 24) | (color & 0xffffff));
		Image tile = (Image) tiles.get(key);
		if (tile == null) {
			int rgb[] = new int[TILE_W * TILE_H];
			int argb = ((255 * percent / 100) << 24) | (color & 0xffffff);
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = argb;
			}
			tile = Image.createRGBImage(rgb, TILE_W, TILE_H, true);
			if (tiles.size() >= 16) {
				tiles.clear();
			}
			tiles.put(key, tile);
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += TILE_H) {
			for (int tx = x; tx < x + w; tx += TILE_W) {
				g.drawImage(tile, tx, ty, 16 | 4);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}
