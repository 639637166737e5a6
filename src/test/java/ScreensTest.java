import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus, help, settings, loading screen, intro movie, map and shop as a player drives them,
 * each test from the menu on one boot of the game.
 */
public class ScreensTest {

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
		if (GoldMinerScreen.currentState == 0) {
			GameHarness.throughIntro();
		}
	}

	@After
	public void closeDialogs() {
		for (int i = 0; i < 5 && DialogBox.isShowing(); i++) {
			GameHarness.press(-7);
			GameHarness.frames(1);
		}
	}

	@Before
	public void toMenu() {
		// Back on the map with no unlock to show; its set-up puts the menu's cursor on the first entry.
		GameHarness.screen.returnToMap(false, -1);
		assertTrue(GameHarness.runUntil(13));
		GameHarness.frames(1);
		GameHarness.enter(2);
		GameProgress.resetProgress();
		GameAssets.gold = 0;
		GameAssets.firstPlay = false;
		for (int i = 0; i < 7; i++) {
			Achievements.hooksUnlocked[i] = i == 0;
			Achievements.booksOwned[i % 5] = false;
		}
		Achievements.equippedHook = 0;
	}

	/** Chooses the menu entry `downs` steps below the first. */
	private static void choose(int downs) {
		for (int i = 0; i < downs; i++) {
			GameHarness.press(-2);
		}
		GameHarness.press(-5);
		GameHarness.frames(1);
	}

	/** Whether the box (x, y, 24, 24) holds a pixel of the arrow's colour. */
	private static boolean arrowAt(int x, int y) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int rgb[] = new int[24 * 24];
		((Image) f.get(GameHarness.midlet.device)).getRGB(rgb, 0, 24, x, y, 24, 24);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) == 0xffe070) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Taps at (x, y) in the shop once a frame has painted its areas; a tap on what is not yet
	 * selected selects it, so it taps again.
	 */
	private static void shopTap(int x, int y) {
		GameHarness.frames(1);
		GameHarness.tap(x, y);
		if (!DialogBox.isShowing()) {
			GameHarness.tap(x, y);
		}
		GameHarness.frames(1);
		assertTrue(DialogBox.isShowing());
	}

	@Test
	public void menuWrapsDownAndChoosesThroughLoading() {
		// Seven steps down on six entries land on 挑战模式, which opens the challenge shop.
		choose(7);
		assertEquals(9, GoldMinerScreen.currentState);
		assertTrue(GameHarness.runUntil(14));
		assertTrue(GameAssets.isChallengeMode());
		// Leaving the challenge shop goes back to the menu, through the loading screen too.
		GameHarness.press(-7);
		GameHarness.frames(1);
		assertEquals(9, GoldMinerScreen.currentState);
		assertTrue(GameHarness.runUntil(2));
	}

	@Test
	public void helpArrowsShowOnlyWhileThereIsMore() throws Exception {
		choose(3);
		assertEquals(3, GoldMinerScreen.currentState);
		GameHarness.frames(2);
		assertFalse("no up arrow on the first line", arrowAt(308, 57));
		assertTrue(arrowAt(308, 317));
		GameHarness.press(-2);
		GameHarness.frames(2);
		assertTrue(arrowAt(308, 55));
		for (int i = 0; i < 40; i++) {
			GameHarness.press(-2);
		}
		GameHarness.frames(2);
		assertFalse("no down arrow on the last page", arrowAt(308, 317));
		GameHarness.tap(320, 60);
		GameHarness.frames(2);
		assertTrue("the up arrow's tap scrolls back", arrowAt(308, 317));
		// The about text fits one page: no arrows at all.
		GameHarness.press(-7);
		assertTrue(GameHarness.runUntil(2));
		choose(1);
		assertEquals(15, GoldMinerScreen.currentState);
		GameHarness.frames(2);
		assertFalse(arrowAt(308, 57) || arrowAt(308, 317));
	}

	@Test
	public void settingsResetAsksAndCancelKeepsProgress() {
		GameProgress.completeLevel(5);
		GameProgress.saveProgress();
		choose(2);
		assertEquals(8, GoldMinerScreen.currentState);
		GameHarness.press(-2);
		GameHarness.press(-5);
		assertTrue(DialogBox.isShowing());
		GameHarness.press(-7);
		GameHarness.frames(1);
		assertFalse(DialogBox.isShowing());
		assertTrue(GameProgress.isLevelCleared(5));
		GameHarness.press(-5);
		GameHarness.press(-6);
		GameHarness.frames(1);
		assertFalse(GameProgress.isLevelCleared(5));
		assertEquals(0, Device.readInt(321, 5));
		assertTrue("the reset says it is done", DialogBox.isShowing());
	}

	@Test
	public void dialogsTakeKeysAndTapsAndBlockTheScreen() {
		Achievements.hooksUnlocked[1] = true;
		choose(1);
		assertTrue(GameHarness.runUntil(14));
		// Hook 1 (row 1, column 1) asks to be equipped.
		shopTap(224, 165);
		GameHarness.tap(600, 340);
		GameHarness.tap(200, 60);
		GameHarness.frames(1);
		assertTrue("taps beside the buttons do nothing", DialogBox.isShowing());
		assertEquals(14, GoldMinerScreen.currentState);
		assertEquals(0, Achievements.equippedHook);
		GameHarness.tap(180, 225);
		GameHarness.frames(1);
		assertEquals(1, Achievements.equippedHook);
		// Its message takes the right soft key, which does not leave the shop.
		assertTrue(DialogBox.isShowing());
		GameHarness.press(-7);
		GameHarness.frames(1);
		assertFalse(DialogBox.isShowing());
		assertEquals(14, GoldMinerScreen.currentState);
		// '5' answers yes as OK does; a tap anywhere closes a message.
		shopTap(160, 165);
		GameHarness.press(53);
		GameHarness.frames(1);
		assertEquals(0, Achievements.equippedHook);
		GameHarness.frames(1);
		GameHarness.tap(10, 10);
		assertFalse(DialogBox.isShowing());
	}

	@Test
	public void introMovieRunsToTheMapAndSkips() {
		GameAssets.firstPlay = true;
		choose(0);
		assertEquals(16, GoldMinerScreen.currentState);
		GameHarness.frames(500);
		assertEquals(16, GoldMinerScreen.currentState);
		assertTrue(GameHarness.runUntil(13));
		assertFalse(GameAssets.firstPlay);
		GameHarness.enter(16);
		GameHarness.tap(620, 340);
		assertTrue(GameHarness.runUntil(13));
	}

	/** OK on the second entry says it is locked; OK on the first one opens it. */
	private static void secondIsLockedFirstOpens(String what) {
		GameHarness.press(-4);
		GameHarness.press(-5);
		assertTrue(what, DialogBox.isShowing());
		GameHarness.press(-5);
		GameHarness.press(-3);
		GameHarness.press(-5);
		assertFalse(DialogBox.isShowing());
	}

	@Test
	public void mapLocksScenesAndLevelsAndOpensTheShop() {
		choose(0);
		assertTrue(GameHarness.runUntil(13));
		GameHarness.frames(2);
		secondIsLockedFirstOpens("scene 2 is locked");
		GameHarness.frames(10);
		secondIsLockedFirstOpens("level 2 is locked");
		assertTrue(GameHarness.runUntil(14));
		assertFalse(GameAssets.isChallengeMode());
	}

	@Test
	public void shopSellsBooksOnceForGoodAndHooksNameTheirScene() {
		GameAssets.gold = 40;
		choose(0);
		assertTrue(GameHarness.runUntil(13));
		GameHarness.frames(2);
		GameHarness.press(-5);
		GameHarness.frames(10);
		GameHarness.press(-5);
		assertTrue(GameHarness.runUntil(14));
		// 金矿鉴定书 (column 1) costs 30; confirmed, it stays paid for after 返回.
		shopTap(224, 80);
		GameHarness.press(-6);
		GameHarness.frames(1);
		assertEquals(10, GameAssets.gold);
		assertTrue(Achievements.booksOwned[1]);
		GameHarness.press(-5);
		GameHarness.press(-7);
		assertTrue(GameHarness.runUntil(13));
		assertEquals(10, GameAssets.gold);
		GameHarness.frames(2);
		GameHarness.press(-5);
		assertTrue(GameHarness.runUntil(14));
		// Owned already: a message, nothing to confirm.
		shopTap(224, 80);
		GameHarness.press(-6);
		GameHarness.frames(1);
		assertFalse(DialogBox.isShowing());
		// 钻石鉴定书 (column 2) costs 50: refused for want of 元宝.
		shopTap(288, 80);
		GameHarness.press(-6);
		GameHarness.frames(1);
		assertEquals(10, GameAssets.gold);
		assertFalse(Achievements.booksOwned[2]);
		GameHarness.press(-5);
		// Locked hook 3: a message, nothing equipped.
		shopTap(352, 165);
		GameHarness.press(-6);
		GameHarness.frames(1);
		assertFalse(DialogBox.isShowing());
		assertEquals(0, Achievements.equippedHook);
	}

	@Test
	public void challengeShopRefusesBooks() {
		GameAssets.gold = 100;
		choose(1);
		assertTrue(GameHarness.runUntil(14));
		shopTap(160, 80);
		GameHarness.press(-6);
		GameHarness.frames(1);
		assertFalse(DialogBox.isShowing());
		assertEquals(100, GameAssets.gold);
		assertFalse(Achievements.booksOwned[0]);
	}
}
