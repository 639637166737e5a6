/**
 * The big map's scene table, raw entry 2: u8 scene count, then per scene u8 first level and u8
 * level count.
 */
final public class BigMapRenderer {
	private int firstLevels[];
	private int levelCounts[];

	/**
	 * Reads the table; the screen keeps the renderer for the map.
	 */
	public BigMapRenderer(byte[] data, GoldMinerScreen owner) {
		int scenes = data[0] & 0xff;
		firstLevels = new int[scenes];
		levelCounts = new int[scenes];
		for (int i = 0; i < scenes; i++) {
			firstLevels[i] = data[1 + 2 * i] & 0xff;
			levelCounts[i] = data[2 + 2 * i] & 0xff;
		}
	}
}
