/*
 * Checks level 0 as newGame loads it: tile and texture data, single rendered frames read back from
 * the framebuffer, player movement against walls, and an enemy waking up. look places the camera
 * and renders without a tick, so those checks see only the renderer; the other tests go through
 * Session.run.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

// Level 0 as the Game loads and runs it.
public class LevelZeroTest {
	@Before public void start() {
		Session.start(0);
	}

	/**
	 * Renders straight into WorldRenderer.framebuffer with no game tick, so no units move between
	 * placing and drawing.
	 */
	static void look(int x, int z, int angle) {
		Session.place(x, z, angle);
		WorldRenderer.render(Session.SCREEN, 1);
	}

	/**
	 * The framebuffer is read row by row, 240 pixels wide, and the top byte is masked off; for
	 * example, (120, 30) is index 7320.
	 */
	static int pixel(int x, int y) {
		return WorldRenderer.framebuffer[y * 240 + x] & 0xffffff;
	}

	@Test public void loadsWithTextures() {
		GameWorld world = WorldRenderer.world;
		assertEquals(31, WorldRenderer.playerTile.id);
		assertNotNull(world.tiles[31].floorTexture.colors);
		assertNull(world.tileAt(600 << 16, 400 << 16).ceilingTexture); // the sky
		Unit enemy = Session.find(3003);
		enemy.frame = 6;
		assertEquals(-20, enemy.getFrameB()); // its dead frame
	}

	@Test public void frameHoldsWallsFloorCeilingAndSky() {
		look(450, 300, 102943); // from the hall through the gate into the courtyard
		assertEquals(0x6090e0, pixel(120, 30));
		// Brick is recognised by its red channel standing 0x60 above its green channel.
		int wall = pixel(10, 140);
		assertEquals(0x60, (wall >> 16) - (wall >> 8 & 0xff)); // brick
		int ceiling = pixel(120, 2);
		assertEquals(16, (ceiling >> 8 & 0xff) - (ceiling & 0xff));
		int floor = pixel(120, 280);
		// The floor pixel is grey in its red and blue channels and is not black.
		assertTrue(floor != 0 && floor >> 16 == (floor & 0xff));
	}

	@Test public void floorStaysFixedToTheWorld() {
		// For each floor point, the same colour must show up when it is seen from 40 units away,
		// from 60 units away on a lower row, and from the side at the other heading; so floor
		// texturing depends on world position, not on screen position.
		int points[][] = {{136, 136}, {104, 152}, {168, 88}};
		for (int i = 0; i < points.length; i++) {
			int x = points[i][0], z = points[i][1];
			look(x, z - 40, 0);
			int ahead = pixel(120, 264);
			look(x, z - 60, 0);
			assertEquals(ahead, pixel(120, 224));
			look(x - 40, z, 102943);
			assertEquals(ahead, pixel(120, 264));
		}
	}

	@Test public void forwardMovesUntilAWall() {
		int z = WorldRenderer.camera.z;
		Session.key(0, Canvas.UP, true);
		Session.run(10);
		assertTrue(WorldRenderer.camera.z > z + (20 << 16));
		Session.run(100);
		Session.key(0, Canvas.UP, false);
		// Holding UP for 100 more ticks leaves the camera within one unit of 246, 10 units short
		// of the door.
		assertEquals(246 << 16, WorldRenderer.camera.z, 1 << 16); // the closed door at 256
	}

	@Test public void enemyThatSeesThePlayerWakesAndClosesIn() {
		Session.place(300, 300, 0);
		Unit enemy = Session.find(3003);
		// The distance is measured before the first tick so that closing in can be compared
		// against it.
		int far = Fixed.length(enemy.world.x - WorldRenderer.camera.x, enemy.world.z - WorldRenderer.camera.z);
		Session.run(1);
		assertTrue(enemy.aiState != 0);
		Session.run(60);
		assertTrue(Fixed.length(enemy.world.x - WorldRenderer.camera.x, enemy.world.z - WorldRenderer.camera.z) < far - (30 << 16));
	}
}
