import javax.microedition.lcdui.Graphics;

/**
 * The one message box and the one yes/no box, drawn over the screen by paint, the last thing of
 * every frame. While either is up, Device hands every key and tap to keyPressed instead of the
 * screen below; paint answers it on the frame thread, so the screen reads the answer next frame.
 * Its touch areas are painted after the frame's update, so they come first in the next lookup: a
 * message takes a tap anywhere, and behind the yes/no buttons a full-screen area of no key
 * swallows every other tap.
 */
final public class DialogBox {
	/**
	 * The key of a tap on a message. No screen acts on it, so a tap that lands on the area of a
	 * message closed this frame (areas last a frame) reaches the screen as nothing.
	 */
	private static final int TAP = -100;

	private static String message[];
	private static int messageTimer;
	private static String question[];
	private static String yesLabel;
	private static String noLabel;
	/** 0 unanswered, 1 yes, 2 no. */
	private static int answer;
	private static volatile int pendingKey = Device.NO_KEY;

	public static void init() {
		message = null;
		question = null;
		answer = 0;
		pendingKey = Device.NO_KEY;
	}

	/**
	 * Shows text until any key or tap, or for frames frames when frames is positive.
	 */
	public static void showMessage(String text, int frames) {
		message = TextPager.split(text, '\n', 360);
		messageTimer = frames;
		pendingKey = Device.NO_KEY;
	}

	/**
	 * Asks a question: the left soft key, OK or '5' (or a tap on yes) answers yes, the right soft
	 * key (or a tap on no) answers no. The box stays up, answered, until the caller calls close.
	 */
	public static void showConfirm(String text, String yes, String no) {
		question = TextPager.split(text, '\n', 360);
		yesLabel = yes;
		noLabel = no;
		answer = 0;
		pendingKey = Device.NO_KEY;
	}

	public static boolean isShowing() {
		return message != null || question != null;
	}

	public static boolean isConfirmed() {
		return question != null && answer == 1;
	}

	public static boolean isCancelled() {
		return question != null && answer == 2;
	}

	public static void clearResult() {
		answer = 0;
	}

	/**
	 * Closes the yes/no box only; a message shown meanwhile stays up until its key.
	 */
	public static void close() {
		question = null;
		answer = 0;
	}

	/**
	 * A key or tap while a box is up (Device calls it from the event thread); the next paint
	 * answers it.
	 */
	public static void keyPressed(int key) {
		pendingKey = key;
	}

	/**
	 * Answers the key of this frame, then draws what is still up and paints its touch areas:
	 * none for a yes/no box already answered, which its caller closes next frame.
	 */
	public static void paint(Graphics g) {
		int key = pendingKey;
		pendingKey = Device.NO_KEY;
		if (message != null) {
			if (key != Device.NO_KEY || messageTimer > 0 && --messageTimer == 0) {
				message = null;
			}
		} else if (question != null && answer == 0) {
			if (key == -6 || key == -5 || key == 53) {
				answer = 1;
			} else if (key == -7) {
				answer = 2;
			}
		}
		if (!isShowing()) {
			return;
		}
		ScreenEffects.fillAlphaRect(0, 0, 640, 360, 0, 40);
		if (question != null) {
			int bottom = drawPanel(g, question, true);
			GoldMinerScreen.drawOutlinedText(g, yesLabel, 160, bottom - 34, 16 | 4, 16776957, 4789249);
			GoldMinerScreen.drawOutlinedText(g, noLabel, 480, bottom - 34, 16 | 8, 16776957, 4789249);
			if (message == null && answer == 0) {
				Device.addTouchArea(-6, 130, bottom - 44, 130, 44);
				Device.addTouchArea(-7, 380, bottom - 44, 130, 44);
				Device.addTouchArea(Device.NO_KEY, 0, 0, 640, 360);
			}
		}
		if (message != null) {
			drawPanel(g, message, false);
			Device.addTouchArea(TAP, 0, 0, 640, 360);
		}
	}

	/**
	 * Draws lines centred on as many 380 px frame bands (GoldMinerScreen.drawFrame) as they need,
	 * with room for a button row when buttons is set; returns the panel's bottom edge.
	 */
	private static int drawPanel(Graphics g, String lines[], boolean buttons) {
		int band = GameAssets.miscArchive.getImage(133).getHeight();
		int needed = 16 + lines.length * 26 + (buttons ? 34 : 0);
		int bands = (needed + band - 1) / band;
		int top = (360 - bands * band) / 2;
		for (int i = 0; i < bands; i++) {
			GoldMinerScreen.drawFrame(g, 130, top + i * band, 39372, 80);
		}
		int y = top + (bands * band - needed) / 2 + 8;
		for (int i = 0; i < lines.length; i++) {
			GoldMinerScreen.drawOutlinedText(g, lines[i], 320, y, 16 | 1, 16777215, 17493);
			y += 26;
		}
		return top + bands * band;
	}
}
