import java.util.Vector;

// A convex part of a tile bounded by edges (Doom's subsector), with the units standing in it.
public final class Room {

	// per screen column, the first and last rows still open
	public static short clipTop[] = new short[240];
	public static short clipBottom[] = new short[240];

	public Room(short count, short first) {
		edgeCount = count;
		firstEdge = first;
		sprites = new Vector();
	}

	public final void update(GameWorld world) {
		edges = new Edge[edgeCount];
		// & 0xffff reads the start as 0..65535, though it is stored in a short.
		System.arraycopy(world.edges, firstEdge & 0xffff, edges, 0, edgeCount);
		Wall wall = edges[0].wall;
		// The room takes the tile of the side its first edge faces.
		tile = (edges[0].frontSide ? wall.frontSector : wall.backSector).tile;
	}

	public final Tile getTile() {
		return tile;
	}

	public final void addUnit(Unit unit) {
		sprites.addElement(unit);
	}

	public final void clearUnits() {
		sprites.removeAllElements();
	}

	public static void resetClip() {
		for (int x = 0; x < 240; x++) {
			clipTop[x] = 0;
			// 287 is the last row of the 288-row view.
			clipBottom[x] = 287;
		}
	}

	public static boolean isScreenFilled() {
		for (int x = 0; x < 240; x++) {
			// A column is closed once its top meets its bottom.
			if (clipTop[x] < clipBottom[x]) {
				return false;
			}
		}
		return true;
	}

	public Edge edges[];
	public Vector sprites;
	private Tile tile;
	private short edgeCount;
	private short firstEdge;
}
