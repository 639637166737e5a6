import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the canvas and the screen, runs the start-up steps once and then drives
 * the frame loop: apply a queued state change, paint, flush, at a fixed frame period.
 */
public class STA extends MIDlet implements Runnable {
	public static STA instance;
	/** Milliseconds per frame. */
	private static final int FRAME_PERIOD = 50;

	Device device;
	GoldMinerScreen screen;
	volatile boolean running;

	public STA() {
		instance = this;
	}

	protected void startApp() {
		if (screen == null) {
			device = new Device();
			screen = new GoldMinerScreen(device);
			for (int step = 0; step <= 90; step += 10) {
				screen.enterScene(step);
			}
			screen.requestState(0);
		} else {
			GoldMinerScreen.restartMusic();
		}
		Display.getDisplay(this).setCurrent(device);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
		running = false;
		screen.rememberMusic();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		GoldMinerScreen.stopMusic();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			frame();
			long left = FRAME_PERIOD - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the queued state change, the screen's paint and the flush to the display, which
	 * is no longer there once the frame has ended the game.
	 */
	final void frame() {
		screen.processTransition();
		screen.paint(Device.graphics);
		if (running) {
			device.flushGraphics();
		}
	}
}
