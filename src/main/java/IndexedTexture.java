/**
 * Stores a 4-bit-per-pixel image as byte columns, packing two neighbouring pixel columns into each
 * byte column, with the even column in the high nibble and the odd column in the low nibble. It
 * can also keep a 16-level shade table built from an RGB palette. Columns are read either with
 * modulo wrapping or with a bit mask, and they are written one at a time or through blit. blit
 * either replaces the whole image or merges a rectangle nibble by nibble.
 */
public final class IndexedTexture {
	
	public IndexedTexture(byte type, int w, int h, int x, int y, int palette[]) {
		this(type, w, h, x, y);
		shadeTable = createShadeTable(palette);
	}

	public IndexedTexture(byte type, int w, int h, int x, int y) {
		kind = type;
		width = (short)w;
		height = (short)h;
		// This mask only wraps correctly when the width is a power of two; for example, w = 64
		// gives 63.
		widthMask = w - 1;
		offsetX = (short)x;
		offsetY = (short)y;
		// two columns share one byte, one per nibble
		pixelColumns = w > 0 ? new byte[(w >> 1) + (w & 1)][] : null;
		shadeTable = null;
	}

	public static int[][] createShadeTable(int palette[]) {
		return buildShades(palette, palette.length);
	}

	// 16 brightness levels of the palette, each channel shifted and clamped to 0..255
	private static int[][] buildShades(int palette[], int count) {
		int offsets[] = {
			-128, -112, -96, -80, -64, -48, -32, -16, 0, 16, 32, 48, 64, 80, 96, 112
		};
		int shades[][] = new int[16][count];
		// The alpha value is 0x7F000000 and fills the top byte of every shade entry.
		int alpha = 2130706432;
		for (int k = 0; k < 16; k++) {
			for (int l = 0; l < count; l++) {
				int red = ((palette[l] & 0xff0000) >> 16) + offsets[k];
				int green = ((palette[l] & 0xff00) >> 8) + offsets[k];
				int blue = (palette[l] & 0xff) + offsets[k];
				if (red < 0) {
					red = 0;
				} else if (red > 255) {
					red = 255;
				}
				if (green < 0) {
					green = 0;
				} else if (green > 255) {
					green = 255;
				}
				if (blue < 0) {
					blue = 0;
				} else if (blue > 255) {
					blue = 255;
				}
				// Here + binds tighter than |, so the channel sum is ORed with alpha; the channels
				// never overlap, so this works like ORing them all.
				shades[k][l] = alpha | (red << 16) + (green << 8) + blue;
			}
		}
		return shades;
	}

	public final void setColumn(int i, byte column[]) {
		// Indices 2n and 2n+1 both replace the same byte column, so setting either one overwrites
		// its partner's nibbles too.
		pixelColumns[i >> 1] = column;
	}

	// wraps the column index into 0..width-1
	public final byte[] getColumn(int i) {
		if (i >= width) {
			i %= width;
		}
		while (i < 0) {
			// Adding 1000 widths makes the value non-negative in one step; for width 10 and i =
			// -3, (10000 - 3) % 10 = 7. The loop only repeats when i is below -1000 * width.
			i = (1000 * width + i) % width;
		}
		return pixelColumns[i >> 1];
	}

	public final byte[] getMaskedColumn(int i) {
		// With width 64, i = 70 masks to 6 and reads byte column 3.
		return pixelColumns[(i & widthMask) >> 1];
	}

	public final void blit(byte src[][], 
	                       int srcX, 
	                       int srcY, 
	                       int w, 
	                       int h, 
	                       int dstX, 
	                       int dstY, 
	                       boolean replace) {
		// In replace mode, src must hold at least ceil(w/2) columns of at least h bytes; srcX,
		// srcY, dstX and dstY are ignored, and the bytes are copied into new arrays.
		if (replace) {
			width = (short)w;
			height = (short)h;
			widthMask = width - 1;
			int columns = (width >> 1) + (width & 1);
			pixelColumns = new byte[columns][];
			for (int j = 0; j < columns; j++) {
				pixelColumns[j] = new byte[height];
				System.arraycopy(src[j], 0, pixelColumns[j], 0, height);
			}
			return;
		}
		// copies nibble by nibble, since even and odd columns sit in the high and low half of a byte
		for (int l = 0; l < w; l++) {
			int srcColumn = (l + srcX) >> 1;
			int srcOdd = (l + srcX) & 1;
			int dstColumn = (l + dstX) >> 1;
			int dstOdd = (l + dstX) & 1;
			if (srcOdd == 0) {
				if (dstOdd == 0) {
					for (int m = 0; m < h; m++) {
						// Each mask keeps the destination's other nibble, so the neighbouring
						// column's pixels survive the copy.
						int kept = pixelColumns[dstColumn][m + dstY] & 0xf;
						int bits = src[srcColumn][m + srcY] & 0xf0;
						pixelColumns[dstColumn][m + dstY] = (byte)(kept | bits);
					}
				} else {
					for (int m = 0; m < h; m++) {
						int kept = pixelColumns[dstColumn][m + dstY] & 0xf0;
						// Moving a high nibble into a low one shifts it right, and the & 0xf drops
						// the sign bits that the byte brings with it.
						int bits = (src[srcColumn][m + srcY] >> 4) & 0xf;
						pixelColumns[dstColumn][m + dstY] = (byte)(kept | bits);
					}
				}
			} else if (dstOdd == 0) {
				for (int m = 0; m < h; m++) {
					int kept = pixelColumns[dstColumn][m + dstY] & 0xf;
					// Moving a low nibble into a high one shifts it left, and the & 0xf0 drops the
					// bits shifted past the byte.
					int bits = (src[srcColumn][m + srcY] << 4) & 0xf0;
					pixelColumns[dstColumn][m + dstY] = (byte)(kept | bits);
				}
			} else {
				for (int m = 0; m < h; m++) {
					int kept = pixelColumns[dstColumn][m + dstY] & 0xf0;
					int bits = src[srcColumn][m + srcY] & 0xf;
					pixelColumns[dstColumn][m + dstY] = (byte)(kept | bits);
				}
			}
		}
	}

	public byte kind;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;
	public byte pixelColumns[][];
	public int shadeTable[][];
	private int widthMask;
}
