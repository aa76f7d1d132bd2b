/*
 * Exercises single gameplay rules through full ticks and frames: using doors and lifts, keys,
 * pickups, weapon switching and ammo, enemy death and drops, shots, damage, dynamite, and the text
 * and lines that a frame draws. Most tests set up state by writing straight into WorldRenderer's
 * static fields and then let Session.run show the outcome. Tick counts here reflect how long
 * doors, weapon switches and blasts take.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// Using, pickups, weapons, enemies, damage, the HUD and the automap, through the Game.
public class PlayTest {
	/**
	 * Headings in the units that Camera.angle takes; the tests rely on NORTH facing toward growing
	 * z.
	 */
	static final int NORTH = 0, EAST = 102943, SOUTH = 205887, WEST = 308832;

	@Test public void doorOpensAndClosesAgain() {
		Session.start(0);
		Session.place(128, 240, NORTH);
		Session.key(Canvas.KEY_NUM1, 0, true);
		Session.run(70);
		// A ceiling of 128 on the door tile means it is open; after 200 more ticks it is back at
		// 0, closed.
		assertEquals(128, Session.tile(128, 264).ceiling);
		Session.run(200);
		assertEquals(0, Session.tile(128, 264).ceiling);
	}

	@Test public void keyDoorsWantTheirKey() {
		Session.start(2);
		Session.place(128, 240, NORTH);
		Session.key(Canvas.KEY_NUM1, 0, true);
		Session.run(1);
		assertEquals("oh, i need a key...", WorldRenderer.hudMessage);
		// Holding key 1 alone gives a different message, so this door asks for some other key.
		WorldRenderer.keysHeld[1] = true;
		Session.key(Canvas.KEY_NUM1, 0, true);
		Session.run(1);
		assertEquals("oops, i need another key...", WorldRenderer.hudMessage);
		Session.place(40, 200, NORTH); // key 5
		Session.run(1);
		Session.place(128, 240, NORTH);
		Session.key(Canvas.KEY_NUM1, 0, true);
		Session.run(70);
		assertEquals(128, Session.tile(128, 264).ceiling);
		// Restarting reinitialises WorldRenderer and starts a new game, which must clear every
		// held key.
		Session.start(2); // a new game starts with no key
		assertFalse(WorldRenderer.keysHeld[0] || WorldRenderer.keysHeld[1]);
	}

	@Test public void liftHintAndRide() {
		Session.start(0);
		Session.place(290, 544, WEST); // on the lift, against the platform's switch wall
		Session.key(0, Canvas.UP, true);
		// Walking into the switch wall for 60 ticks is what brings up the hint.
		Session.run(60);
		assertEquals("press 1 to move the lift", WorldRenderer.hudMessage);
		Session.key(Canvas.KEY_NUM1, 0, true);
		Session.run(20);
		// After 20 ticks the lift tile has reached the platform height of 32.
		assertEquals(32, Session.tile(290, 544).floor);
		Session.run(20);
		Session.key(0, Canvas.UP, false);
		assertEquals(32, WorldRenderer.playerTile.floor);
		assertTrue(WorldRenderer.camera.x < 256 << 16); // walked onto the platform
	}

	@Test public void weaponPickupChangesWeaponAndKey3ChangesBack() {
		Session.start(0);
		Session.place(60, 170, NORTH);
		Session.run(1);
		// The ammo arrives on the pickup tick, but the weapon in hand changes only after 8 more
		// ticks.
		assertEquals(20, WorldRenderer.ammo[1]);
		assertEquals(0, WorldRenderer.selectedWeapon);
		Session.run(8);
		assertEquals(1, WorldRenderer.selectedWeapon);
		Session.key(Canvas.KEY_NUM3, 0, true);
		Session.run(9);
		assertEquals(0, WorldRenderer.selectedWeapon);
	}

	@Test public void healthPickupOnlyWhenHurt() {
		Session.start(0);
		Session.place(560, 300, NORTH);
		Session.run(1);
		assertNotNull(Session.find(2014));
		WorldRenderer.health = 90;
		Session.run(1);
		assertNull(Session.find(2014));
		assertEquals(100, WorldRenderer.health);
	}

	@Test public void firingTakesAmmoAndThereIsNoShotWithout() {
		Session.start(0);
		Session.place(60, 170, NORTH); // the pistol
		Session.run(9);
		Session.key(0, Canvas.FIRE, true);
		Session.run(30);
		// Holding FIRE for 30 ticks used 5 of the 20 rounds.
		assertEquals(15, WorldRenderer.ammo[1]);
		WorldRenderer.ammo[1] = 1;
		Session.run(1);
		Session.key(0, Canvas.FIRE, false);
		assertEquals(0, WorldRenderer.ammo[1]);
		Session.run(9);
		// Once the ammo runs out, the game switches away within 9 ticks.
		assertEquals(0, WorldRenderer.selectedWeapon); // the empty pistol gave way to the knife
		WorldRenderer.selectedWeapon = 1;
		Unit enemy = Session.find(3003);
		Session.place(enemy.world.x >> 16, (enemy.world.z >> 16) - 40, NORTH);
		int health = enemy.health;
		// Key 5 also fires; with the pistol forced back in hand and 0 rounds, 12 ticks must
		// neither hurt the enemy nor drive the ammo below zero.
		Session.key(Canvas.KEY_NUM5, 0, true);
		Session.run(12);
		Session.key(Canvas.KEY_NUM5, 0, false);
		assertEquals(health, enemy.health);
		assertEquals(0, WorldRenderer.ammo[1]);
	}

	@Test public void enemyDiesAndDropsItsItem() {
		Session.start(0);
		Unit enemy = Session.find(3001);
		enemy.health = 1;
		WorldRenderer.selectedWeapon = 1;
		WorldRenderer.ammo[1] = 5;
		Session.place(700, 480, EAST);
		Session.key(0, Canvas.FIRE, true);
		Session.run(2);
		Session.key(0, Canvas.FIRE, false);
		// With health 1, two ticks of fire put the enemy into state 6, which appears to be dying.
		assertEquals(6, enemy.aiState);
		Session.run(6);
		// Six more ticks finish the death: state -1 and frame 6, the frame LevelZeroTest reads as
		// dead.
		assertEquals(-1, enemy.aiState);
		assertEquals(6, enemy.frame);
		Session.place(enemy.world.x >> 16, enemy.world.z >> 16, EAST);
		Session.run(1);
		assertTrue(WorldRenderer.weaponOwned[5]);
	}

	@Test public void shotHitsTheNearestUnitOnItsLine() {
		Session.start(4);
		Unit enemy = Session.find(3003); // agent Anna stands further on, on the same line
		enemy.world.x = 128 << 16;
		enemy.world.z = 400 << 16;
		int health = enemy.health;
		WorldRenderer.selectedWeapon = 1;
		WorldRenderer.ammo[1] = 5;
		// From z 470 facing SOUTH the line runs toward smaller z, through the moved enemy at z 400
		// before reaching anyone beyond it.
		Session.place(128, 470, SOUTH);
		Session.key(0, Canvas.FIRE, true);
		Session.run(1);
		Session.key(0, Canvas.FIRE, false);
		assertTrue(enemy.health < health);
	}

	@Test public void enemiesHurtThePlayer() {
		Session.start(0);
		Unit enemy = Session.find(3003);
		Session.place(enemy.world.x >> 16, (enemy.world.z >> 16) - 50, NORTH);
		int i = 0;
		// Waits up to 400 ticks for the first hit; the counter only bounds the loop if no hit ever
		// lands.
		while (WorldRenderer.health == 100 && i++ < 400) {
			Session.run(1);
		}
		assertTrue(WorldRenderer.health < 100);
		// a shot from an enemy straight ahead, on the player's own x line, flies at the player
		Unit shooter = Session.find(3001);
		Session.place(shooter.world.x >> 16, (shooter.world.z >> 16) - 80, NORTH);
		WorldRenderer.health = 100;
		// Fires on the shooter's behalf with no tick, then advances only the effects six times, so
		// the shot alone has to reach the player.
		WorldRenderer.world.fireShot(shooter.world, WorldRenderer.world.tileAt(shooter.world.x, shooter.world.z));
		for (i = 0; i < 6; i++) {
			WorldRenderer.world.updateEffects();
		}
		assertTrue(WorldRenderer.health < 100);
	}

	@Test public void dynamiteBlastKillsThePlayerBesideIt() {
		Session.start(0);
		WorldRenderer.selectedWeapon = 6;
		WorldRenderer.ammo[6] = 1;
		Session.place(128, 100, NORTH);
		Session.key(Canvas.KEY_NUM5, 0, true);
		Session.run(1);
		Session.key(Canvas.KEY_NUM5, 0, false);
		// The blast comes between ticks 99 and 103 after the throw; run returns 1 on the tick the
		// player dies.
		assertEquals(0, Session.run(98));
		assertEquals(1, Session.run(5)); // game over
		assertEquals(0, WorldRenderer.health);
	}

	@Test public void hudAndAutomap() {
		Session.start(0);
		Session.place(300, 300, NORTH);
		WorldRenderer.hudMessage = "find the wall|and blow it up";
		WorldRenderer.hudMessageTimer = 5;
		Session.run(1);
		String hud = Session.text.toString();
		// Session.text holds only the strings drawn in the last frame, one per line, so the HUD
		// lines must appear in this order.
		assertTrue(hud.indexOf("Health 100  Armor 0\nknife\n") >= 0);
		assertTrue(hud.indexOf("find the wall\nand blow it up\n") >= 0);
		// Without the automap, the frame draws no lines at all.
		assertEquals(0, Session.lines);
		Session.key(Canvas.KEY_NUM7, 0, true);
		Session.run(1);
		assertTrue(Game.showMap);
		assertTrue(Session.lines > 3);
	}
}
