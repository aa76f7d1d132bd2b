// An area of one floor and ceiling (Doom's sector).
public final class Tile {

	public Tile(short id, short floor, short ceiling, byte ceilingTexture, byte floorTexture, short light, short special, short tag) {
		this.id = id;
		this.floor = floor;
		this.ceiling = ceiling;
		ceilingTextureId = ceilingTexture;
		floorTextureId = floorTexture;
		this.light = light;
		this.special = special;
	}

	// brightness 0..15
	public final int getLight() {
		return light;
	}

	// 10 lift, 555 hurts, 666 exit
	public final int getSpecial() {
		return special;
	}

	// from the level's visibility table
	public final boolean canSee(Tile tile) {
		return visible[tile.id];
	}

	public short id;
	public short floor;
	public short ceiling;
	public byte ceilingTextureId;
	public byte floorTextureId;
	public RotatedTexture ceilingTexture;
	public RotatedTexture floorTexture;
	public int light;
	public int ceilingProjection;
	public int floorProjection;
	public boolean visible[];
	private short special;
}
