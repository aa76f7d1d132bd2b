/*
 * Stands in for the MIDlet loop when running the Game under JUnit: it starts a game on any level,
 * runs ticks each followed by a frame, and moves the camera or presses keys between runs. A
 * Graphics stub records the strings drawn and counts the lines drawn, so tests can read back the
 * last frame's HUD and automap.
 */
import javax.microedition.lcdui.Graphics;

// Runs the Game as the MIDlet's loop does, a tick and then a frame, and keeps what the frame drew.
public class Session {
	static StringBuffer text = new StringBuffer();
	static int lines;
	/**
	 * Fills and image blits are ignored; only drawn text and the number of lines are kept.
	 */
	static final Graphics SCREEN = new Graphics() {
		public void setColor(int color) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			lines++;
		}

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
		}

		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		}
	};

	static void start(int level) {
		WorldRenderer.init();
		Game.newGame();
		// A level above 0 is loaded again after newGame; level 0 gets no extra load here.
		if (level > 0) {
			Game.level = level;
			Game.loadLevel();
		}
		// One tick and frame so that the tests see the state after the game's first update.
		run(1);
	}

	// ticks and frames; the first tick result that is not 0 (1 died, 2 won)
	static int run(int ticks) {
		for (int i = 0; i < ticks; i++) {
			int result = Game.tick();
			if (result != 0) {
				return result;
			}
			// Cleared just before each draw, so text and lines describe only the latest frame; a
			// tick that returns nonzero exits before this, leaving the previous frame's text.
			text.setLength(0);
			lines = 0;
			Game.draw(SCREEN);
		}
		return 0;
	}

	static void place(int x, int z, int angle) {
		Camera camera = WorldRenderer.camera;
		camera.x = x << 16;
		camera.z = z << 16;
		camera.angle = angle;
		// Zeroing the velocity keeps earlier movement from carrying the player off the placed
		// spot.
		camera.velocityX = camera.velocityZ = 0;
		// playerTile is looked up again so that it matches the new position.
		WorldRenderer.playerTile = WorldRenderer.world.tileAt(camera.x, camera.z);
	}

	static void key(int key, int action, boolean down) {
		Game.press(key, action, down);
	}

	static Unit find(int type) {
		Unit units[] = WorldRenderer.world.sprites;
		for (int i = 0; i < units.length; i++) {
			// Null slots are skipped; a type that is not present gives null, which the tests use
			// to check that a pickup was taken.
			if (units[i] != null && units[i].unitType == type) {
				return units[i];
			}
		}
		return null;
	}

	static Tile tile(int x, int z) {
		return WorldRenderer.world.tileAt(x << 16, z << 16);
	}
}
