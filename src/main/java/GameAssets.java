import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play (state 6) and what lies around it: the archives, the purse, the HUD the other screens
 * draw and the data the game saves besides GameProgress's.
 *
 * The miner stands at the top centre and his hook swings; fired, it goes out along its angle and
 * grabs the first active item whose collision box it reaches, or misses at the screen edge, then
 * comes back, more slowly the heavier the item. A reeled-in item is taken off the field and its
 * value counts to the score, a tenth of it to the coins. A level ends when its time runs out or the
 * field is cleared, and is won when the score has reached the target.
 */
final public class GameAssets {
	/**
	 * "level": the 50 classic level maps, in LevelMap.loadMap's stream layout.
	 */
	public static Archive primaryArchive;
	/**
	 * Tile layers LevelMap.getLayer can name; the levels of this game carry no tiles, so they stay
	 * null.
	 */
	public static Archive secondaryArchive;
	public static Archive tertiaryArchive;
	/**
	 * "scene": 0-4 the backgrounds of the five scenes, 5 the miner.
	 */
	public static Archive sceneArchive;
	public static Archive hookArchive;
	public static Archive interfaceArchive;
	public static Archive miscArchive;
	public static Archive bigMapArchive;
	/**
	 * "effect": 16 images; the play draws 0-3 as a rock breaking and 4-7 as a catch sparkling.
	 */
	public static Archive effectArchive;
	public static Archive catchThingArchive;

	/**
	 * Set by LevelMap.paintSprites when nothing is left to catch.
	 */
	public static boolean levelCleared;
	/**
	 * 32 ints saved at 14225: 0 the best challenge score, 1 the stage that ended that run.
	 */
	public static int recordTable[];
	/**
	 * 0 classic, 1 challenge.
	 */
	public static int mode;
	/**
	 * The intro movie plays before the first classic map; saved once seen.
	 */
	public static boolean firstPlay = true;
	/**
	 * The purse the shop spends; a won classic level adds its coins.
	 */
	public static int gold;

	/**
	 * Saved bytes, after the record table (14225 + 32 * 4 = 14353): int gold at 14400, 14404 movie
	 * seen, 14405-14409 books owned, 14410-14416 hooks unlocked, 14417 hook equipped.
	 */
	private static final int SAVE_BASE = 14400;

	/** STA's frame period is 50 ms. */
	private static final int FPS = 20;
	private static final int PIVOT_X = 320;
	private static final int PIVOT_Y = 80;
	private static final int ROPE_MIN = 24;
	private static final int OUT_SPEED = 12;
	private static final int REEL_SPEED = 16;
	/** From straight down; at 75 degrees the rope reaches the side edges from y = 166 down. */
	private static final int MAX_ANGLE = 75;
	/** sin of 0..90 degrees, times 1024. */
	private static final int SIN[] = new int[91];

	private final GoldMinerScreen screen;
	private static LevelMap map;
	/** The classic level, or the challenge stage. */
	private static int level;
	private static int score;
	private static int target;
	/** In frames. */
	private static int timeLeft;
	private static int coins;
	private static int taken;
	/** The books used up by this level, indexed by kind. */
	private static boolean books[] = new boolean[5];
	/** A classic level paused into the shop waits there for resumeLevel. */
	private static boolean waiting;
	private static int waitingItem;
	private static int angle;
	private static int swing = 1;
	/** Ropes out; 0 while the hook swings. A rope whose length is 0 is home. */
	private static int ropes;
	private static int ropeAngle[] = new int[3];
	private static int ropeLen[] = new int[3];
	private static int ropeItem[] = new int[3];
	private static boolean ropeBack[] = new boolean[3];
	/** 0 playing, 1 won, 2 lost; the result shows for endTimer frames. */
	private static int result;
	private static int endTimer;
	/** Per effect: kind (0 none, 1 value rising, 2 rock breaking, 3 sparkle), x, y, age, value. */
	private static int effects[][] = new int[8][5];

