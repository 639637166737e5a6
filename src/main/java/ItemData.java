/**
 * Static data. The item table describes the 24 kinds of thing on the field; the screens read their
 * texts and the shop pointers' animation from here too.
 */
final public class ItemData {
	/**
	 * attributes[row][type] for the 24 item types. Row 0 is the book kind a type counts as (0 rock,
	 * 1 gold, 2 diamond, 3 colour soul, 4 treasure, -1 none), row 1 its value (negative for the
	 * skull), row 2 its weight (the loaded hook comes up 4 / (4 + weight) as fast), row 3 its
	 * rarity (isAvailable). Types 0-12 are the ones drawn before stage 30; 10 triple shoot, 11
	 * magnet, 18 auto aim and 19 saw are the power-ups; 23 is a bag worth a random sum.
	 */
	public static final int attributes[][] = {
		// 0   1    2    3   4   5    6   7    8    9    10  11  12   13   14   15   16  17   18   19   20   21    22   23
		{  1,  1,   1,   0,  0,  4,   4,  2,   3,   2,   -1, -1, 4,   1,   2,   3,   0,  4,   -1,  -1,  4,   3,    -1,  4 },
		{  50, 100, 250, 11, 20, 120, 7,  300, 200, 150, 0,  50, 400, 500, 600, 500, 30, 350, 0,   0,   800, 1000, -30, 0 },
		{  3,  5,   8,   5,  9,  2,   2,  1,   1,   1,   2,  2,  6,   12,  2,   2,   14, 6,   1,   1,   10,  3,    3,   3 },
		{  0,  0,   40,  0,  0,  20,  0,  60,  50,  30,  70, 70, 85,  100, 150, 130, 0,  110, 160, 180, 200, 220,  120, 0 },
	};

	/**
	 * True when a type may be drawn at this level: the level has reached the type's rarity.
	 */
	public static boolean isAvailable(int type, int level) {
		return level >= attributes[3][type];
	}

	// screen fields
	/**
	 * One is drawn at random for the loading screen, which wraps it to 240 px.
	 */
	public static final String loadingTips[] = {
		"小提示：钩子抓到重物时收得慢，先抓轻的更省时间。",
		"小提示：在商店买一本鉴定书，下一关同类物品价值翻倍。",
		"小提示：通关一个场景可以获得新的钩子。",
		"小提示：抓到骷髅会扣掉金币，小心避开。",
		"小提示：目标分数达不到，这一关就要重来。",
	};
	/**
	 * The intro movie's lines, one for each part in order, wrapped to 616 px.
	 */
	public static final String movieTexts[] = {
		"很久以前，山脚下住着一位老矿工。",
		"他听说大山深处埋着数不清的金矿和宝石。",
		"于是他带上钩子和绳子，向大山出发了。",
		"一路上他穿过遗迹、沙漠和古老的陵墓。",
		"每一处地下都藏着不同的宝物，也藏着危险。",
		"现在，轮到你来帮助他挖出所有的宝藏！",
	};
	/**
	 * Captions over the movie's last five shots.
	 */
	public static final String movieCaptions[] = {
		"摆动的钩子",
		"按下确定键放出钩子",
		"抓住金矿拉上来",
		"达到目标分数即可过关",
		"出发吧！",
	};
	/**
	 * The shop pointers: {animation id, misc-archive image, ...}; 18 points at a hook, 19 at a book.
	 */
	public static final int cursorFrames[][] = {
		{18, 93, 94},
		{19, 95, 96},
	};
	/**
	 * For each row of cursorFrames, the CursorSprite.nextFrame calls each image stays.
	 */
	public static final int cursorTimings[][] = {
		{4, 4},
		{4, 4},
	};
}
