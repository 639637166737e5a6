/**
 * Keeps the player's progress in static state: current level, lives, an unlock flag, per-level
 * cleared and bonus flags, and four per-level best records (score, time, coins, kills) for 50
 * levels. The arrays are null until resetProgress or loadProgress runs, so one of them must be
 * called before any getter, completeLevel or saveProgress. loadProgress and saveProgress move the
 * same fields to and from Device storage at matching fixed positions, so the two must stay in
 * step. The class also holds a scale factor that LevelMap.loadMap sets to the map's gold total,
 * and scaleSmall/scaleLarge scale values by it.
 */
final public class GameProgress {
	
	public static int       currentLevel;
	private static int      lives;
	
	private static boolean unlocked;
	private static boolean cleared[];
	private static boolean bonusCleared[];
	private static int[] bestScores;
	private static int[] bestTimes;
	private static int[] bestCoins;
	private static int[] bestKills;
	
	private static int scaleFactor;
	static {
		currentLevel = 0;
		unlocked = false;
		lives        = 0;
	}
	
	public static void setScaleFactor(int factor) {
		scaleFactor = factor;
	}
	
	/**
	 * Gives a percentage from 70 plus half the value, applied to the scale factor; with factor 200
	 * and value 20 that is 200 * (70 + 10) / 100 = 160.
	 */
	public static int scaleSmall(int value) {
		return scaleFactor * (70 + (value * 5) / 10) / 100;
	}
	
	/**
	 * Like scaleSmall but starts at 79 and adds the full value; factor 200 and value 20 give 200 *
	 * 99 / 100 = 198.
	 */
	public static int scaleLarge(int value) {
		return scaleFactor * (79 + (value * 10) / 10) / 100;
	}
	
	/**
	 * Starts a fresh save by allocating new 50-entry arrays, so all records become 0 and only
	 * level 0 counts as cleared.
	 */
	public static void resetProgress() {
		bonusCleared = new boolean[50];
		cleared = new boolean[50];
		cleared[0] = true;

		bestScores = new int[50];
		bestTimes = new int[50];
		bestCoins = new int[50];
		bestKills = new int[50];
		
		currentLevel = 0;
		lives        = 0;
	}

	public static boolean isUnlocked() {
		return unlocked;
	}

	/**
	 * Sets the flag and writes it straight to storage as 1, without waiting for saveProgress.
	 */
	public static void unlockAll(boolean on) {
		unlocked = true;

		Device.writeByte((byte) 1, 1121);
	}

	public static void loadProgress() {
		// Only arrays still null are allocated, so calling this after resetProgress reuses the
		// existing arrays and overwrites their contents.
		if (bonusCleared == null) {
			bonusCleared = new boolean[50];
		}
		if (cleared == null) {
			cleared = new boolean[50];
		}
		if (bestScores == null) {
			bestScores = new int[50];
		}
		if (bestTimes == null) {
			bestTimes = new int[50];
		}
		if (bestCoins == null) {
			bestCoins = new int[50];
		}
		if (bestKills == null) {
			bestKills = new int[50];
		}
		
		// Level and lives are stored as single bytes; masking with 0xFF reads them back as 0..255
		// rather than negative.
		currentLevel = Device.readByte(289)&0xFF;
		lives        = Device.readByte(305)&0xFF;
		unlocked     = Device.readByte(1121) == 1;

		for (int i = 0; i < 50; i++) {
			// Each level's flags share one stored int: bit 0 is cleared and bit 1 is bonus
			// cleared. Level 0 is forced cleared whatever was stored.
			cleared[i] = (i == 0) ? true : (Device.readInt(321, i)&0x01) == 0x01;
			bonusCleared[i] = ((Device.readInt(321, i)>>1)&0x01) == 0x01;
		}

		for (int i = 0; i < 50; i++) {
			bestScores[i] = Device.readInt(1140, i);
		}

		for (int i = 0; i < 50; i++) {
			bestTimes[i] = Device.readInt(4340, i);
		}

		for (int i = 0; i < 50; i++) {
			bestCoins[i] = Device.readInt(7540, i);
		}

		for (int i = 0; i < 50; i++) {
			bestKills[i] = Device.readInt(10740, i);
		}
	}

