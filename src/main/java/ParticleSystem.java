/**
 * Motes drifting down through a box, each respawning at the top some time after it leaves the
 * bottom. items[i] is {kind, state, x, y}; state -1 is idle, otherwise the steps since spawning.
 */
final public class ParticleSystem {
	public int items[][];

	private int kinds;
	private int boxX;
	private int boxY;
	private int boxW;
	private int boxH;

	public final void setup(int kinds, int count, int x, int y, int w, int h) {
		this.kinds = kinds;
		boxX = x;
		boxY = y;
		boxW = w;
		boxH = h;
		items = new int[count][4];
		for (int i = 0; i < count; i++) {
			items[i][1] = -1;
		}
	}

	/**
	 * One step: idle motes spawn one time in eight, the others fall 1 px (2 for kind 1), sway a
	 * pixel every four steps and move wind px sideways; past the bottom they go idle.
	 */
	public final void update(int wind) {
		for (int i = 0; i < items.length; i++) {
			int p[] = items[i];
			if (p[1] == -1) {
				if (Device.random(7) == 0) {
					p[0] = Device.random(kinds - 1);
					p[1] = 0;
					p[2] = boxX + Device.random(boxW);
					p[3] = boxY;
				}
				continue;
			}
			p[1]++;
			p[3] += 1 + p[0];
			p[2] += wind + ((p[1] >> 2 & 1) == 0 ? 1 : -1);
			if (p[3] > boxY + boxH) {
				p[1] = -1;
			}
		}
	}

	/**
	 * Field 0 kind, 1 state, 2 x, 3 y of mote i.
	 */
	public final int get(int i, int field) {
		return items[i][field];
	}

	public final void release() {
		items = new int[0][];
	}
}
