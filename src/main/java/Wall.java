// A map line (Doom's linedef) between two points, with a front side and, when two-sided, a back side.
public final class Wall {

	public Wall(short start, short end, short type, short tag, byte front, byte back, byte flags) {
		startIndex = start;
		endIndex = end;
		this.type = type;
		this.tag = tag;
		// & 0xff reads the byte as 0..255, so 255 means no back side.
		frontIndex = front & 0xff;
		backIndex = back & 0xff;
		// flags is an int so the seen bit, 256, fits above the byte.
		this.flags = flags & 0xff;
	}

	// links the sides (255 is none) and computes the unit normal
	public final void update(GameWorld world) {
		frontSector = world.sides[frontIndex];
		backSector = backIndex == 255 ? null : world.sides[backIndex];
		Point start = world.points[startIndex & 0xffff];
		Point end = world.points[endIndex & 0xffff];
		int dx = end.x - start.x;
		int dz = end.y - start.y;
		int length = Fixed.length(dx, dz);
		// This is (-dz, dx) scaled to length 1.0; a wall of zero length gets the clamped values of
		// div.
		normal = new Point(Fixed.div(-dz, length), Fixed.div(dx, length));
	}

	public final int getType() {
		return type;
	}

	public final int getTag() {
		return tag;
	}

	// shots and sight stop here
	public final boolean isSolid() {
		// A one-sided wall is always solid, and a two-sided one is solid unless flag 4 is set.
		return backSector == null || (flags & 4) == 0;
	}

	// the player stops here
	public final boolean blocksPlayer() {
		// Each test adds to the one before, so whatever stops shots also stops the player and
		// enemies.
		return isSolid() || (flags & 1) != 0;
	}

	// enemies stop here
	public final boolean blocksEnemies() {
		return blocksPlayer() || (flags & 2) != 0;
	}

	public final boolean isUpperUnpegged() {
		return (flags & 8) != 0;
	}

	public final boolean isLowerUnpegged() {
		return (flags & 16) != 0;
	}

	public final boolean isHidden() {
		return (flags & 128) != 0;
	}

	public final boolean isVisible() {
		return (flags & 256) != 0;
	}

	public final void markSeen() {
		flags |= 256;
	}

	public short startIndex;
	public short endIndex;
	public Sector frontSector;
	public Sector backSector;
	public Point normal;
	private short type;
	private short tag;
	private int frontIndex;
	private int backIndex;
	private int flags;
}
