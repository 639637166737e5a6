import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Frames read from the resource "/<name>.ani". A frame is a reference point (offsetX, offsetY)
 * and a list of parts, each an image of owner.getLayer(3, layer) at (x, y) from the frame's
 * origin. Stream per frame: s16 offsetX, s16 offsetY, u8 part count, then per part u8 layer,
 * u16 image, s16 x, s16 y.
 */
final public class AnimationPlayer {
	private GameCanvasListener owner;
	private int current;
	private int offsetX[];
	private int offsetY[];
	private int parts[][];

	/**
	 * A missing or short resource leaves the frames it could not read empty.
	 */
	public AnimationPlayer(GameCanvasListener owner, String name, int frames) {
		this.owner = owner;
		offsetX = new int[frames];
		offsetY = new int[frames];
		parts = new int[frames][0];
		DataInputStream in = null;
		try {
			in = new DataInputStream(AnimationPlayer.class.getResourceAsStream("/" + name + ".ani"));
			for (int f = 0; f < frames; f++) {
				offsetX[f] = in.readShort();
				offsetY[f] = in.readShort();
				int p[] = new int[in.readUnsignedByte() * 4];
				for (int i = 0; i < p.length; i += 4) {
					p[i] = in.readUnsignedByte();
					p[i + 1] = in.readUnsignedShort();
					p[i + 2] = in.readShort();
					p[i + 3] = in.readShort();
				}
				parts[f] = p;
			}
		} catch (Exception e) {
			System.out.println("animation " + name + ": " + e);
		}
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Makes frame f current and decodes its images now, so loading steps can warm them.
	 */
	public final void setFrame(int f) {
		current = f;
		int p[] = parts[f];
		for (int i = 0; i < p.length; i += 4) {
			Archive archive = owner.getLayer(3, p[i]);
			if (archive != null) {
				archive.getImage(p[i + 1]);
			}
		}
	}

	/**
	 * Draws the current frame with its origin at (x, y); anchor and transform apply to each part's
	 * image at its own place.
	 */
	public final void drawFrame(int x, int y, int anchor, int transform) {
		int p[] = parts[current];
		for (int i = 0; i < p.length; i += 4) {
			Archive archive = owner.getLayer(3, p[i]);
			Image img = archive == null ? null : archive.getImage(p[i + 1]);
			if (img == null) {
				continue;
			}
			if (transform == 0) {
				Device.graphics.drawImage(img, x + p[i + 2], y + p[i + 3], anchor);
			} else {
				Device.drawTransformed(img, x + p[i + 2], y + p[i + 3], anchor, transform);
			}
		}
	}

	/**
	 * Draws the current frame with its reference point at (x, y).
	 */
	public final void drawAt(int x, int y, int transform) {
		drawFrame(x - offsetX[current], y - offsetY[current], 16 | 4, transform);
	}

	public final int getOffsetX() {
		return offsetX[current];
	}

	public final int getOffsetY() {
		return offsetY[current];
	}

	/**
	 * Drops the frames; a released player draws nothing.
	 */
	public final void release() {
		parts = new int[parts.length][0];
	}
}
