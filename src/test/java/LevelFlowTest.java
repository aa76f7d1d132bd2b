/*
 * Drives the Game through whole level changes using the Session helpers: walking onto exits,
 * pressing use, picking up the items each mission asks for, and reading Game.level, the camera and
 * the HUD message afterwards. Each test starts its own game, so no state carries between tests
 * except what the Game keeps across level loads, such as taken pickups and dropped items.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// Exits, going back, the missions and the end, through the Game.
public class LevelFlowTest {
	static final int NORTH = 0, SOUTH = 205887;

	/**
	 * Presses key 1 and runs one tick so the press is handled. The key is never released here, so
	 * each call is a fresh press.
	 */
	static void use() {
		Session.key(Canvas.KEY_NUM1, 0, true);
		Session.run(1);
	}

	/**
	 * Positions are given in whole units and shifted into 16.16 fixed point, so the camera must
	 * stand exactly on a level's start point; for example, 128 becomes 8388608.
	 */
	static void assertAt(int level, int x, int z) {
		assertEquals(level, Game.level);
		assertEquals(x << 16, WorldRenderer.camera.x);
		assertEquals(z << 16, WorldRenderer.camera.z);
	}

	@Test public void exitLoadsTheNextLevelAndGoingBackKeepsWhatWasTaken() {
		Session.start(0);
		Session.place(60, 170, NORTH); // the pistol
		Session.run(1);
		Unit enemy = Session.find(3001);
		enemy.aiState = -1; // dead, with its item dropped as update does
		WorldRenderer.world.dropPickup(enemy);
		// Standing on level 0's exit, one use loads level 1.
		Session.place(128, 948, NORTH);
		use();
		assertAt(1, 128, 40); // tag 1: start 1
		Session.place(60, 200, NORTH); // the rifle
		Session.run(1);
		assertNull(Session.find(2003));
		// Stands at level 1's near end facing back, so the use leads to level 0 again.
		Session.place(128, 12, SOUTH);
		use();
		assertAt(0, 128, 900); // tag 2: start 2, beside level 0's exit
		assertNull(Session.find(2001));
		assertNotNull(Session.find(2007));
		// The enemy object was found before leaving level 0 and is still used after the return.
		Session.place(enemy.world.x >> 16, enemy.world.z >> 16, NORTH); // its item is still there
		Session.run(1);
		assertTrue(WorldRenderer.weaponOwned[5]);
		Session.place(128, 948, NORTH);
		use();
		assertAt(1, 128, 40);
		assertNull(Session.find(2003));
		assertNotNull(Session.find(2010));
	}

	@Test public void level3WantsTheSniperRifle() {
		Session.start(3);
		Session.place(32, 224, NORTH);
		Session.run(1);
		assertEquals("get the sniper rifle!", WorldRenderer.hudMessage);
		assertEquals(3, Game.level);
		Session.place(450, 128, NORTH);
		Session.run(1);
		// Back at the same spot with the rifle taken; the level now changes instead of showing the
		// message.
		Session.place(32, 224, NORTH);
		Session.run(2);
		assertEquals(4, Game.level);
	}

	@Test public void level4EndsWithDynamiteOnTheWall() {
		Session.start(4);
		Session.place(128, 544, NORTH);
		Session.run(1);
		assertEquals("i think that's the wall|she mentioned", WorldRenderer.hudMessage);
		assertEquals(4, Game.level);
		Session.place(200, 60, NORTH); // the dynamite, which is drawn at once
		// Nine ticks give the switch to the new weapon time to finish.
		Session.run(9);
		assertEquals(6, WorldRenderer.selectedWeapon);
		Session.place(128, 530, NORTH);
		Session.key(0, Canvas.FIRE, true);
		Session.run(1);
		Session.key(0, Canvas.FIRE, false);
		// Moves far from the wall before the blast, so all 105 ticks return 0 instead of a death
		// result.
		Session.place(128, 40, NORTH);
		assertEquals(0, Session.run(105));
		assertEquals(5, Game.level);
	}

	@Test public void missionItemsEndLevels5And6() {
		Session.start(5);
		Session.place(128, 600, NORTH);
		Session.run(2);
		assertEquals(6, Game.level);
		Unit boss = Session.find(3002);
		// The boss is left at 1 health and the pistol is granted with 3 rounds so the shots kill
		// it quickly.
		boss.health = 1;
		WorldRenderer.weaponOwned[1] = true;
		WorldRenderer.selectedWeapon = 1;
		WorldRenderer.ammo[1] = 3;
		Session.place(boss.world.x >> 16, (boss.world.z >> 16) - 100, NORTH);
		Session.key(0, Canvas.FIRE, true);
		Session.run(10);
		Session.key(0, Canvas.FIRE, false);
		assertEquals(-1, boss.aiState);
		Session.place(boss.world.x >> 16, boss.world.z >> 16, NORTH); // the weapon it dropped
		Session.run(2);
		assertEquals(7, Game.level);
		assertTrue(WorldRenderer.weaponOwned[7]);
	}

	@Test public void level7ExitWantsDynamiteAndEndsTheGame() {
		Session.start(7);
		Session.place(128, 500, NORTH);
		use();
		assertEquals("we'll need some dynamite|maybe i should look for some", WorldRenderer.hudMessage);
		Session.place(200, 60, NORTH);
		Session.run(1);
		Session.place(128, 500, NORTH);
		Session.key(Canvas.KEY_NUM1, 0, true);
		// The press is made without a following draw, since run returns on the tick that reports
		// the win.
		assertEquals(2, Session.run(1)); // won: there is no level 8
	}
}
