import org.microemu.app.Headless;

/**
 * Boots the game once per test JVM in MicroEmulator's headless host, as the emulator starts it,
 * then stops the MIDlet's frame loop so that a test steps the frames itself and sends keys and
 * taps through the canvas.
 */
public final class GameHarness {
	public static STA midlet;
	public static GoldMinerScreen screen;

	public static synchronized void boot() throws Exception {
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "640", "360", "--appclassloader", "system", "STA"});
		for (int i = 0; i < 200 && (STA.instance == null || !STA.instance.running); i++) {
			Thread.sleep(50);
		}
		midlet = STA.instance;
		midlet.running = false;
		Thread.sleep(300);
		screen = midlet.screen;
		frames(1);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			midlet.frame();
		}
	}

	/** Presses and releases a key around one frame. */
	public static void press(int key) {
		midlet.device.keyPressed(key);
		frames(1);
		midlet.device.keyReleased(key);
	}

	/** A tap on the canvas, looked up in the touch areas of the last frame, then one frame. */
	public static void tap(int x, int y) {
		midlet.device.pointerPressed(x, y);
		frames(1);
		midlet.device.pointerReleased(x, y);
	}

	/** Steps frames until the state is current, at most 400. */
	public static boolean runUntil(int state) {
		for (int i = 0; i < 400 && GoldMinerScreen.currentState != state; i++) {
			frames(1);
		}
		return GoldMinerScreen.currentState == state;
	}

	/** Passes the intro as a player does: its first 50 frames, then OK, then the title runs into the menu. */
	public static void throughIntro() {
		frames(90);
		press(-5);
		if (!runUntil(2)) {
			throw new IllegalStateException("menu not reached, at " + GoldMinerScreen.currentState);
		}
		frames(1);
	}

	/** Asks for a state and steps until it is current (through the loading screen if it needs it). */
	public static void enter(int state) {
		screen.requestState(state);
		if (!runUntil(state)) {
			throw new IllegalStateException("state " + state + " not reached, at " + GoldMinerScreen.currentState);
		}
		frames(1);
	}
}
