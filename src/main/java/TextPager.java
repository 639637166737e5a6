import java.util.Vector;

/**
 * Text wrapped into lines with Device.font. Lines break at '\n' and wherever the next character
 * would pass the width; Chinese text has no spaces, so any character but a closing mark may
 * start a line.
 */
final public class TextPager {
	private static final String PUNCTUATION = "，。、！？：；）》”,.!?:;)";

	public int lineCount;

	private String text = "";
	private String lines[] = new String[0];
	private int color;
	private int lineGap;

	public TextPager() {
	}

	/**
	 * Text from UTF-8 bytes; null or undecodable bytes give empty text.
	 */
	public TextPager(byte[] utf8) {
		try {
			setText(new String(utf8, "UTF-8"));
		} catch (Exception e) {
			setText("");
		}
	}

	public final void setText(String text) {
		this.text = text == null ? "" : text;
		lines = new String[0];
		lineCount = 0;
	}

	/**
	 * The colour and the gap below each line are kept for the caller that draws the lines.
	 */
	public final void setColor(int color) {
		this.color = color;
	}

	public final void setLineGap(int gap) {
		lineGap = gap;
	}

	/**
	 * Wraps the text to width and sets lineCount. The height is the caller's page, which pages
	 * by a fixed number of lines; it does not limit the count.
	 */
	public final void layout(int width, int height) {
		lines = split(text, '\n', width);
		lineCount = lines.length;
	}

	/**
	 * Line i of the last layout, or "" past the end (callers page one line beyond it).
	 */
	public final String getLine(int i) {
		return i >= 0 && i < lines.length ? lines[i] : "";
	}

	/**
	 * Breaks text at separator and wraps each piece to width pixels of Device.font. A '\r' before
	 * the separator is dropped, and a text ending in the separator gives no empty last line.
	 */
	public static String[] split(String text, char separator, int width) {
		Vector out = new Vector();
		int start = 0;
		int length = text.length();
		while (start < length) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = length;
			}
			int stop = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
			int lineStart = start;
			int lineWidth = 0;
			for (int i = start; i < stop; i++) {
				int cw = Device.font.charWidth(text.charAt(i));
				if (lineWidth + cw > width && i > lineStart) {
					// A closing mark does not start a line: the character before it moves down too.
					int cut = PUNCTUATION.indexOf(text.charAt(i)) >= 0 && i - 1 > lineStart ? i - 1 : i;
					out.addElement(text.substring(lineStart, cut));
					lineStart = cut;
					lineWidth = cut < i ? Device.font.charWidth(text.charAt(cut)) : 0;
				}
				lineWidth += cw;
			}
			out.addElement(text.substring(lineStart, stop));
			start = end + 1;
		}
		String result[] = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/**
	 * Shows text in a message box, wrapped to width and cut to at most maxLines lines.
	 */
	public static void showNotice(String text, int width, int maxLines) {
		String wrapped[] = split(text == null ? "" : text, '\n', width);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < wrapped.length && i < maxLines; i++) {
			if (i > 0) {
				buffer.append('\n');
			}
			buffer.append(wrapped[i]);
		}
		DialogBox.showMessage(buffer.toString(), -1);
	}
}
