/*
 * Recolors a palette-based PNG held as bytes: each public method finds the PLTE chunk, rewrites
 * its RGB entries in the caller's array, recomputes that chunk's CRC so the data still decodes,
 * and builds an Image from the edited bytes. The palette can be turned gray, filled with one
 * color, or have chosen colors swapped. A decode failure is printed and the method returns null.
 * The instance fields and constructors only store a pair of color lists and a flag.
 */
import javax.microedition.lcdui.Image;

public class PngImage
{
	public int fromColors[];
	public int toColors[];
	public int flags;
	
	
	public static Image toGrayImage(byte[] data) {
		Image image = null;
		int chunk[]={0,0,0};
		
		locatePaletteChunk(data, chunk);
		
		
		byte  newVal;
        int r;
        int count = 0;
        int g;
        int j = chunk[0];
        while(count < chunk[2]) {
        	r = data[j] & 0xff;
        	g = data[j+1] & 0xff;
        	// Each entry becomes the plain average of its three channels: (30, 60, 90) turns into
        	// gray 60.
        	newVal = (byte)((r + g + (data[j+2] & 0xff)) / 3);
        	data[j] = newVal;
            data[j+1] = newVal;
            data[j+2] = newVal;
            count++;
            j += 3;
        }
		
		fixPngCrc(data, chunk);

		try {
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex3) {
			System.out.println("getGrayImage  &&  "+ex3.toString());
		}

		return image;
	}
	
	
	public static Image tintImage(byte[] data, int color) {
		Image image = null;
		int chunk[]={0,0,0};
		
		locatePaletteChunk(data, chunk);
		
		
		// The color is 0xRRGGBB; every palette entry is set to the same color, so all opaque
		// pixels take this one color.
		byte hByte = (byte)(color>>16);
		byte mByte = (byte)(color>>8);
		byte lByte = (byte)(color);
		
        int i;
        int j;
        i = 0;
        j = chunk[0] ; 
        while(i < chunk[2]) {
        	data[j] = hByte;
            data[j+1] = mByte;
            data[j+2] = lByte;
            i++;
            j += 3;
        }
		
		fixPngCrc(data, chunk);

		try {
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex3) {
			System.out.println("getGrayImage  &&  "+ex3.toString());
		}

		return image;
	}
	
	
	public static Image remapPalette(byte[] data, int from[], int to[]) {
		Image image = null;
		int chunk[]={0,0,0};
		
		locatePaletteChunk(data, chunk);
		
		int i=0;
		// Pairs are applied in order, from[i] to to[i], so to must be at least as long as from; a
		// later pair can match an entry that an earlier pair just rewrote.
		while (i<from.length) {
			replaceColor(data, chunk, from[i], to[i]);
			i++;
		}
		
		fixPngCrc(data, chunk);

		try {
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex3) {
			System.out.println("getPalettedImage  &&  "+ex3.toString());
		}
		
		return image;
	}
	
	public static Image replaceColorImage(byte[] data, int from, int to) {
		Image image = null;
		int chunk[]={0,0,0};
		
		locatePaletteChunk(data, chunk);
		
		replaceColor(data, chunk, from, to);
		
		fixPngCrc(data, chunk);

		try {
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex3) {
			System.out.println("getPalettedImage  &&  "+ex3.toString());
		}

		return image;
	}
    
	/**
	 * Starts after the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the
	 * data and a 4-byte CRC, so the next one is length + 12 bytes on. info[0] gets the palette
	 * data start, info[1] the offset of its CRC, and info[2] the number of 3-byte entries.
	 */
	private static void locatePaletteChunk( byte image[], int info[] ) {
		/*--- skip to the palette chunk --*/
		int i = 8;
		while (image[i+4] != 'P' || image[i+5] != 'L' || image[i+6] != 'T' || image[i+7] != 'E') {
			i += readInt32(image, i) + 8 + 4;
		}

		/*--- locate the palette chunk in the data and set common variables */
		int len = readInt32( image, i );
		info[2] = len/3;
		info[0] = i+8;
		info[1] = i+8+len;
	}
	 
	/**
	 * Reads four bytes as one big-endian int, the byte order PNG uses for lengths and CRCs.
	 */
	private static int readInt32( byte[] imag, int i ) {
		return ( (imag[i+0] & 0xff) << 24 ) | ( (imag[i+1] & 0xff) << 16 ) | ( (imag[i+2] & 0xff) << 8) | ((imag[i+3] & 0xff));
	}
	
	/**
	 * Only the first entry equal to from is changed; palettes with the same color twice keep the
	 * later copies.
	 */
	private static void replaceColor(byte[] data, int[] chunk, int from, int to) {
		byte r = (byte)(from >> 16);
		byte g = (byte)(from >> 8);
		byte b = (byte)(from);
		
		int i = 0;
		int j = chunk[i] ; 
		
		while(i < chunk[2]) {
			if (r==data[j] && g==data[j+1] && b==data[j+2]) {
				data[j]=(byte)(to>>16);
				data[j+1]=(byte)(to>>8);
				data[j+2]=(byte)(to);
				break;
			}
			i++;
			j+=3;
		}
	}
	 
	// recomputes the CRC32 over the palette chunk type and data
	private static void fixPngCrc(byte[] image, int[] info) {        
		// The CRC covers the 4-byte chunk type plus the palette data, so it starts 4 bytes before
		// the data.
		int i = info[0] - 4;
		int len = info[2] * 3 + 4;
		
		int c = 0xFFFFFFFF;
		int crcTable[] = new int[256];
		
		// Builds the standard CRC-32 table for the reflected polynomial 0xEDB88320 each time it
		// runs.
		for(int n = 0; n < 256; n++) {
			c = n;
			for(int k = 0; k < 8; k++) {
				if((c & 1) == 1)
					c = 0xEDB88320 ^ (c>>>1);
				else 
					c = c>>>1;
			}
			crcTable[n] = c;
		}
		
		c = 0xFFFFFFFF;
		int endpos = i + len;
		for(int n = i; n < endpos; n++)
			c = crcTable[(c ^ image[n]) & 0xFF] ^ (c>>>8);
		
		int crc32 = c ^ 0xffffffff;
		// Writes the result big-endian into the 4 bytes just after the palette data.
		image[info[1]] = (byte)(crc32>>>24);
		image[info[1]+1] = (byte)(crc32>>16);
		image[info[1]+2] = (byte)(crc32>>8);
		image[info[1]+3] = (byte)crc32;
	}
	
	
	
    public PngImage()
    {
    }

    public PngImage(int[] fromColors, int[] toColors)
    {
        // Keeps references to the given arrays and sets the flag to 1.
        flags = 1;
        this.fromColors = fromColors;
        this.toColors = toColors;
    }
	
}
