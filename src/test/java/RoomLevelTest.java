/*
 * Builds a three-room world by hand and checks how Level nodes find the room and tile at a point,
 * and the order in which collectVisible gathers rooms for a camera. It also checks Room's
 * per-column clip test for a full screen.
 */
import static org.junit.Assert.*;
import org.junit.Test;

// Map (-10..10)^2 split at x = 0: room 0 at x > 0; the x < 0 half split at z = 0
// into room 1 (z < 0) and room 2 (z > 0). Room i stands in tile i.
public class RoomLevelTest {
	/**
	 * Each test calls build to fill this world, and gets a new instance because JUnit makes one
	 * per test.
	 */
	GameWorld w = new GameWorld();
	Tile[] tiles = new Tile[3];

	void build() {
		int u = 10 << 16;
		w.setPoints(new Point[] { new Point(-u, -u), new Point(u, -u), new Point(u, u), new Point(-u, u) });
		w.walls = new Wall[3];
		w.sides = new Sector[3];
		w.edges = new Edge[3];
		w.rooms = new Room[3];
		for (int i = 0; i < 3; i++) {
			// Wall i runs from corner i to corner i + 1 and uses side i; side i in turn names tile
			// i.
			w.walls[i] = new Wall((short)i, (short)(i + 1), (short)0, (short)0, (byte)i, (byte)-1, (byte)0);
			w.sides[i] = new Sector((byte)0, (byte)0, (byte)0, (byte)i, (short)0, (short)0);
			tiles[i] = new Tile((short)i, (short)0, (short)64, (byte)0, (byte)0, (short)0, (short)0, (short)0);
			tiles[i].visible = new boolean[] { true, true, true };
			w.edges[i] = new Edge((short)i, (short)(i + 1), (short)0, true, (short)i);
			w.rooms[i] = new Room((short)1, (short)i);
		}
		w.tiles = tiles;
		// The second node splits on x = 0 with children 0x8000 and 0; the first splits on z = 0
		// with children 0x8001 and 0x8002. The roomAt results below match room i being named by
		// 0x8000 plus i.
		w.nodes = new Level[] { new Level(0, 0, 1 << 16, 0, 0x8001, 0x8002), new Level(0, 0, 0, 1 << 16, 0x8000, 0) };
		w.sprites = new Unit[0];
		w.updateAll();
	}

	String visible(int x, int z, int angle, int tile) {
		// visibleRooms and visibleCount are static, so they are reset before each collection;
		// otherwise rooms from an earlier call would stay in the list.
		Level.visibleRooms = new Room[3];
		Level.visibleCount = 0;
		w.root().collectVisible(new Camera(x << 16, 0, z << 16, angle), tiles[tile]);
		String s = "";
		// Turns each collected room into its index in collection order; for example, "120" means
		// room 1, then room 2, then room 0.
		for (int i = 0; i < Level.visibleCount; i++) {
			for (int r = 0; r < 3; r++) {
				if (Level.visibleRooms[i] == w.rooms[r]) {
					s += r;
				}
			}
		}
		return s;
	}

	@Test public void screenFilledOnlyWhenEveryColumnClosed() {
		// After resetClip no column is closed; closing columns 0 to 238 is still not enough,
		// because column 239 must close too.
		Room.resetClip();
		assertFalse(Room.isScreenFilled());
		for (int x = 0; x < 239; x++) {
			Room.clipTop[x] = Room.clipBottom[x];
		}
		assertFalse(Room.isScreenFilled());
		Room.clipTop[239] = Room.clipBottom[239];
		assertTrue(Room.isScreenFilled());
	}

	@Test public void roomAndTileAt() {
		build();
		Level root = w.root();
		assertSame(w.rooms[0], root.roomAt(5 << 16, -5 << 16));
		assertSame(w.rooms[1], root.roomAt(-5 << 16, -5 << 16));
		assertSame(w.rooms[2], root.roomAt(-5 << 16, 5 << 16));
		assertSame(tiles[0], w.tileAt(5 << 16, 5 << 16));
		assertSame(tiles[2], w.tileAt(-5 << 16, 5 << 16));
	}

	@Test public void collectVisibleNearestFirstSeenOnlyAhead() {
		build();
		assertEquals("120", visible(-5, -5, 0, 1));
		tiles[1].visible[2] = false;
		// Clearing tile 1's entry for room 2 drops that room from the list, so the tile's visible
		// table decides which rooms are gathered.
		assertEquals("10", visible(-5, -5, 0, 1));
		assertEquals("0", visible(5, -3, 102943, 0));
		// From inside room 0, one heading sees only room 0, while the opposite heading sees all
		// three rooms, with room 0 first.
		assertEquals("012", visible(5, -3, 3 * 102943, 0));
	}
}
