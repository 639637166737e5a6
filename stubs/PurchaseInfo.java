/**
 * Stand-in for the operator's billing client, which is not part of this game and is not rebuilt.
 * It answers unpaid: billing is off, nothing is ever activated and a submitted order goes nowhere.
 * Its only callers sit in GoldMinerScreen's purchase branch, which stays behind its guard.
 */
public final class PurchaseInfo {
	public static boolean enabled = false;
	public static boolean activated = false;

	public static String getNotice() {
		return "计费服务不可用，未激活。";
	}

	public static void clearParams() {
	}

	public static void addParam(String key, String value) {
	}

	public static void submit() {
		activated = false;
	}
}
