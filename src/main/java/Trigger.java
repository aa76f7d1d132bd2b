// An opening door: the tile whose ceiling moves, 0 idle, 1 opening, 2 closing, 100..199 open.
public final class Trigger {

	public Tile tile;
	public short state;
	public short targetHeight;
}
