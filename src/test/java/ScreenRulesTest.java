/*
 * Checks the loading and wrapping rules the screens depend on, after one boot of the game for the
 * whole class. It loads each image archive, checks that every entry decodes, dims and fades, and
 * checks the sizes of a few cropped strips. It walks each animation file record by record, so that
 * every part points at an image that exists. It drives the dialog through key presses, each
 * followed by a paint, and checks how text wraps at a width of three glyphs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens rest on: the archives and animations they load, the dialog's answers and
 * the text wrapping.
 */
public class ScreenRulesTest {

	/**
	 * One boot serves every test, because the font and graphics used below exist only afterwards.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
	}

	/**
	 * Parallel to COUNTS, which holds each archive's entry count; the animation test also picks a
	 * count from it by layer.
	 */
	private static final String NAMES[] = {"zmainmenu", "zbigmap", "misc", "interface", "hook", "znhelp", "zmovie"};
	private static final int COUNTS[] = {75, 84, 138, 31, 42, 7, 34};

	@Test
	public void everyArchiveEntryIsAPalettedImageAndStripsHoldTheirRows() {
		for (int a = 0; a < NAMES.length; a++) {
			Archive archive = new Archive(NAMES[a], COUNTS[a], COUNTS[a]);
			archive.load();
			for (int i = 0; i < COUNTS[a]; i++) {
				assertNotNull(NAMES[a] + "/" + i, archive.getImage(i));
				assertNotNull("PngImage finds a palette in " + NAMES[a] + "/" + i, archive.getDimmedImage(i, (byte) 100));
			}
			// Index COUNTS[a] is one past the last entry.
			assertNull("no entry past the count", archive.getData(COUNTS[a]));
			archive.close();
		}
		// The crops: 7 menu labels of 27 px, 5 scene names of 20, 12 shop titles of 21, digit grids.
		assertSize("zmainmenu", 47, 93, 7 * 27);
		assertSize("zbigmap", 38, 83, 5 * 20);
		assertSize("misc", 58, 93, 12 * 21);
		Image digits = new Archive("zbigmap", 84, 84).getImage(40);
		// Both remainders are non-negative, so the sum is zero only when the width divides by 10
		// and the height by 5.
		assertEquals(0, digits.getWidth() % 10 + digits.getHeight() % 5);
		assertEquals(0, new Archive("misc", 138, 138).getImage(49).getWidth() % 10);
	}

	private static void assertSize(String name, int i, int w, int h) {
		// Making the archive i + 1 entries long makes entry i its last.
		Image img = new Archive(name, i + 1, i + 1).getImage(i);
		// Comparing the size as a "WxH" string makes a failure report both sides at once.
		assertEquals(name + "/" + i, w + "x" + h, img.getWidth() + "x" + img.getHeight());
	}

	@Test
	public void dimmedImagesAreGreyAndEffectsFadeBySetOpacity() {
		Archive misc = new Archive("misc", 138, 138);
		int plain[] = new int[1];
		misc.getImage(42).getRGB(plain, 0, 1, 8, 7, 1, 1);
		int grey[] = new int[1];
		misc.getDimmedImage(42, (byte) 100).getRGB(grey, 0, 1, 8, 7, 1, 1);
		// A grey pixel has equal red, green and blue channels.
		assertEquals(grey[0] >> 16 & 255, grey[0] & 255);
		assertEquals(grey[0] >> 8 & 255, grey[0] & 255);
		assertTrue(plain[0] != grey[0]);
		int faded[] = new int[1];
		misc.getEffectImage(42, (byte) -1, 50).getRGB(faded, 0, 1, 8, 7, 1, 1);
		assertEquals(plain[0] & 0xffffff, faded[0] & 0xffffff);
		// At opacity 50 the alpha is about half of 255, so 127 is checked with a delta of 1; the
		// unsigned shift keeps the alpha within 0..255.
		assertEquals(127, faded[0] >>> 24, 1);
	}

	@Test
	public void animationsHoldTheirFramesOfExistingImages() throws Exception {
		String files[] = {"zmenudata", "zbigmapdata", "effects", "zmoviedata"};
		int frames[] = {53, 31, 244, 108};
		for (int k = 0; k < files.length; k++) {
			InputStream in = getClass().getResourceAsStream("/" + files[k] + ".ani");
			DataInputStream data = new DataInputStream(in);
			for (int f = 0; f < frames[k]; f++) {
				// Each frame starts with two shorts, then a part count; each part is a layer byte,
				// an image index and an int.
				data.readShort();
				data.readShort();
				for (int p = data.readUnsignedByte(); p > 0; p--) {
					int layer = data.readUnsignedByte();
					int image = data.readUnsignedShort();
					data.readInt();
					// Layer 9 allows 16 images, layer 5 uses zbigmap's 84, layer 6 uses
					// zmainmenu's 75, and any other layer uses zmovie's 34.
					int count = layer == 9 ? 16 : COUNTS[layer == 5 ? 1 : layer == 6 ? 0 : 6];
					assertTrue(files[k] + " frame " + f + " layer " + layer, layer >= 5 && layer <= 9 && layer != 8 && image < count);
				}
			}
			// A read of -1 proves the file holds no bytes after the last frame.
			assertEquals(files[k] + " ends after its last frame", -1, in.read());
		}
	}

	@Test
	public void yesNoBoxAnswersOnceUntilClearedAndCloseLeavesAMessage() {
		DialogBox.init();
		DialogBox.showConfirm("问题", "是", "否");
		DialogBox.keyPressed(-7);
		DialogBox.paint(Device.graphics);
		assertTrue(DialogBox.isCancelled() && DialogBox.isShowing());
		DialogBox.keyPressed(-5);
		DialogBox.paint(Device.graphics);
		// -5 would confirm, but the earlier answer holds until clearResult.
		assertTrue("answered already", DialogBox.isCancelled());
		DialogBox.clearResult();
		DialogBox.keyPressed(-5);
		DialogBox.paint(Device.graphics);
		assertTrue(DialogBox.isConfirmed());
		DialogBox.showMessage("消息", -1);
		// close leaves a message on screen; the -3 key followed by a paint closes it.
		DialogBox.close();
		assertTrue("the message stays", DialogBox.isShowing());
		DialogBox.keyPressed(-3);
		DialogBox.paint(Device.graphics);
		assertFalse(DialogBox.isShowing());
	}

	@Test
	public void linesWrapAtTheWidthNeverOnAClosingMarkAndKeepEmptyLines() throws Exception {
		int width = Device.font.stringWidth("甲乙丙");
		// With three glyphs per line, 丙 moves down with the ，, so the comma never starts a line.
		// The blank line is kept, and the final newline adds none.
		assertArrayEquals(new String[] {"甲乙", "丙，丁", "", "戊"}, TextPager.split("甲乙丙，丁\n\n戊\n", '\n', width));
		TextPager pager = new TextPager("甲乙丙丁戊己庚".getBytes("UTF-8"));
		pager.layout(width, 100);
		// Seven glyphs at three per line give 3 + 3 + 1; a line past the end reads as "".
		assertEquals(3, pager.lineCount);
		assertEquals("庚", pager.getLine(2));
		assertEquals("", pager.getLine(3));
	}
}