	public static void saveProgress() {
		// The byte casts keep only the low 8 bits, so a level or life count above 255 does not
		// survive a save and load.
		Device.writeByte((byte)currentLevel, 289);
		Device.writeByte((byte)lives       , 305);
		Device.writeByte((byte)(unlocked ? 0x01 : 0x00), 1121);

		for (int i = 0; i < 50; i++) {
			// Packs the two flags back into one int, matching loadProgress: cleared only gives 1,
			// both give 3.
			Device.writeInt(((bonusCleared[i]?1:0)<<1)|(cleared[i] ? 0x01 : 0), 321, i);
		}

		for (int i = 0; i < 50; i++) {
			Device.writeInt(bestScores[i], 1140, i);
		}

		for (int i = 0; i < 50; i++) {
			Device.writeInt(bestTimes[i], 4340, i);
		}

		for (int i = 0; i < 50; i++) {
			Device.writeInt(bestCoins[i], 7540, i);
		}

		for (int i = 0; i < 50; i++) {
			Device.writeInt(bestKills[i], 10740, i);
		}
	}

	public static boolean completeLevel(int level) {
		// Out-of-range levels change nothing and report false.
		if (level >= 0 && level < 50) {
			currentLevel = level;

			// Reaching a level that is a multiple of 10 unlocks two hook entries per ten levels,
			// capped at three pairs: level 20 sets indices 1 to 4, level 40 or higher sets 1 to 6,
			// and level 0 sets none.
			if ((level % 10) == 0) {
				for (int i = 1; (i <= (level / 10)) && (i <= 3); i++) {
					Achievements.hooksUnlocked[(1+(i-1)*2)] = true;
					Achievements.hooksUnlocked[(2+(i-1)*2)] = true;
				}
			}

			// Returns true only the first time the level is cleared, so callers can react to a new
			// clear once.
			final boolean newlyCleared = !cleared[level];
			cleared[level] = true;
			return newlyCleared;
		}
		return false;
	}

	public static boolean isLevelCleared(int index) {
		// Level 0 answers true without touching the array, so this case works even before the
		// arrays exist.
		if (index == 0) {
			return true;
		}
		return cleared[index];
	}

	public static int getBestScore(int index) {
		return bestScores[index];
	}

	public static int getBestKills(int index) {
		return bestKills[index];
	}

	/**
	 * Type selects the record: 0 score, 1 time, 2 coins, 3 kills; any other type returns 0.
	 */
	public static int getRecord(int type, int index) {
		switch (type) {
		case 0:
			return bestScores[index];
		case 1:
			return bestTimes[index];
		case 2:
			return bestCoins[index];
		case 3:
			return bestKills[index];
		}
		return 0;
	}

	/**
	 * Every type keeps the larger of the stored and new value; an unknown type changes nothing.
	 */
	public static void updateRecord(int type, int record, int index) {
		int bestRecord;

		switch (type) {
		case 0:
			bestRecord 		 = bestScores[index];
			bestScores[index] = (record > bestRecord) ? record : bestRecord;
			break;
		case 1:
			bestRecord 		= bestTimes[index];
			bestTimes[index] = (record > bestRecord) ? record : bestRecord;
			break;
		case 2:
			bestRecord 		= bestCoins[index];
			bestCoins[index] = (record >  bestRecord) ? record : bestRecord;
			break;
		case 3:
			bestRecord 		 = bestKills[index];
			bestKills[index] = (record > bestRecord) ? record : bestRecord;
			break;
		}
	}

	public static int pagesForCount(int levelCount) {
		// Ceiling of (levelCount + 1) / 5: 9 gives 10 / 5 = 2 pages, 10 gives 11 / 5 = 2 plus 1
		// for the remainder, so 3.
		return ((levelCount + 1) / 5) + (((levelCount + 1) % 5) != 0 ? 1 : 0);
	}
	
}
