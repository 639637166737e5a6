/**
 * What the player owns and wears: the books bought in the shop (used up by the next classic
 * level), the hooks that clearing scenes unlocks, the hook equipped, and the power-up caught in the
 * level being played. GameAssets saves and loads all but the power-up.
 */
final public class Achievements {
	/**
	 * Rock, gold, diamond, colour soul and treasure books, indexed by ItemData's kind row.
	 */
	public static boolean booksOwned[] = new boolean[5];
	/**
	 * Hook 0 is always unlocked; GameProgress.completeLevel opens 1-2 at level 10, 3-4 at 20 and
	 * 5-6 at 30.
	 */
	public static boolean hooksUnlocked[] = {true, false, false, false, false, false, false};
	public static byte equippedHook = 0;
	/**
	 * The item type of the power-up caught in this level, -1 for none.
	 */
	public static int activeItem = -1;
}
