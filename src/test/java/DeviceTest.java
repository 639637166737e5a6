/*
 * Checks Device's small helpers against fixed cases in one booted game: index stepping that wraps
 * or stops, inclusive random bounds, saved ints laid out in 4-byte slots that can also be read
 * byte by byte, and touch areas that start to count only after a swap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device rules the screens rest on: index stepping, random ranges, the saved ints and touch
 * areas.
 */
public class DeviceTest {

	@BeforeClass
	public static void boot() throws Exception {
		GameHarness.boot();
	}

	@Test
	public void indexesWrapOrStopAtTheEnds() {
		// With wrapping, the next index after 5 of 6 is 0 and the one before 0 is 5; without it
		// both stop at the ends, and a middle index just steps by one.
		assertEquals(0, Device.nextIndex(5, 6, true));
		assertEquals(5, Device.prevIndex(0, 6, true));
		assertEquals(5, Device.nextIndex(5, 6, false));
		assertEquals(0, Device.prevIndex(0, 6, false));
		assertEquals(3, Device.nextIndex(2, 6, false));
	}

	@Test
	public void randomBoundsAreInclusive() {
		// random(n) must reach both 0 and n, so seen has n + 1 = 3 slots.
		boolean seen[] = new boolean[3];
		boolean low = false, high = false;
		for (int i = 0; i < 2000; i++) {
			seen[Device.random(2)] = true;
			int r = Device.randomRange(7, 9);
			assertTrue(r >= 7 && r <= 9);
			low |= r == 7;
			high |= r == 9;
		}
		assertTrue(seen[0] && seen[1] && seen[2] && low && high);
	}

	@Test
	public void savedIntsSitFourBytesApartAndKeepTheirSign() {
		// Slot 3 of the block at 1140 starts 3 * 4 = 12 bytes in, so byte 1140 + 15 is its last;
		// it holds 0xfe, the low byte of -2, so the int is stored high byte first.
		Device.writeInt(-2, 1140, 3);
		Device.writeInt(70000, 1140, 4);
		assertEquals(-2, Device.readInt(1140, 3));
		assertEquals(70000, Device.readInt(1140, 4));
		assertEquals((byte) 0xfe, Device.readByte(1140 + 15));
	}

	@Test
	public void tapsUseTheAreasOfTheLastFinishedFrameFirstMatchFirst() {
		Device.clearTouchAreas();
		Device.addTouchArea(-5, 0, 0, 100, 100);
		assertEquals("not before its frame ends", Device.NO_KEY, Device.keyAt(10, 10));
		Device.addTouchArea(-6, 0, 0, 50, 50);
		Device.swapTouchAreas();
		// (10, 10) lies in both areas and the first one added, -5, is the one found; x 100 is
		// outside the area that starts at 0 and is 100 wide.
		assertEquals(-5, Device.keyAt(10, 10));
		assertEquals(Device.NO_KEY, Device.keyAt(100, 10));
		// A swap with nothing added leaves no areas, so an area lasts one frame.
		Device.swapTouchAreas();
		assertEquals("gone after the next frame", Device.NO_KEY, Device.keyAt(10, 10));
	}
}
