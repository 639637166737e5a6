import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and the device layer as a player meets them: the intro and title, exit, sound,
 * taps and the saved bytes. The tests run in order on one boot of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
		introWaitsForFrame50ThenTitleLeadsToMenu();
	}

	private static boolean titleMusicPlaying() {
		return MidiPlayer.player != null && MidiPlayer.player.getState() == Player.STARTED;
	}

	/** Runs once, first: the game comes up in state 0 with the title music. */
	private static void introWaitsForFrame50ThenTitleLeadsToMenu() {
		assertEquals(0, GoldMinerScreen.currentState);
		assertTrue(titleMusicPlaying());
		GameHarness.frames(5);
		GameHarness.press(-5);
		GameHarness.frames(120);
		assertEquals("a key before frame 50 does not bring in the title", 0, GoldMinerScreen.currentState);
		GameHarness.press(-5);
		assertTrue(GameHarness.runUntil(2));
		GameHarness.frames(2);
	}

	@Test
	public void tapsActAsThePaintedAreaKeyAndNothingElse() {
		// Outside every area: nothing. On the up arrow: the selection wraps from 经典模式 to
		// 退出游戏, which a tap on the centre entry then chooses.
		GameHarness.tap(620, 150);
		GameHarness.tap(320, 220);
		assertFalse(DialogBox.isShowing());
		GameHarness.tap(320, 280);
		assertTrue(DialogBox.isShowing());
		assertEquals(2, GoldMinerScreen.currentState);
		GameHarness.press(-7);
		GameHarness.frames(2);
		GameHarness.press(-2);
		assertFalse(DialogBox.isShowing());
	}

	@Test
	public void soundSettingSwitchesTheMusicOffAndOn() {
		GameHarness.enter(8);
		GameHarness.press(-5);
		assertEquals(0, Device.soundVolume);
		assertFalse(titleMusicPlaying());
		GameHarness.press(-5);
		assertEquals(100, Device.soundVolume);
		assertTrue(titleMusicPlaying());
		GameHarness.press(-7);
		assertTrue(GameHarness.runUntil(2));
		GameHarness.frames(1);
	}

	@Test
	public void savedBytesAreReadBackWhenTheStoreIsReopened() {
		GameProgress.resetProgress();
		GameProgress.completeLevel(7);
		GameProgress.updateRecord(0, 1234, 6);
		GameProgress.saveProgress();
		GameAssets.gold = 321;
		GameAssets.saveData();
		Device.saveSettings();
		GameAssets.gold = 0;
		GameProgress.resetProgress();
		Device.writeInt(0, 1140, 6);

		Device.init();
		GameProgress.loadProgress();
		GameHarness.screen.assets.init();
		assertTrue(GameProgress.isLevelCleared(7));
		assertEquals(1234, GameProgress.getBestScore(6));
		assertEquals(321, GameAssets.gold);
	}

	/** Named to run last: it ends the MIDlet. */
	@Test
	public void zExitAsksAndNoKeepsTheMenuYesEndsTheMidlet() {
		assertEquals(2, GoldMinerScreen.currentState);
		GameHarness.press(-1);
		GameHarness.press(-5);
		assertTrue(DialogBox.isShowing());
		assertFalse(titleMusicPlaying());
		GameHarness.press(-7);
		GameHarness.frames(2);
		assertFalse(DialogBox.isShowing());
		assertEquals(2, GoldMinerScreen.currentState);
		assertTrue(titleMusicPlaying());

		GameHarness.press(-5);
		assertTrue(DialogBox.isShowing());
		GameHarness.press(-6);
		GameHarness.frames(2);
		assertNotSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
