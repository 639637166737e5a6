/**
 * The challenge run: the stage being played, the score of the stages won so far, and the gold the
 * stage's field holds (LevelMap.generateLevelForStage sets it).
 */
final public class LevelTable {
	private static int score;
	private static int stage;
	private static int levelGold;

	public static void init() {
		reset();
	}

	public static void reset() {
		score = 0;
		stage = 0;
		levelGold = 0;
	}

	/**
	 * The gold a stage's field is drawn for: 400 at stage 0 and 100 more each stage.
	 */
	public static int getExpectedGold(int stage) {
		return 400 + stage * 100;
	}

	public static void setLevelGold(int gold) {
		levelGold = gold;
	}

	public static int getLevelGold() {
		return levelGold;
	}

	public static void setScore(int value) {
		score = value;
	}

	public static int getScore() {
		return score;
	}

	public static void setStage(int value) {
		stage = value;
	}

	public static int getStage() {
		return stage;
	}
}
