/*
 * Checks Wall on its own inside a tiny GameWorld: the unit normal computed by update, which flag
 * and back-side combinations make a wall solid or block movement, and its seen and hidden marks.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class WallTest {
	/**
	 * Builds a wall from point 0 to point end, with back -1 for a one-sided wall, and calls update
	 * on it so that derived values such as the normal are filled in.
	 */
	static Wall wall(int end, int back, int flags) {
		GameWorld w = new GameWorld();
		w.setPoints(new Point[] { new Point(0, 0), new Point(10 << 16, 0), new Point(3 << 16, 4 << 16) });
		w.sides = new Sector[] { new Sector((byte)0, (byte)0, (byte)0, (byte)0, (short)0, (short)0),
			new Sector((byte)0, (byte)0, (byte)0, (byte)0, (short)0, (short)0) };
		w.tiles = new Tile[0];
		Wall wall = new Wall((short)0, (short)end, (short)0, (short)0, (byte)0, (byte)back, (byte)flags);
		wall.update(w);
		return wall;
	}

	static String sides(Wall w) {
		return (w.isSolid() ? "S" : "") + (w.blocksPlayer() ? "P" : "") + (w.blocksEnemies() ? "B" : "");
	}

	@Test public void normalIsUnitAndPerpendicular() {
		Point n = wall(1, -1, 0).normal;
		assertEquals(0, n.x);
		assertEquals(65536, n.y);
		// For the wall from (0,0) to (3,4), the 16.16 normal is (-0.8, 0.6), which is -52428 and
		// 39321 within one unit.
		n = wall(2, -1, 0).normal; // (3,4)/5 -> (-4,3)/5
		assertEquals(-52428, n.x, 1);
		assertEquals(39321, n.y, 1);
	}

	@Test public void flagsDecideWhatStops() {
		// A one-sided wall, or a two-sided wall with no flags, stops everything; flag 4 makes it
		// passable, flag 1 adds blocking for both player and enemies, and flag 2 adds blocking for
		// enemies only.
		assertEquals("SPB", sides(wall(1, -1, 4 | 2 | 1)));
		assertEquals("SPB", sides(wall(1, 1, 0)));
		assertEquals("", sides(wall(1, 1, 4)));
		assertEquals("PB", sides(wall(1, 1, 4 | 1)));
		assertEquals("B", sides(wall(1, 1, 4 | 2)));
	}

	@Test public void seenAndHidden() {
		Wall w = wall(1, -1, 0);
		assertFalse(w.isVisible() || w.isHidden());
		w.markSeen();
		assertTrue(w.isVisible());
		// Flag 128 marks a wall as hidden.
		assertTrue(wall(1, -1, 128).isHidden());
	}
}
