public final class RotatedTexture {

	public int colors[][];

	public RotatedTexture(byte type) {
		kind = type;
		pixels = null;
		colors = null;
	}

	public RotatedTexture(byte type, byte source[]) {
		kind = type;
		// stores the 64x64 source rotated by a quarter turn
		pixels = new byte[64 * 64];
		for (int i = 0; i < 64; i++) {
			for (int j = 0; j < 64; j++) {
				// Source row i, column j lands at row 63-j, column i, so the source needs 4096
				// bytes.
				pixels[i + ((63 - j) << 6)] = source[j + (i << 6)];
			}
		}

	}

	public byte kind;
	public byte pixels[];
}
