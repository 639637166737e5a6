import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A numbered set of resources in one folder: entry i is the classpath resource "/<name>/<i>".
 * Decoded images are cached until releaseImages; every getter of an image also leaves it in the
 * public field image, which callers draw.
 */
final public class Archive {
	public Image image;

	private String name;
	private int cacheSize;
	private Image images[];
	private Image dimmed[];
	private byte dimmedLevels[];
	private Image effects[];
	private int effectKeys[];
	private DataInputStream stream;

	/**
	 * count is the number of entries; images of entries 0..cacheSize-1 can be asked for.
	 */
	public Archive(String name, int count, int cacheSize) {
		this.name = name;
		this.cacheSize = cacheSize;
	}

	/**
	 * Makes the image caches ready; after close it opens the archive again.
	 */
	public final void load() {
		if (images == null) {
			images = new Image[cacheSize];
			dimmed = new Image[cacheSize];
			dimmedLevels = new byte[cacheSize];
			effects = new Image[cacheSize];
			effectKeys = new int[cacheSize];
		}
	}

	/**
	 * Reads entry i whole; every call reads a fresh array, so the caller may edit it. A missing
	 * entry gives null.
	 */
	public final byte[] getData(int i) {
		InputStream in = Archive.class.getResourceAsStream("/" + name + "/" + i);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Opens entry i as a stream and keeps it for closeStream; a stream still open is closed first.
	 */
	public final DataInputStream openStream(int i) {
		closeStream();
		InputStream in = Archive.class.getResourceAsStream("/" + name + "/" + i);
		stream = in == null ? null : new DataInputStream(in);
		return stream;
	}

	public final void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}
	}

	public final Image getImage(int i) {
		load();
		if (images[i] == null) {
			byte data[] = getData(i);
			if (data != null) {
				images[i] = Image.createImage(data, 0, data.length);
			}
		}
		image = images[i];
		return image;
	}

	/**
	 * A grey copy of entry i (PngImage.toGrayImage on freshly read bytes), drawn at level percent
	 * opacity; 100 is opaque.
	 */
	public final Image getDimmedImage(int i, byte level) {
		load();
		if (dimmed[i] == null || dimmedLevels[i] != level) {
			byte data[] = getData(i);
			dimmed[i] = data == null ? null : fade(PngImage.toGrayImage(data), level);
			dimmedLevels[i] = level;
		}
		image = dimmed[i];
		return image;
	}

	/**
	 * Entry i recoloured through GoldMinerScreen.palettes[palette] (none when palette is negative)
	 * and drawn at percent opacity. Only the last effect of each entry is cached.
	 */
	public final Image getEffectImage(int i, byte palette, int percent) {
		load();
		int key = ((palette & 0xff) << 8 | (percent & 0xff)) + 1;
		if (effects[i] == null || effectKeys[i] != key) {
			Image base;
			if (palette < 0) {
				base = getImage(i);
			} else {
				byte data[] = getData(i);
				PngImage p = GoldMinerScreen.palettes[palette];
				base = data == null ? null : PngImage.remapPalette(data, p.fromColors, p.toColors);
			}
			effects[i] = fade(base, percent);
			effectKeys[i] = key;
		}
		image = effects[i];
		return image;
	}

	/**
	 * Scales every pixel's alpha to percent; 100 or more returns the image itself.
	 */
	private static Image fade(Image src, int percent) {
		if (src == null || percent >= 100) {
			return src;
		}
		if (percent < 0) {
			percent = 0;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int rgb[] = new int[w * h];
		src.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int k = 0; k < rgb.length; k++) {
			rgb[k] = ((rgb[k] >>> 24) * percent / 100) << 24 | (rgb[k] & 0xffffff);
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	public final void releaseImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
				dimmed[i] = null;
				effects[i] = null;
			}
		}
		image = null;
	}

	/**
	 * Drops the caches and any open stream; load opens the archive again.
	 */
	public final void close() {
		releaseImages();
		closeStream();
		images = null;
		dimmed = null;
		effects = null;
	}
}
