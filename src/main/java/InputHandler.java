/**
 * Ends the input of each frame and of each screen: the key a frame was given is used up once it
 * has painted, and the touch areas it painted are the ones the next tap is looked up in.
 */
public final class InputHandler {

	public InputHandler(GoldMinerScreen screen) {
	}

	/**
	 * The screen is left: no key or held key carries over to the next one.
	 */
	public void onLeave() {
		Device.clearKeys();
	}

	/**
	 * The new screen is set up; keys pressed while it was loading are dropped.
	 */
	public void onEnter() {
		Device.clearKeys();
	}

	public void update() {
		Device.pressedKey = Device.NO_KEY;
		Device.swapTouchAreas();
	}
}