	static {
		for (int a = 0; a <= 90; a++) {
			SIN[a] = (int) (Math.sin(Math.toRadians(a)) * 1024);
		}
	}

	public GameAssets(GoldMinerScreen screen) {
		this.screen = screen;
	}

	/**
	 * Runs after Device.init: opens this class's archives and reads the saved data.
	 */
	public void init() {
		map = LevelMap.getInstance();
		primaryArchive = new Archive("level", 50, 50);
		primaryArchive.load();
		sceneArchive = new Archive("scene", 6, 6);
		sceneArchive.load();
		effectArchive = new Archive("effect", 16, 16);
		effectArchive.load();
		gold = Device.readInt(SAVE_BASE, 0);
		firstPlay = Device.readByte(SAVE_BASE + 4) == 0;
		for (int i = 0; i < 5; i++) {
			Achievements.booksOwned[i] = Device.readByte(SAVE_BASE + 5 + i) == 1;
		}
		for (int i = 1; i < 7; i++) {
			Achievements.hooksUnlocked[i] = Device.readByte(SAVE_BASE + 10 + i) == 1;
		}
		Achievements.equippedHook = Device.readByte(SAVE_BASE + 17);
		if (Achievements.equippedHook < 0 || Achievements.equippedHook > 6 || !Achievements.hooksUnlocked[Achievements.equippedHook]) {
			Achievements.equippedHook = 0;
		}
	}

	/**
	 * Writes this class's data and stores the saved bytes: the shop's purchases and equips call
	 * only this.
	 */
	public static void saveData() {
		writeData();
		Device.saveSettings();
	}

	/**
	 * Writes the purse, the movie flag, books and hooks into the saved bytes.
	 */
	private static void writeData() {
		Device.writeInt(gold, SAVE_BASE, 0);
		Device.writeByte((byte) (firstPlay ? 0 : 1), SAVE_BASE + 4);
		for (int i = 0; i < 5; i++) {
			Device.writeByte((byte) (Achievements.booksOwned[i] ? 1 : 0), SAVE_BASE + 5 + i);
		}
		for (int i = 0; i < 7; i++) {
			Device.writeByte((byte) (Achievements.hooksUnlocked[i] ? 1 : 0), SAVE_BASE + 10 + i);
		}
		Device.writeByte(Achievements.equippedHook, SAVE_BASE + 17);
	}

	/**
	 * The settings' reset: clears the purse, books, hooks, the challenge best and the movie flag,
	 * and writes them and GameProgress's cleared progress into the saved bytes, which the caller
	 * then stores.
	 */
	public static void resetData() {
		gold = 0;
		firstPlay = true;
		for (int i = 0; i < 7; i++) {
			Achievements.hooksUnlocked[i] = i == 0;
			if (i < 5) {
				Achievements.booksOwned[i] = false;
			}
		}
		Achievements.equippedHook = 0;
		Achievements.activeItem = -1;
		waiting = false;
		for (int i = 0; i < 32; i++) {
			recordTable[i] = 0;
			Device.writeInt(0, 14225, i);
		}
		GameProgress.saveProgress();
		writeData();
	}

	public static void setMode(int m) {
		mode = m;
	}

	public static boolean isChallengeMode() {
		return mode == 1;
	}

	/**
	 * Decodes the images the play shows first (the miner, the items, the effects) while the map
	 * or the shop loads.
	 */
	public static void preloadResources() {
		sceneArchive.getImage(5);
		for (int i = 0; i < 24; i++) {
			catchThingArchive.getImage(i * 4);
		}
		for (int i = 0; i < 16; i++) {
			effectArchive.getImage(i);
		}
	}

	/**
	 * As the map and the shop open. On the map, a level left paused in the shop is given up.
	 */
	public static void resetHud() {
		if (GoldMinerScreen.currentState == 13) {
			waiting = false;
		}
	}

