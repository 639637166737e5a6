/*
 * Plays whole levels in the booted game by stepping frames and pressing keys, then reads the
 * results from public state, saved progress and private GameAssets fields through reflection. Each
 * test first resets progress, assets and the challenge table. play chooses classic mode and a
 * level, goes through the map (13) and the shop (14) into play (6). Items are set up with put,
 * which moves them onto the firing ray, and reeled in with reel, which holds fire key 53.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play (state 6) as the program joins it: levels started from the shop, won, lost, paused and
 * resumed, a challenge run; then the rules under them. A level's first shot goes out at the
 * swing's first step (2 degrees) or straight down; both rays pass x 320-330 below the pivot, so an
 * item centred on x 325 lies on them, and holding fire keeps the hook on that ray.
 */
public class PlayTest {

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
		// The boot is shared by the whole JVM, so the intro is passed only while the game still
		// stands at its start.
		if (GoldMinerScreen.currentState <= 0) {
			GameHarness.throughIntro();
		}
	}

	@Before
	public void freshPlayer() {
		GameProgress.resetProgress();
		GameAssets.resetData();
		LevelTable.reset();
	}

	private static int field(String name) throws Exception {
		// timeLeft and score are read with a null target, so they must be static int fields of
		// GameAssets.
		Field f = GameAssets.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The map puts its cursor on the level; the shop's left soft key starts it. */
	private static void play(int level) {
		GameAssets.setMode(0);
		GameProgress.currentLevel = level;
		GameHarness.enter(13);
		GameHarness.screen.openShop(false);
		startFromShop();
	}

	private static void startFromShop() {
		assertTrue(GameHarness.runUntil(14));
		// One more frame lets the shop run once before the key is pressed.
		GameHarness.frames(1);
		GameHarness.press(-6);
		assertTrue(GameHarness.runUntil(6));
	}

	private static Sprite item(int k) {
		return LevelMap.getInstance().getSprite(k);
	}

	private static void clearField() {
		for (int k = 0; k < LevelMap.getInstance().getSpriteCount(); k++) {
			if (item(k) != null) {
				item(k).setActive(false);
			}
		}
	}

	/** Item k made a still item of the type, centred on x with its top at y, boxed by its image. */
	private static Sprite put(int k, int type, int x, int y) {
		Sprite s = item(k);
		s.setItemType(type);
		// The frame is set before the first getWidth, because setItemType clears the cached size
		// and the size is then read from the image that is current at that moment.
		s.setParam(0);
		s.setFrame(0);
		s.setActive(true);
		s.setPosition(x - s.getWidth() / 2, y);
		// setCollisionRect stores the box relative to the current position, so it has to come
		// after setPosition; here the offset is 0 and the box is the image.
		s.setCollisionRect(s.getX(), s.getY(), s.getWidth(), s.getHeight());
		return s;
	}

	/** Holds fire until the item has been reeled in; the frames it took. */
	private static int reel(Sprite s) {
		int n = 0;
		// Each press holds fire for one frame; if the item is still there after 300 frames, the
		// assert below fails.
		while (s.isActive() && n < 300) {
			GameHarness.press(53);
			n++;
		}
		assertFalse("reeled in", s.isActive());
		return n;
	}

	/** Reels in every item from the ray; the sum of their values. */
	private static int catchAll() {
		int sum = 0;
		for (int k = 0; k < LevelMap.getInstance().getSpriteCount(); k++) {
			// The values are added up before any catch, and a null slot counts as 0.
			sum += item(k) == null ? 0 : ItemData.attributes[1][item(k).getItemType()];
		}
		for (int k = 0; k < LevelMap.getInstance().getSpriteCount(); k++) {
			Sprite s = item(k);
			if (s != null && s.isActive()) {
				s.setParam(0);
				// Each item is stopped and moved to x 325, y 250 on the ray, then reeled in before
				// the next one is moved.
				s.setPosition(325 - s.getWidth() / 2, 250);
				reel(s);
			}
		}
		return sum;
	}

	private static void reload() {
		Device.init();
		GameProgress.loadProgress();
		GameHarness.screen.assets.init();
	}

	@Test
	public void classicLevelWonKeepsRecordsOpensTheNextAndFillsThePurseLostDoesNot() {
		play(3);
		int items = LevelMap.getInstance().getSpriteCount();
		int coins = 0;
		for (int k = 0; k < items; k++) {
			// The purse gains a tenth of each value, using integer division: an item worth 250
			// adds 25 and one worth 7 adds 0.
			coins += ItemData.attributes[1][item(k).getItemType()] / 10;
		}
		int score = catchAll();
		assertTrue(GameHarness.runUntil(13));
		// reload sets up Device again and reads progress and assets back from storage, so the
		// asserts check what was saved.
		reload();
		assertEquals(score, GameProgress.getBestScore(3));
		assertEquals(items, GameProgress.getBestKills(3));
		assertTrue(GameProgress.isLevelCleared(4));
		assertEquals(4, GameProgress.currentLevel);
		assertEquals(coins, GameAssets.gold);

		play(4);
		// With nothing on the field, level 4 ends without a win: it opens no level, records no
		// best score and leaves the purse as it was.
		clearField();
		assertTrue(GameHarness.runUntil(13));
		reload();
		assertFalse(GameProgress.isLevelCleared(5));
		assertEquals(0, GameProgress.getBestScore(4));
		assertEquals(coins, GameAssets.gold);
	}

	@Test
	public void tenthLevelWonOpensSceneTwoAndHooksOneAndTwoUntilTheSettingsReset() {
		play(9);
		catchAll();
		assertTrue(GameHarness.runUntil(13));
		reload();
		// Winning index 9, the tenth level, opens index 10 and hooks 1 and 2, but not hook 3.
		assertTrue(GameProgress.isLevelCleared(10));
		assertTrue(Achievements.hooksUnlocked[1] && Achievements.hooksUnlocked[2]);
		assertFalse(Achievements.hooksUnlocked[3]);
		assertTrue(GameAssets.gold > 0);

		GameHarness.enter(8);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-6);
		GameHarness.frames(2);
		// The presses in settings (state 8) bring up a dialog; OK (-5) on it wipes the progress,
		// which reload then shows.
		assertTrue(DialogBox.isShowing());
		GameHarness.press(-5);
		reload();
		assertFalse(GameProgress.isLevelCleared(10) || Achievements.hooksUnlocked[1]);
		assertEquals(0, GameAssets.gold);
	}

	@Test
	public void pauseGoesToTheShopAndResumeKeepsFieldScoreAndTime() throws Exception {
		play(5);
		Sprite first = item(0);
		// Type 0 is worth 50, so the score is 50 before the pause.
		reel(put(0, 0, 325, 200));
		// A type 1 item, worth 100, waits deeper on the ray while the next shot is on its way and
		// -7 pauses the game.
		Sprite second = put(1, 1, 325, 330);
		Sprite other = item(2);
		int otherX = other.getX();
		GameHarness.press(53);
		GameHarness.frames(5);
		int time = field("timeLeft");
		GameHarness.press(-7);
		assertTrue(GameHarness.runUntil(14));
		GameHarness.frames(10);
		GameHarness.press(-6);
		assertTrue(GameHarness.runUntil(6));
		assertSame(first, item(0));
		// After ten frames in the shop, timeLeft is only one below the value read before the
		// pause.
		assertEquals(time - 1, field("timeLeft"));
		assertEquals(50, field("score"));
		assertEquals(otherX, other.getX());
		assertTrue(second.isActive());
		reel(second);
		// 50 + 100: the second item still counts after the resume.
		assertEquals(150, field("score"));
	}

	@Test
	public void ownedBookIsUsedUpAndDoublesItsKindAndHookFourAddsAFifth() throws Exception {
		Achievements.booksOwned[1] = true;
		Achievements.equippedHook = 4;
		play(6);
		assertFalse(Achievements.booksOwned[1]);
		reel(put(0, 0, 325, 250));
		// Type 0 is of book kind 1 and worth 50; the book doubles it and hook 4 adds a fifth, 50 *
		// 2 * 6 / 5 = 120.
		assertEquals(50 * 2 * 6 / 5, field("score"));
		reel(put(1, 7, 325, 250));
		// Type 7 is of kind 2 and gets no book, only the fifth: 120 + 300 * 6 / 5 = 480.
		assertEquals(120 + 300 * 6 / 5, field("score"));
	}

	@Test
	public void challengeStagesAddUpAndTheBestRunIsKept() {
		GameAssets.setMode(1);
		GameHarness.screen.openShop(false);
		startFromShop();
		int stage0 = catchAll();
		// Waits up to 100 frames for the win to move the run to stage 1, carrying stage 0's score.
		for (int i = 0; i < 100 && LevelTable.getStage() == 0; i++) {
			GameHarness.frames(1);
		}
		assertEquals(1, LevelTable.getStage());
		assertEquals(stage0, LevelTable.getScore());
		// An empty stage 1 ends the run: the record table holds its score in entry 0 and 2 in
		// entry 1, and the score is also saved at 14225, slot 0.
		clearField();
		assertTrue(GameHarness.runUntil(14));
		assertEquals(stage0, GameAssets.recordTable[0]);
		assertEquals(2, GameAssets.recordTable[1]);
		assertEquals(stage0, Device.readInt(14225, 0));

		GameHarness.frames(1);
		GameHarness.press(-6);
		assertTrue(GameHarness.runUntil(6));
		// A second run that scores nothing leaves the best run at stage0.
		clearField();
		assertTrue(GameHarness.runUntil(14));
		assertEquals(stage0, GameAssets.recordTable[0]);
	}

	@Test
	public void hookTakesTheFirstItemItReachesAndComesBackEmptyFromTheEdge() throws Exception {
		play(7);
		clearField();
		// beside is off the ray; near sits above deep on it, so the hook reaches near first and
		// deep stays.
		Sprite beside = put(0, 0, 200, 300);
		Sprite deep = put(1, 1, 325, 320);
		Sprite near = put(2, 0, 325, 200);
		reel(near);
		assertTrue(deep.isActive());
		reel(deep);
		// 60 more shots find nothing on the ray, so beside stays and the score is 50 + 100.
		for (int i = 0; i < 60; i++) {
			GameHarness.press(53);
		}
		assertTrue(beside.isActive());
		assertEquals(150, field("score"));
	}

	@Test
	public void loadedHookComesBackSlowerByWeightButHookFiveAtFullSpeed() {
		play(8);
		clearField();
		// A type 6 item far to the left keeps the field from emptying while the others are caught.
		put(9, 6, 60, 340);
		int light = reel(put(0, 0, 325, 250));
		// Type 0 weighs 3 and type 4 weighs 9, so the loaded hook comes up at 4/7 against 4/13 of
		// its speed.
		int heavy = reel(put(1, 4, 325, 250));
		Achievements.equippedHook = 5;
		// On hook 5, even the weight 9 item comes back sooner than the weight 3 item did.
		int fast = reel(put(2, 4, 325, 250));
		assertTrue(light < heavy);
		assertTrue(fast < light);
	}

	@Test
	public void caughtPowerUpsDoWhatTheirNamesSay() throws Exception {
		play(12);
		clearField();
		put(10, 6, 60, 340);
		// At x 355 beside is off the ray, so 45 shots miss it until the magnet (type 11) is
		// caught.
		Sprite beside = put(0, 0, 355, 250);
		for (int i = 0; i < 45; i++) {
			GameHarness.press(53);
		}
		assertTrue(beside.isActive());
		reel(put(1, 11, 325, 250));
		assertEquals(11, Achievements.activeItem);
		reel(beside);

		reel(put(2, 19, 325, 250));
		// Once the saw (19) is held, the type 4 item higher on the ray is cut on the way down: it
		// is gone and only the 50 of the deeper item is scored.
		Sprite rock = put(3, 4, 325, 180);
		int score = field("score");
		reel(put(4, 0, 325, 300));
		assertFalse(rock.isActive());
		assertEquals(score + 50, field("score"));

		reel(put(5, 10, 325, 250));
		// Triple shoot (10): the next reel at x 325 also takes the items at 263 and 394, and four
		// more presses let those hooks finish.
		Sprite left = put(6, 0, 263, 250);
		Sprite right = put(7, 0, 394, 250);
		reel(put(8, 0, 325, 250));
		for (int i = 0; i < 4; i++) {
			GameHarness.press(53);
		}
		assertFalse(left.isActive() || right.isActive());

		reel(put(9, 18, 325, 250));
		// After auto aim (18), the shot goes for the type 7 item at x 120, which is off the ray,
		// and the type 0 item placed on the ray stays.
		Sprite gold = put(1, 0, 325, 250);
		reel(put(0, 7, 120, 330));
		assertTrue(gold.isActive());
	}

	@Test
	public void classicMapsLoadInsideTheSwingAndSetTheGoldTheyHold() {
		LevelMap m = LevelMap.getInstance();
		int count = 0;
		// For levels 0 to 49 in turn, the item count never drops and every item fits on the 640 by
		// 360 screen.
		for (int level = 0; level < 50; level++) {
			m.loadMap(level);
			assertTrue(m.getSpriteCount() >= count);
			count = m.getSpriteCount();
			int gold = 0;
			for (int k = 0; k < count; k++) {
				Sprite s = m.getSprite(k);
				int t = s.getItemType();
				int x = s.getX() + s.getWidth() / 2;
				int y = s.getY() + s.getHeight() / 2;
				// Type 23 counts 0, a magnet counts 50 and negative values count 0; the total must
				// equal scaleSmall(60) after each load.
				gold += t == 23 ? 0 : Sprite.isMagnet(t) ? 50 : Math.max(0, ItemData.attributes[1][t]);
				assertTrue(level >= 30 || t <= 12);
				assertTrue(s.getX() >= 0 && s.getX() + s.getWidth() <= 640 && s.getY() + s.getHeight() <= 360);
				// The centre may lie at most 3 px to the side of x 320 for every px below y 80; at
				// y 180 that allows 300 px either way.
				assertTrue("within the swing", Math.abs(x - 320) <= 3 * (y - 80));
			}
			assertEquals(gold, GameProgress.scaleSmall(60));
		}
	}

	@Test
	public void stageFieldsPlaceEveryPowerUpUpToItsCap() {
		LevelMap m = LevelMap.getInstance();
		int seen[] = new int[24];
		// 200 fields for stage 30; each one holds at most 4 triple shoots, 3 magnets, 1 auto aim
		// and 1 saw.
		for (int n = 0; n < 200; n++) {
			m.generateLevelForStage(30);
			int count[] = new int[24];
			for (int k = 0; k < m.getSpriteCount(); k++) {
				if (m.getSprite(k) != null) {
					count[m.getSprite(k).getItemType()]++;
					seen[m.getSprite(k).getItemType()]++;
				}
			}
			assertTrue(count[10] <= 4 && count[11] <= 3 && count[18] <= 1 && count[19] <= 1);
		}
		assertTrue("auto aim and saw are placed", seen[18] > 0 && seen[19] > 0);
	}

	@Test
	public void loadMapReadsItsStreamKeepsEmptySlotsAndCountsTilesByWidthAndHeight() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeShort(640);
		out.writeShort(360);
		out.writeInt(0);
		out.write(new byte[] {0, 0, 0, 1, 0});
		out.writeShort(100);
		out.writeShort(200);
		// The second record is loaded into a slot that stays inactive, as asserted below.
		out.write(new byte[] {0, 1, 0, -1});
		out.writeShort(300);
		out.writeShort(200);
		out.writeShort(1);
		out.write(new byte[] {1, 24, 32});
		for (int i = 0; i < 27 * 12; i++) {
			out.writeShort(65535);
		}
		// The stream is written as file 0 in a testmap directory beside the compiled test class.
		File dir = new File(new File(PlayTest.class.getResource("PlayTest.class").toURI()).getParentFile(), "testmap");
		dir.mkdirs();
		FileOutputStream file = new FileOutputStream(new File(dir, "0"));
		file.write(bytes.toByteArray());
		file.close();
		Archive levels = GameAssets.primaryArchive;
		// The primary archive is swapped for one named testmap for this single load.
		GameAssets.primaryArchive = new Archive("testmap", 1, 1);
		try {
			LevelMap.getInstance().loadMap(0);
		} finally {
			// The real archive is put back even if the load throws, so later tests load real maps.
			GameAssets.primaryArchive = levels;
		}
		Sprite s = LevelMap.getInstance().getSprite(0);
		assertEquals(1, s.getItemType());
		assertEquals(100, s.getX());
		assertEquals(200, s.getY());
		assertFalse(LevelMap.getInstance().getSprite(1).isActive());
		// The one active record is of type 1, worth 100, and that is the sum the load stores.
		assertEquals(100, GameProgress.scaleSmall(60));
		// Each entry pairs a private LevelMap field with its expected value.
		for (String name : new String[] {"tileColumns:27", "tileRows:12"}) {
			Field f = LevelMap.class.getDeclaredField(name.split(":")[0]);
			f.setAccessible(true);
			assertEquals(name, Integer.parseInt(name.split(":")[1]), f.getInt(LevelMap.getInstance()));
		}
	}
}
