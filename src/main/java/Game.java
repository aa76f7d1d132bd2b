import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// The game: its rules per difficulty (0 easy, 1 normal, 2 hard), its state, sound and vibration,
// the start screen and the loop on a full-screen Canvas of the 240 x 288 view and the HUD below it.
public final class Game extends Canvas implements Runnable, CommandListener {

	// enemy health
	public static final int unitHealth1[] = {20, 30, 40};
	public static final int unitHealth2[] = {60, 80, 100};
	public static final int unitHealth3[] = {15, 20, 30};
	public static final int unitHealth4[] = {25, 35, 45};
	public static final int unitHealth5[] = {30, 40, 55};
	public static final int unitHealth6[] = {40, 60, 80};

	// enemy speed, 65536 is one unit a tick
	public static final int unitSpeed1[] = {65536, 98304, 131072};
	public static final int unitSpeed2[] = {49152, 65536, 98304};
	public static final int unitSpeed3[] = {98304, 131072, 163840};
	public static final int unitSpeed4[] = {65536, 98304, 131072};
	public static final int unitSpeed5[] = {81920, 114688, 147456};
	public static final int unitSpeed6[] = {49152, 81920, 114688};

	// what a pickup gives: ammo with a weapon or alone, health or armor
	public static final int pickupBullets[] = {15, 10, 8};
	public static final int pickupShells[] = {8, 6, 4};
	public static final int pickupRockets[] = {10, 8, 6};
	public static final int pickupCells[] = {20, 15, 10};
	public static final int pickupPistol[] = {30, 20, 15};
	public static final int pickupShotgun[] = {12, 8, 6};
	public static final int pickupRifle[] = {40, 30, 20};
	public static final int pickupMachineGun[] = {60, 40, 30};
	public static final int pickupLauncher[] = {15, 10, 8};
	public static final int pickupDynamite[] = {3, 2, 2};
	public static final int pickupPlasma[] = {40, 30, 20};
	public static final int pickupHealth[] = {25, 20, 15};
	public static final int pickupMedikit[] = {50, 40, 30};
	public static final int pickupArmor[] = {50, 40, 30};

	// damage dealt by the player's weapons
	public static final int knifeDamage[] = {20, 15, 10};
	public static final int pistolDamage[] = {12, 10, 8};
	public static final int shotgunDamage[] = {30, 25, 20};
	public static final int rocketDamage[] = {20, 16, 12};
	public static final int plasmaDamage[] = {25, 20, 16};

	// damage dealt by shots, by a blast at its centre and its loss per unit of distance (16.16)
	public static final int bulletDamage[] = {6, 8, 12};
	public static final int fireballDamage[] = {10, 14, 20};
	public static final int blastDamage[] = {150, 120, 100};
	public static final int blastFalloff[] = {65536, 65536, 65536};

	// damage dealt by the enemies whose attack flies no shot
	public static final int damage3003[] = {4, 6, 8};
	public static final int damage3004[] = {6, 8, 12};
	public static final int damage3005[] = {8, 10, 14};
	public static final int damage3006[] = {10, 14, 20};

	// enemy timings in ticks, and one chance in strafeChance of a step aside
	public static final int chaseTime[] = {40, 30, 20};
	public static final int aimTimeBase[] = {15, 10, 6};
	public static final int aimTimeRange[] = {10, 8, 6};
	public static final int idleTime[] = {30, 20, 10};
	public static final int strafeChance[] = {8, 6, 4};

	public static int level = 0;
	public static int previousLevel = 0;
	public static int hintFlags = 0;
	public static boolean showMap = false; // the automap
	public static int displayMode = 0;          // 1 brightens near surfaces while a weapon is drawn

	// the sprite frames of each unit type: one for a pickup or a decoration, and for an enemy
	// two walking frames, aim, attack, pain, dying and dead (3002 has no attack frame)
	private static final int frameTypes[] = {
		3001, 3002, 3003, 3004, 3005, 3006, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008,
		2010, 2012, 2013, 2014, 2015, 2024, 2047, 5, 13, 82, 10, 12, 59
	};
	/**
	 * frames[i] lists the frames of frameTypes[i], so the two tables must keep the same length and
	 * order.
	 */
	private static final byte frames[][] = {
		{-1, -2, -3, -4, -5, -6, -7}, {-8, -9, -10, -11, -12, -13}, {-14, -15, -16, -17, -18, -19, -20},
		{-21, -22, -23, -24, -25, -26, -27}, {-28, -29, -30, -31, -32, -33, -34}, {-35, -36, -37, -38, -39, -40, -41},
		{-42}, {-49}, {-50}, {-43}, {-52}, {-72}, {-48}, {-54}, {-53}, {-55}, {-56}, {-57}, {-58}, {-59}, {-60},
		{-61}, {-62}, {-63}, {-64}, {-65}, {-66}
	};
	// the shots, the charge and the dropped items that any level may show
	private static final byte effectFrames[] = {-43, -44, -45, -46, -47, -48, -51, -54, -71, -72};
	private static final byte BACKDROP = -100;
	/**
	 * A tick is 50 ms, so play aims at 20 ticks a second.
	 */
	private static final int TICK_MS = 50;
	/**
	 * There are six ticks between shots while fire is held, which is one shot every 300 ms.
	 */
	private static final int FIRE_DELAY = 6;
	private static final String weaponNames[] = {
		"knife", "pistol", "shotgun", "rifle", "machine gun", "launcher", "dynamite", "plasma"
	};

