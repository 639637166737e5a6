import javax.microedition.lcdui.Image;

/**
 * Draws numbers from a grid of digit glyphs: 0-9 across in columns, one style per row.
 */
final public class NumberRenderer {

	/**
	 * Draws value (negatives as 0) with the glyphs of row style, anchored at (x, y) as a MIDP
	 * anchor places the whole number. Glyph size is the image size over columns and rows.
	 */
	public static void drawValue(Image img, int value, int columns, int rows, int style, int x, int y, int anchor) {
		String digits = String.valueOf(value < 0 ? 0 : value);
		int w = img.getWidth() / columns;
		int h = img.getHeight() / rows;
		int width = w * digits.length();
		if ((anchor & 8) != 0) {
			x -= width;
		} else if ((anchor & 1) != 0) {
			x -= width >> 1;
		}
		if ((anchor & 32) != 0) {
			y -= h;
		} else if ((anchor & 2) != 0) {
			y -= h >> 1;
		}
		for (int i = 0; i < digits.length(); i++) {
			GoldMinerScreen.drawAligned(Device.graphics, img, x + i * w, y, (digits.charAt(i) - '0') * w, style * h, w, h, 16 | 4);
		}
	}
}
