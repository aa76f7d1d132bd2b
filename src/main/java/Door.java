// A moving lift: the tile whose floor and ceiling move, 0 still, 1 rising, 2 sinking.
public final class Door {

	public Tile tile;
	public short state;
	public short minHeight;
	public short maxHeight;
}