	private static Display display;
	private static Player player;
	private static int playerPriority;
	private static int score;
	private static int ticks;
	private static int fireDelay;
	private static boolean weaponKey;
	private static boolean playing;
	// the worlds of the levels that were left, by level: their units and the items dropped there
	private static Hashtable visited = new Hashtable();

	private MIDlet midlet;
	private Form menu;
	private ChoiceGroup difficultyChoice;
	private ChoiceGroup modeChoice;
	private Command startCommand;
	private Command exitCommand;
	private Thread thread;
	private boolean running = true;

	public Game(MIDlet midlet, Display display) {
		this.midlet = midlet;
		Game.display = display;
		// The view and the HUD are drawn at fixed pixels down to row 319, which takes the whole
		// screen.
		setFullScreenMode(true);
		WorldRenderer.init();
		menu = new Form("Shooter");
		difficultyChoice = new ChoiceGroup("Difficulty", Choice.EXCLUSIVE, new String[] {"easy", "normal", "hard"}, null);
		difficultyChoice.setSelectedIndex(WorldRenderer.difficulty, true);
		modeChoice = new ChoiceGroup("Display", Choice.EXCLUSIVE, new String[] {"normal", "night vision"}, null);
		modeChoice.setSelectedIndex(displayMode, true);
		menu.append(difficultyChoice);
		menu.append(modeChoice);
		startCommand = new Command("New game", Command.OK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 2);
		menu.addCommand(startCommand);
		menu.addCommand(exitCommand);
		menu.setCommandListener(this);
	}