	/**
	 * What a screen lacks: 0 the menu gets the purse; 2 the challenge shop the best run; 3 the
	 * shop the level waiting in it. 1 and 4 (the map) draw nothing: the map paints the whole
	 * screen over them.
	 */
	public static void drawHud(int kind) {
		Graphics g = Device.graphics;
		switch (kind) {
		case 0:
			Image coin = miscArchive.getImage(42);
			g.drawImage(coin, 637, 3, 16 | 8);
			NumberRenderer.drawValue(miscArchive.getImage(49), gold, 10, 1, 0, 633 - coin.getWidth(), 3, 16 | 8);
			break;
		case 2:
			if (recordTable[0] > 0) {
				GoldMinerScreen.drawOutlinedText(g, "挑战纪录: 第" + recordTable[1] + "关  " + recordTable[0], 320, 358, 32 | 1, 16776960, 0);
			}
			break;
		case 3:
			if (waiting && mode == 0) {
				GoldMinerScreen.drawOutlinedText(g, "暂停: 第" + (level + 1) + "关  " + score + "/" + target + "  时间" + timeLeft / FPS, 320, 358, 32 | 1, 16776960, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A classic level: its map, the target from the gold it holds, and the books owned, which it
	 * uses up.
	 */
	public void startLevel(int level) {
		GameAssets.level = level;
		map.loadMap(level);
		target = target(level);
		for (int i = 0; i < 5; i++) {
			books[i] = Achievements.booksOwned[i];
			Achievements.booksOwned[i] = false;
		}
		saveData();
		begin(60 + level / 10 * 10);
	}

	/**
	 * Back from the shop to the paused level: same field, score, time and power-up.
	 */
	public void resumeLevel() {
		waiting = false;
		levelCleared = false;
		Achievements.activeItem = waitingItem;
	}

	/**
	 * A challenge run from stage 0; no books count in it.
	 */
	public void startChallenge() {
		LevelTable.setScore(0);
		for (int i = 0; i < 5; i++) {
			books[i] = false;
		}
		startStage(0);
	}

	private static void startStage(int stage) {
		level = stage;
		LevelTable.setStage(stage);
		map.generateLevelForStage(stage);
		GameProgress.setScaleFactor(LevelTable.getLevelGold());
		target = target(stage);
		begin(60);
	}

	/**
	 * From the scale factor the field's gold has set: below 30 a share of 70-73 %, from 30 one of
	 * 86-89 %.
	 */
	private static int target(int level) {
		int pages = GameProgress.pagesForCount(level);
		return level < 30 ? GameProgress.scaleSmall(pages) : GameProgress.scaleLarge(pages);
	}

	private static void begin(int seconds) {
		score = 0;
		coins = 0;
		taken = 0;
		timeLeft = seconds * FPS;
		angle = 0;
		swing = 1;
		ropes = 0;
		result = 0;
		levelCleared = false;
		waiting = false;
		Achievements.activeItem = -1;
		for (int i = 0; i < effects.length; i++) {
			effects[i][0] = 0;
		}
	}

	public void updateLogic() {
		if (result != 0) {
			if (--endTimer == 0) {
				finish();
			}
			return;
		}
		int key = Device.pressedKey;
		if (key == -7) {
			if (mode == 1) {
				// a challenge cannot wait in the shop, which starts a new run: this one ends
				LevelTable.setScore(LevelTable.getScore() + score);
				endRun();
			} else {
				waiting = true;
				waitingItem = Achievements.activeItem;
				screen.openShop(true);
			}
			return;
		}
		if (timeLeft > 0) {
			timeLeft--;
		}
		if (timeLeft == 0 || levelCleared) {
			result = score >= target ? 1 : 2;
			endTimer = FPS * 3 / 2;
			return;
		}
		if (ropes == 0) {
			if (key == 53 || key == -5 || key == -2) {
				fire();
			} else {
				int hook = Achievements.equippedHook;
				angle += swing * (hook == 1 || hook == 6 ? 3 : 2);
				if (angle >= MAX_ANGLE || angle <= -MAX_ANGLE) {
					swing = -swing;
				}
			}
		}
		if (ropes > 0) {
			moveRopes();
		}
	}

	/**
	 * Auto aim turns the hook to the most valuable item in reach; triple shoot fires three ropes
	 * 20 degrees apart.
	 */
	private static void fire() {
		if (Sprite.isAutoAim(Achievements.activeItem)) {
			int best = Integer.MIN_VALUE;
			for (int k = 0; k < map.getSpriteCount(); k++) {
				Sprite s = map.getSprite(k);
				if (s != null && s.isActive() && ItemData.attributes[1][s.getItemType()] > best) {
					int a = angleTo(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2);
					if (a != 999) {
						best = ItemData.attributes[1][s.getItemType()];
						angle = a;
					}
				}
			}
		}
		ropes = Sprite.isTripleShoot(Achievements.activeItem) ? 3 : 1;
		for (int i = 0; i < ropes; i++) {
			ropeAngle[i] = Math.max(-90, Math.min(90, angle + (ropes == 1 ? 0 : (i - 1) * 20)));
			ropeLen[i] = ROPE_MIN;
			ropeItem[i] = -1;
			ropeBack[i] = false;
		}
	}

	/**
	 * The swing angle whose ray passes within 16 pixels of (x, y), nearest first; 999 for none.
	 */
	private static int angleTo(int x, int y) {
		int best = 999;
		int bestDistance = 16 << 10;
		for (int a = -MAX_ANGLE; a <= MAX_ANGLE; a++) {
			int d = Math.abs((x - PIVOT_X) * cos(a) - (y - PIVOT_Y) * sin(a));
			if (d < bestDistance) {
				bestDistance = d;
				best = a;
			}
		}
		return best;
	}

	private static int sin(int a) {
		return a < 0 ? -SIN[-a] : SIN[a];
	}

	private static int cos(int a) {
		return SIN[90 - Math.abs(a)];
	}

	private static int tipX(int angle, int length) {
		return PIVOT_X + length * sin(angle) / 1024;
	}

	private static int tipY(int angle, int length) {
		return PIVOT_Y + length * cos(angle) / 1024;
	}

	/**
	 * A rope going out grabs the first item in reach (the magnet widens the reach by 24 pixels);
	 * hook 2 breaks a rock into coins and comes back, the saw cuts a rock away and goes on. A rope
	 * coming back is slowed by its load's weight unless hook 5 or 6 is worn.
	 */
	private static void moveRopes() {
		int hook = Achievements.equippedHook;
		boolean saw = Sprite.isSaw(Achievements.activeItem);
		int margin = Sprite.isMagnet(Achievements.activeItem) ? 24 : 0;
		int home = 0;
		for (int i = 0; i < ropes; i++) {
			int k = ropeItem[i];
			if (ropeLen[i] > 0 && !ropeBack[i]) {
				ropeLen[i] += OUT_SPEED;
				int x = tipX(ropeAngle[i], ropeLen[i]);
				int y = tipY(ropeAngle[i], ropeLen[i]);
				ropeBack[i] = x < 0 || x >= 640 || y >= 360;
				for (k = 0; k < map.getSpriteCount() && !ropeBack[i]; k++) {
					Sprite s = map.getSprite(k);
					if (s == null || !s.isActive() || held(k) || !s.contains(x, y, margin)) {
						continue;
					}
					if (ItemData.attributes[0][s.getItemType()] == 0 && (hook == 2 || saw)) {
						s.setActive(false);
						if (hook == 2) {
							coins += value(s.getItemType());
						}
						addEffect(2, s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2, 0);
						ropeBack[i] = !saw;
					} else {
						ropeItem[i] = k;
						s.setFrame(2);
						ropeBack[i] = true;
					}
				}
			} else if (ropeLen[i] > 0) {
				Sprite s = k < 0 ? null : map.getSprite(k);
				int speed = s == null || hook == 5 || hook == 6 ? REEL_SPEED : REEL_SPEED * 4 / (4 + ItemData.attributes[2][s.getItemType()]);
				ropeLen[i] -= speed;
				if (ropeLen[i] <= ROPE_MIN) {
					ropeLen[i] = 0;
					ropeItem[i] = -1;
					if (s != null) {
						deliver(s);
					}
				} else if (s != null) {
					s.setPosition(tipX(ropeAngle[i], ropeLen[i]) - s.getWidth() / 2, tipY(ropeAngle[i], ropeLen[i]));
				}
			}
			if (ropeLen[i] == 0) {
				home++;
			}
		}
		if (home == ropes) {
			ropes = 0;
		}
	}

	private static boolean held(int k) {
		for (int i = 0; i < ropes; i++) {
			if (ropeItem[i] == k) {
				return true;
			}
		}
		return false;
	}

	private static void deliver(Sprite s) {
		int type = s.getItemType();
		int v = value(type);
		s.setActive(false);
		score += v;
		taken++;
		if (v > 0) {
			coins += v / 10;
		}
		if (Sprite.isTripleShoot(type) || Sprite.isAutoAim(type) || Sprite.isSaw(type) || Sprite.isMagnet(type)) {
			Achievements.activeItem = type;
		}
		addEffect(1, PIVOT_X + 40, PIVOT_Y, v);
		addEffect(3, PIVOT_X, PIVOT_Y + ROPE_MIN, 0);
	}

	/**
	 * What a caught item is worth: hooks 3 and 6 take a rock for the gold of its size, an owned
	 * book doubles its kind, hooks 4 and 6 add a fifth to a positive value. The bag (23) holds a
	 * random 30-300.
	 */
	private static int value(int type) {
		int hook = Achievements.equippedHook;
		if ((hook == 3 || hook == 6) && ItemData.attributes[0][type] == 0) {
			type = type == 3 ? 0 : type == 4 ? 1 : 2;
		}
		int v = type == 23 ? Device.randomRange(30, 300) : ItemData.attributes[1][type];
		int kind = ItemData.attributes[0][type];
		if (kind >= 0 && books[kind]) {
			v *= 2;
		}
		if ((hook == 4 || hook == 6) && v > 0) {
			v = v * 6 / 5;
		}
		return v;
	}

	/**
	 * Classic: a win keeps the records, opens the next level, pays the coins into the purse and
	 * saves (saveData stores the saved bytes); then the map. Challenge: a won stage is followed by the next, a lost one ends the run.
	 */
	private void finish() {
		if (mode == 1) {
			LevelTable.setScore(LevelTable.getScore() + score);
			if (result == 1) {
				startStage(level + 1);
			} else {
				endRun();
			}
			return;
		}
		if (result == 1) {
			GameProgress.updateRecord(0, score, level);
			GameProgress.updateRecord(1, timeLeft / FPS, level);
			GameProgress.updateRecord(2, coins, level);
			GameProgress.updateRecord(3, taken, level);
			boolean opened = GameProgress.completeLevel(level + 1);
			gold += coins;
			GameProgress.saveProgress();
			saveData();
			screen.returnToMap(opened && (level + 1) % 10 == 0, opened ? level + 1 : -1);
		} else {
			screen.returnToMap(false, -1);
		}
	}

	/**
	 * The run's score becomes the challenge best when higher; then the challenge shop.
	 */
	private void endRun() {
		if (LevelTable.getScore() > recordTable[0]) {
			recordTable[0] = LevelTable.getScore();
			recordTable[1] = LevelTable.getStage() + 1;
			Device.writeInt(recordTable[0], 14225, 0);
			Device.writeInt(recordTable[1], 14225, 1);
			Device.saveSettings();
		}
		screen.openShop(false);
	}

	/**
	 * The rope, and the hook worn at its end: image 1 of the hook's block in the hook archive
	 * when empty, 2 when loaded.
	 */
	private static void drawRope(Graphics g, int angle, int length, boolean loaded) {
		int x = tipX(angle, length);
		int y = tipY(angle, length);
		g.setColor(3158064);
		g.drawLine(PIVOT_X, PIVOT_Y, x, y);
		hookArchive.getImage(GoldMinerScreen.iconOrder[Achievements.equippedHook] * 6 + (loaded ? 2 : 1));
		g.drawImage(hookArchive.image, x, y, 2 | 1);
	}

	private static void addEffect(int kind, int x, int y, int value) {
		int i = 0;
		while (i < effects.length - 1 && effects[i][0] != 0) {
			i++;
		}
		effects[i][0] = kind;
		effects[i][1] = x;
		effects[i][2] = y;
		effects[i][3] = 0;
		effects[i][4] = value;
	}

	/**
	 * Values rise for 20 frames; breaks and sparkles play their four images in 8.
	 */
	public void updateEffects() {
		for (int i = 0; i < effects.length; i++) {
			int e[] = effects[i];
			if (e[0] != 0 && ++e[3] >= (e[0] == 1 ? 20 : 8)) {
				e[0] = 0;
			}
			if (e[0] == 1) {
				e[2] -= 2;
			}
		}
	}

	public void paint(Graphics g) {
		g.drawImage(sceneArchive.getImage(level / 10 % 5), 0, 0, 16 | 4);
		g.drawImage(sceneArchive.getImage(5), PIVOT_X, PIVOT_Y - 4, 32 | 1);
		int hook = Achievements.equippedHook;
		if (ropes == 0 && (hook == 1 || hook == 6)) {
			g.setColor(16711680);
			g.drawLine(PIVOT_X, PIVOT_Y, PIVOT_X + 700 * sin(angle) / 1024, PIVOT_Y + 700 * cos(angle) / 1024);
		}
		map.paintSprites(g);
		if (ropes == 0) {
			drawRope(g, angle, ROPE_MIN, false);
		}
		for (int i = 0; i < ropes; i++) {
			if (ropeLen[i] > 0) {
				drawRope(g, ropeAngle[i], ropeLen[i], ropeItem[i] >= 0);
			}
		}
		for (int i = 0; i < effects.length; i++) {
			int e[] = effects[i];
			if (e[0] == 1) {
				GoldMinerScreen.drawOutlinedText(g, (e[4] < 0 ? "" : "+") + e[4], e[1], e[2], 16 | 4, 16776960, 0);
			} else if (e[0] > 1) {
				g.drawImage(effectArchive.getImage((e[0] == 2 ? 0 : 4) + e[3] / 2), e[1], e[2], 2 | 1);
			}
		}
		String money = mode == 1 ? "总分 " + (LevelTable.getScore() + score) + "  本关 " : "金钱 ";
		GoldMinerScreen.drawOutlinedText(g, money + score + " / 目标 " + target, 8, 6, 16 | 4, 16776960, 0);
		GoldMinerScreen.drawOutlinedText(g, (mode == 1 ? "挑战 " : "") + "第" + (level + 1) + "关", 8, 32, 16 | 4, 16777215, 0);
		GoldMinerScreen.drawOutlinedText(g, "时间 " + (timeLeft + FPS - 1) / FPS, 632, 6, 16 | 8, 16777215, 0);
		if (Achievements.activeItem >= 0) {
			g.drawImage(catchThingArchive.getImage(Achievements.activeItem * 4), 632, 32, 16 | 8);
		}
		if (result != 0) {
			GoldMinerScreen.drawOutlinedText(g, result == 1 ? "过关！" : "失败！", 320, 180, 2 | 1, 16776960, 0);
		} else {
			Device.addTouchArea(-5, 0, 96, 640, 230);
			GoldMinerScreen.drawRightLabel(mode == 1 ? "结束" : "暂停", 16777215);
		}
	}
}
