// One side of a wall (Doom's sidedef): its textures, their offsets and the tile it faces.
public final class Sector {

	public Sector(byte middle, byte lower, byte upper, byte sector, short x, short y) {
		middleTexture = middle;
		lowerTexture = lower;
		upperTexture = upper;
		tileIndex = sector & 0xff;
		offsetX = x;
		offsetY = y;
	}

	public final void update(GameWorld world) {
		tile = world.tiles[tileIndex];
	}

	public Tile tile;
	public byte upperTexture;
	public byte middleTexture;
	public byte lowerTexture;
	public short offsetX;
	public short offsetY;
	private int tileIndex;
}