	public final void showMenu() {
		display.setCurrent(menu);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			// The loop in run ends after its current sleep once running is false.
			running = false;
			midlet.notifyDestroyed();
		} else if (command == startCommand) {
			WorldRenderer.difficulty = difficultyChoice.getSelectedIndex();
			displayMode = modeChoice.getSelectedIndex();
			if (!newGame()) {
				// On failure the alert returns to the menu and no loop thread is started.
				display.setCurrent(new Alert("Shooter", "The level could not be loaded", null, AlertType.ERROR), menu);
				return;
			}
			display.setCurrent(this);
			// Only one loop thread is ever made. A later new game reuses it, as run keeps going
			// while running and only idles while playing is false.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	// starts level 0 with a new player
	public static synchronized boolean newGame() {
		WorldRenderer.resetGame();
		score = 0;
		level = 0;
		previousLevel = 0;
		showMap = false;
		fireDelay = 0;
		weaponKey = false;
		// Worlds kept from the last game must not come back in this one.
		visited.clear();
		playing = loadLevel();
		return playing;
	}

	// loads Game.level at player start WorldRenderer.startSpot, handing back the units and dropped items of a visited level
	public static boolean loadLevel() {
		GameWorld kept = (GameWorld)visited.get(new Integer(level));
		if (!WorldRenderer.loadLevel("/level" + level, kept == null)) {
			return false;
		}
		Unit units[] = WorldRenderer.world.sprites;
		// A level left before gives back its own units and pickups in place of the freshly loaded
		// ones, so kills and taken items stay as they were.
		if (kept != null) {
			units = WorldRenderer.world.sprites = kept.sprites;
			WorldRenderer.world.pickups = kept.pickups;
		}
		// Every level asks for these, as shots and drops may show anywhere.
		for (int i = 0; i < effectFrames.length; i++) {
			WorldRenderer.ensureSpriteTexture(effectFrames[i]);
		}
		WorldRenderer.ensureSpriteTexture(BACKDROP);
		for (int i = 0; i < units.length; i++) {
			// An empty slot, or a type with no frames, adds nothing.
			byte unitFrames[] = units[i] == null ? new byte[0] : framesOf(units[i].unitType);
			for (int j = 0; j < unitFrames.length; j++) {
				WorldRenderer.ensureSpriteTexture(unitFrames[j]);
				// Units of a kept world got their frames when that world was first loaded.
				if (kept == null) {
					units[i].addFrame((byte)0, unitFrames[j]);
				}
			}
		}
		if (!WorldRenderer.loadTextures("/walls", 1, "/sprites", 1)) {
			return false;
		}
		WorldRenderer.setBackdrop(BACKDROP);
		WorldRenderer.prepareLevel();
		return true;
	}

	private static byte[] framesOf(int unitType) {
		for (int i = 0; i < frameTypes.length; i++) {
			if (frameTypes[i] == unitType) {
				return frames[i];
			}
		}
		return new byte[0];
	}

	// one tick of play: 0 while playing, 1 when the player died, 2 when the last level was left
	public static synchronized int tick() {
		ticks++;
		// press latches the key with |=, so a tap between two ticks still changes the weapon once.
		if (weaponKey) {
			weaponKey = false;
			changeWeapon(WorldRenderer.nextWeapon(WorldRenderer.selectedWeapon));
		}
		// a weapon change to pendingWeapon takes weaponChangeTicks ticks
		if (WorldRenderer.weaponChanging && --WorldRenderer.weaponChangeTicks <= 0) {
			// This is reached on the eighth decrement after changeWeapon sets 8; a change started
			// by the weapon key is already counted once in its own tick.
			WorldRenderer.selectedWeapon = WorldRenderer.pendingWeapon;
			WorldRenderer.weaponChanging = false;
		}
		if (fireDelay > 0) {
			fireDelay--;
		}
		// The delay starts even when fire finds no ammo, and no shot goes off while a weapon
		// changes.
		if (WorldRenderer.fireHeld && fireDelay == 0 && !WorldRenderer.weaponChanging) {
			fire();
			fireDelay = FIRE_DELAY;
		}
		if (WorldRenderer.update()) {
			playing = false;
			return 1;
		}
		if (WorldRenderer.levelChange != 0) {
			// The world being left is stored under previousLevel before loadLevel replaces
			// WorldRenderer.world.
			visited.put(new Integer(previousLevel), WorldRenderer.world);
			if (!loadLevel()) {
				// A level that fails to load ends the game as won; this is how leaving the last
				// level is told.
				playing = false;
				return 2;
			}
		}
		return 0;
	}

	private static void changeWeapon(int weapon) {
		WorldRenderer.pendingWeapon = weapon;
		WorldRenderer.weaponChanging = true;
		// Eight ticks is 400 ms at 50 ms a tick.
		WorldRenderer.weaponChangeTicks = 8;
	}

	// every shot but the knife's takes one from its weapon's ammo
	private static void fire() {
		int weapon = WorldRenderer.selectedWeapon;
		int slot = ammoSlot(weapon);
		if (weapon != 0) {
			if (WorldRenderer.ammo[slot] <= 0) {
				return;
			}
			WorldRenderer.ammo[slot]--;
		}
		// Weapon 6 places a charge in place of a shot.
		if (weapon == 6) {
			WorldRenderer.world.placeCharge();
		} else {
			WorldRenderer.world.fireWeapon();
		}
		// Emptying a weapon starts the change to the previous one.
		if (weapon != 0 && WorldRenderer.ammo[slot] == 0) {
			changeWeapon(WorldRenderer.prevWeapon(weapon));
		}
	}

	// weapons 3 and 4 share the ammo of weapon 1
	private static int ammoSlot(int weapon) {
		// This also makes the HUD show weapon 1's count for weapons 3 and 4.
		return weapon == 3 || weapon == 4 ? 1 : weapon;
	}

	// the keys: UP, DOWN walk, LEFT, RIGHT turn, 4 and 6 step aside, 1 uses, FIRE and 5 fire,
	// 3 changes weapon, 7 shows the map
	public static void press(int key, int action, boolean down) {
		// Keys are tested before game actions and return early. On phones that map 4, 5 or 6 to
		// LEFT, FIRE or RIGHT, those keys strafe and fire here instead of turning.
		switch (key) {
			case KEY_NUM1:
				// This is latched: a release never clears it, so a tap between ticks is still
				// seen.
				WorldRenderer.useRequested |= down;
				return;
			case KEY_NUM3:
				weaponKey |= down;
				return;
			case KEY_NUM4:
				WorldRenderer.strafeLeft = down;
				return;
			case KEY_NUM5:
				// Both 5 and FIRE set fireHeld, and a release of either clears it.
				WorldRenderer.fireHeld = down;
				return;
			case KEY_NUM6:
				WorldRenderer.strafeRight = down;
				return;
			case KEY_NUM7:
				WorldRenderer.toggleMap |= down;
				return;
		}
		switch (action) {
			case UP:
				WorldRenderer.moveForward = down;
				break;
			case DOWN:
				WorldRenderer.moveBackward = down;
				break;
			case LEFT:
				WorldRenderer.turnLeft = down;
				break;
			case RIGHT:
				WorldRenderer.turnRight = down;
				break;
			case FIRE:
				WorldRenderer.fireHeld = down;
				break;
		}
	}

	protected void keyPressed(int keyCode) {
		press(keyCode, getGameAction(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		press(keyCode, getGameAction(keyCode), false);
	}

	public void run() {
		while (running) {
			// Each pass aims at TICK_MS. It sleeps at least 5 ms even when the tick ran over, so
			// other threads get time.
			long start = System.currentTimeMillis();
			if (playing) {
				int result = tick();
				repaint();
				// This waits for paint, so each tick's frame is on screen before the next tick
				// starts.
				serviceRepaints();
				if (result != 0) {
					// playing is false by now, so the loop only sleeps until a new game.
					String text = result == 1 ? "Game over" : "You won!";
					display.setCurrent(new Alert(text, text + "\nScore: " + score, null, AlertType.INFO), menu);
				}
			}
			long wait = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		// This takes the same lock as tick and newGame.
		synchronized (Game.class) {
			if (playing) {
				draw(g);
			}
		}
	}

	// the view, the automap over it while showMap is on, and the HUD below it
	public static void draw(Graphics g) {
		int bob = WorldRenderer.render(g, ticks);
		if (showMap) {
			Camera camera = WorldRenderer.camera;
			WorldRenderer.world.rotatePoints(camera.x, camera.z, camera.angle);
			WorldRenderer.world.drawMap(g);
		}
		int weapon = WorldRenderer.selectedWeapon;
		// the weapon: a plain block per weapon that bobs, lowered while it changes
		int lowered = WorldRenderer.weaponChanging ? WorldRenderer.weaponChangeTicks * 6 : 0;
		// Each weapon gets its own gray, e.g. weapon 2 gives 0x404040 + 0x404020 = 0x808060.
		g.setColor(weapon == 0 ? 0xc0c0c0 : 0x404040 + weapon * 0x202010);
		// A bob of 65536 moves the block 4 px across and 2 px down.
		g.fillRect(104 + (bob >> 14), 240 + lowered + (bob >> 15), 32, 48);
		g.setColor(0);
		// The HUD fills rows 288 to 319 under the view.
		g.fillRect(0, 288, 240, 32);
		g.setColor(0xffffff);
		g.drawString("Health " + WorldRenderer.health + "  Armor " + WorldRenderer.armor
				+ (WorldRenderer.keysHeld[0] ? "  Key 1" : "") + (WorldRenderer.keysHeld[1] ? "  Key 2" : ""),
				2, 289, Graphics.TOP | Graphics.LEFT);
		g.drawString(weaponNames[weapon] + (weapon == 0 ? "" : "  " + WorldRenderer.ammo[ammoSlot(weapon)]), 2, 304, Graphics.TOP | Graphics.LEFT);
		if (WorldRenderer.hudMessageTimer > 0) {
			String text = WorldRenderer.hudMessage;
			int y = 4;
			for (int bar = text.indexOf('|'); bar >= 0; bar = text.indexOf('|')) {
				g.drawString(text.substring(0, bar), 120, y, Graphics.TOP | Graphics.HCENTER);
				text = text.substring(bar + 1);
				y += 16;
			}
			g.drawString(text, 120, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// plays /soundN.wav; a sound of lower priority does not cut off one that is playing
	public static void playSound(int sound, boolean loop, int volume, int priority) {
		try {
			if (player != null) {
				// A sound of equal or higher priority replaces the playing one, and a sound that
				// has stopped is always replaced.
				if (player.getState() == Player.STARTED && playerPriority > priority) {
					return;
				}
				player.close();
				player = null;
			}
			// The path starts with '/', so the class used to look it up does not matter.
			player = Manager.createPlayer((new Object()).getClass().getResourceAsStream("/sound" + sound + ".wav"), "audio/x-wav");
			playerPriority = priority;
			player.realize();
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			if (loop) {
				// A loop count of -1 repeats the sound until the player is closed.
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
			// no audio device
			if (player != null) {
				player.close();
			}
			player = null;
		}
	}

	public static void vibrate(int ms) {
		// display is null until a Game has been built.
		if (display != null) {
			display.vibrate(ms);
		}
	}

	public static void addScore(int points) {
		score += points;
	}

	public static void collectGarbage() {
		System.gc();
	}
}
