/*
 * Builds and draws the set of item sprites for a level, either by random placement on a grid of 3
 * rows by 10 columns of 64-pixel cells starting at y = 168, or by reading a map record with
 * sprites and a tile layer from an archive. A single shared instance comes from getInstance, and
 * every generator first releases the previous sprites. paintSprites draws and updates them each
 * frame and tells GameAssets whether the level is cleared. loadMap also totals the gold value of
 * the loaded items and hands it to GameProgress as its scale factor.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final public class LevelMap implements GameCanvasListener {
	/**
	 * Per-item-type tallies from the last loadMap, indexed by item type 0 to 23; only printed.
	 */
	private static int[] itemTypeCounts = new int[24];
	private static LevelMap instance;
	private Sprite sprites[];
	
	private int spriteCount;
	private int pixelWidth;
	private int pixelHeight;
	
	
	private int spriteX[];
	private int spriteY[];
	
	private int spriteIds[];
	private byte spriteFlags[];
	private int tileIndices[];
	private int tileAttributes[];
	private int tileExtras[];
	private int tileRows;
	private int tileColumns;
	private int tileCount;
	private int tileWidth;
	private int tileHeight;
	private int spriteTypes[];
	private int spriteParams[];
	private int spriteTimers[];
	private boolean spriteDone[];
	private int spriteCounters[];
	private int spriteTargets[];

	private int goldTotal = 0;

	private LevelMap() {}

	/**
	 * Releases each sprite before dropping the array, so a new layout never keeps sprites from the
	 * last one.
	 */
	private void releaseSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
			sprites = null;
		}
	}

	/**
	 * Makes repeated passes over the 30 cells until mapSpriteNum sprites are placed; a cell gets
	 * an item only when Device.random(3) returns 2, and cells holding an active sprite are
	 * skipped.
	 */
	public final void generateRandomLevel() {
		int i, j, k, b;
		int itemType;

		releaseSprites();

		int mapSpriteNum = Device.randomRange(15, 20);
		
		System.out.println("======================="+mapSpriteNum);

		sprites = new Sprite[30];

		int sum = 0;

		do {
			for (j=0; j<3 && sum<mapSpriteNum; j++) {
				for (i=0; i<10 && sum<mapSpriteNum; i++) {
					k = Device.random(3);
					if (k != 2)
						continue;

					b = j*10 + i;
					if (sprites[b]!=null && sprites[b].isActive())
						continue;

					Device.random(22);
					while (true) {
						// Redraws until the item's value in ItemData.attributes row 1 is at least
						// 100, so only higher-value items are placed here.
						if ( ItemData.attributes[1][(itemType = Device.random(22))] >= 100 ) {
							break;
						}
					}

					sprites[b] = new Sprite();
					sprites[b].setItemType(itemType);
					sprites[b].setFrame(0);
					sprites[b].setActive(true);

					int ix = 0, iy = 0, x, y;
					// Cell (i, j) starts at column i * 64 and row j * 64 + 168; cell 3 in row 1
					// starts at (192, 232).
					x = i * 64 + 0;
					y = j * 64 + 168;

					int offx=0, offy=0;

					if (sprites[b].getWidth() < 64) {
						switch (Device.random(2)) {
						case 0:
							// The bound is half the spare cell space; for a 32-wide sprite that is 16.
							offx = Device.random((64 - sprites[b].getWidth()) / 2);
							break;
						case 1:
							offx = -Device.random((64 - sprites[b].getWidth()) / 2);
							break;
						}
					}

					if (sprites[b].getHeight() < 64) {
						switch (Device.random(2)) {
						case 0:
							offy = Device.random((64 - sprites[b].getHeight()) / 2);
							break;
						case 1:
							offy = -Device.random((64 - sprites[b].getHeight()) / 2);
							break;
						}
					}

					// Edge cells ignore the random offset and move 12 pixels inward: cell (0, 0)
					// ends at (12, 180), cell (9, 2) at (564, 284). These checks run in this
					// order, so a later one wins.
					if (j == 0) offy = 12;
					if (i == 0) offx = 12;
					if (j == 2) offy = -12;
					if (i == 9) offx = -12;

					x += offx;
					y += offy;

					sprites[b].setPosition(x, y);

					// Item types 7, 8 and 9 get a 48x48 collision box centred on the sprite; a
					// 32-wide sprite at x = 100 gets a box starting at 100 - 24 + 16 = 92.
					if (sprites[b].getItemType() == 9 || sprites[b].getItemType() == 7 || sprites[b].getItemType() == 8) {
						ix = x - 24 + sprites[b].getWidth() / 2;
						iy = y - 24 + sprites[b].getHeight() / 2;
						sprites[b].setCollisionRect(ix, iy, 48, 48);
					}

					sum++;
				}
			}
		} while (sum < mapSpriteNum);
	}

	/**
	 * Places between 7 and 20 items in random free cells for the given stage. The expected gold
	 * from LevelTable is stored first and used to limit item value, then replaced at the end by
	 * the total value actually placed.
	 */
	public final void generateLevelForStage(int stage) {
		releaseSprites();

		int expectLevelGold = LevelTable.getExpectedGold(stage);
		LevelTable.setLevelGold(expectLevelGold);

		int mapSpriteNum = Device.randomRange(7, 20);
		
		System.out.println("======================="+mapSpriteNum+"(7"+"-"+"20"+")");

		sprites = new Sprite[30];

		int realLevelGold = 0;

		int skill_tripleShootCnt = 0;
		int char_autoAimCnt = 0;
		int skill_sawCnt = 0;

		int char_magnetCnt = 0;

		int itemLib[] = new int[23];

		// Each pass of the inner loop tries one random cell; when it is taken, continue goes to
		// the loop test with again still true, so another cell is drawn.
		for (int n=0; n <mapSpriteNum; n++) {
			boolean again = true;
			do {
				int b = (Device.randomRange(0, 2)*10) + Device.randomRange(0, 9);
				if (sprites[b]!=null && sprites[b].isActive()) {
					continue;
				}

				int j = b/10;
				int i = b%10;

				if (sprites[b] != null && sprites[b].isActive()) 
					continue;

				again = false;

				int itemType;
				int itemLevel;
				do {
					// Stages below 30 draw from item types 0 to 12 and levels 0 to 100; later
					// stages draw from 0 to 22 and up to 250.
					itemType = Device.randomRange(0, stage<30 ? 12 : 22);
					itemLevel = Device.randomRange(0, stage<30 ? 100 : 250);

					// Caps on power-ups per map: at most 4 triple shots, 1 auto-aim, 1 saw and 3
					// magnets; a draw past the cap is rejected and redrawn.
					if (Sprite.isTripleShoot(itemType)) {
						if (skill_tripleShootCnt > 3)
							continue;
					}

					if (Sprite.isAutoAim(itemType)) {
						if (char_autoAimCnt > 0)
							continue;
					}

					if (Sprite.isSaw(itemType)) {
						if (skill_sawCnt > 0)
							continue;
					}

					if (Sprite.isMagnet(itemType)) {
						if (char_magnetCnt>2)
							continue;
					}

					// Before stage 30, no single item may be worth more than a quarter of the
					// expected gold; with 400 expected, nothing above 100 is allowed.
					if (stage<30) {
						if (ItemData.attributes[1][itemType]>(expectLevelGold/4)) {
							continue;
						}
					}
					
					if (!ItemData.isAvailable(itemType, itemLevel))
						continue;

					break;
				} while(true);

				// Counts the placed power-ups; the draw above already keeps each kind within its cap.
				if (Sprite.isTripleShoot(itemType)) {
					skill_tripleShootCnt++;
					if (skill_tripleShootCnt > 4) {
						continue;
					}
				}

				if (Sprite.isAutoAim(itemType)) {
					char_autoAimCnt++;
					if (char_autoAimCnt > 1)
						continue;
				}

				if (Sprite.isSaw(itemType)) {
					skill_sawCnt++;
					if (skill_sawCnt > 1)
						continue;
				}

				if (Sprite.isMagnet(itemType)) {
					char_magnetCnt++;
					if (char_magnetCnt>3) {
						continue;
					}
				}

				// Tallies placed types and adds each item's value to the gold actually placed,
				// which replaces the expected gold at the end.
				itemLib[itemType]++;

				realLevelGold += ItemData.attributes[1][itemType];
				
				sprites[b] = new Sprite();
				sprites[b].setItemType(itemType);
				sprites[b].setFrame(0);
				sprites[b].setActive(true);

				int ix = 0, iy = 0, x, y;
				x = i * 64 + 0;
				y = j * 64 + 168;

				int offx=0, offy=0;
				int r1 = Device.random(1);
				int r2 = Device.random(1);

				if (sprites[b].getWidth() < 64) {
					switch (r1) {
					case 0:
						// Shifting right by one halves the spare space, the same bound as the
						// division in generateRandomLevel.
						offx = Device.random((64 - sprites[b].getWidth()) >> 1);
						break;
					case 1:
						offx = -Device.random((64 - sprites[b].getWidth()) >> 1);
						break;
					}
				}

				if (sprites[b].getHeight() < 64) {
					switch (r2) {
					case 0:
						offy = Device.random((64 - sprites[b].getHeight()) >> 1);
						break;
					case 1:
						offy = -Device.random((64 - sprites[b].getHeight()) >> 1);
						break;
					}
				}

				if (j == 0) offy = 12;
				if (i == 0) offx = 12;
				if (j == 2) offy = -12;
				if (i == 9) offx = -12;

				x += offx;
				y += offy;

				sprites[b].setPosition(x, y);

				if (sprites[b].getItemType() == 9 || sprites[b].getItemType() == 7 || sprites[b].getItemType() == 8) {
					ix = x - 24 + sprites[b].getWidth() / 2;
					iy = y - 24 + sprites[b].getHeight() / 2;
					sprites[b].setCollisionRect(ix, iy, 48, 48);
				}
			} while (again);
		}

		LevelTable.setLevelGold(realLevelGold);
		
		System.out.println();
		System.out.println("*******************************************");
		System.out.println("expectLevelGold>>>"+expectLevelGold+",  realLevelGold>>>"+realLevelGold);
		System.out.println("*******************************************");
		System.out.println();
	}
	
	public static LevelMap getInstance() {
		if (instance == null) {
			instance = new LevelMap();
		}
		return instance;
	}

	/**
	 * Returns the array length, not the number of live sprites, so callers must skip null and
	 * inactive slots.
	 */
	public final int getSpriteCount() {
		if (sprites == null)
			return 0;
		return sprites.length;
	}

	public final Sprite getSprite(int i) {
		if (sprites == null)
			return null;
		return sprites[i];
	}

	/**
	 * Paints from the last slot to the first, so lower slots are drawn on top. The level counts as
	 * cleared when no sprite is still active after its update, except auto-aim and saw items,
	 * which never block clearing.
	 */
	public final void paintSprites(Graphics g) {
		boolean cleared=true;
		if (sprites != null) {
			for (int i=sprites.length-1; i>=0; i--) {
				if (sprites[i] != null && sprites[i].isActive()) {
					sprites[i].paint(g, 0, 0, 20, 0);
					sprites[i].update();
					// Rechecked after update, so a sprite that is no longer active after updating
					// does not block clearing.
					if (sprites[i].isActive()) {
						if (Sprite.isAutoAim(sprites[i].getItemType()) 
							|| Sprite.isSaw(sprites[i].getItemType()))
							continue;
						cleared = false;
					}
				}
			}
		}
		GameAssets.levelCleared = cleared;
	}
	
	/**
	 * Types 0, 2 and 4 map to the three archives in GameAssets; any other type gives null.
	 */
	public final Archive getLayer(int type, int i) {
		switch(type) {
		case 0:
			return GameAssets.primaryArchive;
		case 2:
			return GameAssets.secondaryArchive;
		case 4:
			return GameAssets.tertiaryArchive;
		case 1:
		case 3:
		case 5:
		default:
			return null;
		}
	}
	
	/**
	 * Reads map record index from the primary archive. Header: sprite count, pixel width and
	 * height as unsigned shorts, then an int that is read and dropped. Each sprite: unsigned short
	 * id, a byte whose low 5 bits are kept as flags, a signed type byte, a parameter byte only
	 * when the type is not -1, then x and y as signed shorts. A tile layer follows.
	 */
	public final void loadMap(int index) {
		goldTotal = 0;
		// Counts are reset per load and indexed by type, so a type outside -1 to 23 would throw
		// and end the load early.
		itemTypeCounts = new int[24];
		
		try {
			Archive archive = this.getLayer(0, 0);
			final int maptype = 0;
			DataInputStream dataInputStream = archive.openStream(index);

			spriteCount 	= dataInputStream.readUnsignedShort();

			pixelWidth 		= dataInputStream.readUnsignedShort();
			pixelHeight 	= dataInputStream.readUnsignedShort();
			

			dataInputStream.readInt();
			
			spriteIds			= new int[spriteCount];
			spriteFlags		= new byte[spriteCount];


			System.out.println("222222222222222222");
			
			sprites 				= new Sprite[spriteCount];
			spriteTypes		= new int[spriteCount];
			spriteDone	  = new boolean[spriteCount];
			
			spriteTimers	= new int[spriteCount];
			spriteParams 	= new int[spriteCount];
			spriteCounters= new int[spriteCount];
			
			spriteTargets	= new int[spriteCount];
			spriteX 	= new int[spriteCount];
			spriteY 	= new int[spriteCount];

			for (int i = 0; i < spriteCount; i++) {
				spriteIds[i] = dataInputStream.readUnsignedShort();

				spriteFlags[i] = ((byte) (dataInputStream.readUnsignedByte() & 0x1f));
				
				sprites[i] = new Sprite();
				
				System.out.println(i+"."+spriteIds[i]+", "+spriteFlags[i]);
				
				spriteTypes[i] = dataInputStream.readByte();


				sprites[i].setItemType(spriteTypes[i]);

				if (spriteTypes[i] != -1)
					itemTypeCounts[spriteTypes[i]]++;
				
				spriteParams[i]  = -1;
				spriteTimers[i] = 0;
				
				sprites[i].setFrame(0);
				if (spriteTypes[i] != -1) {
					spriteParams[i] = dataInputStream.readByte();
					sprites[i].setParam(spriteParams[i]);
				}
				
				System.out.println(i+". Item:"+spriteTypes[i]+", "+spriteParams[i]);

				spriteCounters[i] = 0;

				spriteTargets[i] = -1;

				spriteDone[i] = true;

				// Type -1 is an empty slot: it stays inactive and adds nothing.
				if (spriteTypes[i] == 23 || spriteTypes[i] == -1) {
					// Type 23 becomes active but adds no gold.
					sprites[i].setActive(spriteTypes[i] == 23);
				} else {
					sprites[i].setActive(true);
					// Other items add 50 if they are a magnet, otherwise their value from
					// attributes row 1, with negative values counted as 0.
					goldTotal += Sprite.isMagnet(sprites[i].getItemType()) ? 50 : ItemData.attributes[1][sprites[i].getItemType()]>0 ? ItemData.attributes[1][sprites[i].getItemType()] : 0;
				}

				spriteX[i] = dataInputStream.readShort();
				spriteY[i] = dataInputStream.readShort();

				sprites[i].setPosition(spriteX[i], spriteY[i]);

				if (sprites[i].getItemType() == 9 || sprites[i].getItemType() == 7 || sprites[i].getItemType() == 8) {
					sprites[i].setCollisionRect(spriteX[i] - 24 + sprites[i].getWidth() / 2, spriteY[i] - 24 + sprites[i].getHeight() / 2, 48, 48);
				}


			}

			// The tile entry count decides the layout: above zero, a layout byte and tile size
			// follow; at zero, tiles default to 24x24 and the layout stays 0, so the sparse loop
			// reads nothing.
			int tileEntryCount = dataInputStream.readUnsignedShort();

			tileWidth = 0;
			tileHeight = 0;
			tileColumns = 0;
			tileRows = 0;


			byte type = 0;
			if (tileEntryCount > 0) {
				type 					= dataInputStream.readByte();
				tileWidth = dataInputStream.readUnsignedByte();
				tileHeight = dataInputStream.readUnsignedByte();

				// Columns and rows round up to cover the whole map: 640 pixels of 24-pixel tiles
				// gives 26 with 16 left over, so 27 columns.
				tileColumns = pixelWidth / tileWidth;
				if ((pixelWidth % tileWidth) != 0) {
					tileColumns++;
				}

				tileRows = pixelHeight / tileHeight;
				if ((pixelHeight % tileHeight) != 0) {
					tileRows++;
				}
			} else {
				tileWidth = 24;
				tileHeight = 24;

				tileColumns = pixelWidth / tileHeight;
				if ((pixelWidth % tileWidth) != 0) {
					tileColumns++;
				}

				tileRows = pixelHeight / tileWidth;
				if ((pixelHeight % tileHeight) != 0) {
					tileRows++;
				}
			}

			tileCount 			= tileColumns * tileRows;
			tileIndices 		= new int[tileCount];
			tileExtras 			= new int[tileCount];
			tileAttributes 	= new int[tileCount];
			// Tiles not listed in the data stay at -1.
			for (int i = 0; i < tileCount; i++)
				tileIndices[i] = -1;

			if (type == maptype) {
				// sparse layout: each entry carries its own tile position
				for (int i = 0; i < tileEntryCount; i++) {
					int position = dataInputStream.readUnsignedShort();
					tileIndices[position] 		= dataInputStream.readUnsignedShort();
					// The high 4 bits of each stored value are the tile's attributes and the low
					// 12 bits its index: 0x3005 gives attribute 3 and index 5.
					tileAttributes[position] 	= ((tileIndices[position] >> 12) & 0x0f);
					tileIndices[position] &= 0x0fff;
					tileExtras[position] 	= dataInputStream.readUnsignedByte();
				}
			} else {
				// Dense layout reads one value per tile; 65535 marks an empty tile, which has no
				// extra byte after it.
				for (int i = 0; i < tileCount; i++) {
					tileIndices[i] = dataInputStream.readUnsignedShort();
					
					if (tileIndices[i] == 65535) {
						tileIndices[i] = -1;
					} else {
						tileAttributes[i] = ((tileIndices[i] >> 12) & 0x0f);
						tileIndices[i] &= 0x0fff;
						tileExtras[i] = dataInputStream.readUnsignedByte();
					}
				}
			}

			if (dataInputStream != null) {
				dataInputStream.close();
				dataInputStream = null;
			}

			archive.closeStream();
			archive = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		GameProgress.setScaleFactor(goldTotal);
		
		System.out.println("****************** mapGold = "+goldTotal);
		for (int i=0; i<itemTypeCounts.length; i++) {
			System.out.println(""+i+": "+itemTypeCounts[i]);
		}
		System.out.println();
	}

}
