/*
 * Holds one world object: its world coordinates, a type code that picks health and speed from
 * difficulty-indexed tables in Game, and parallel lists of per-frame byte pairs read at the
 * current frame index. For drawing, position holds camera-space coordinates. project divides these
 * by depth (position.y) to get screen coordinates, and updateSizeA and updateSizeB scale sprite
 * sizes by the same depth. isNearerThan compares depths to order units.
 */
import java.util.Vector;

public final class Unit {

	public Unit(Vec3 world, int id, int type, int countdown) {
		this.world = world;
		position = new Point(0, 0);
		unitType = type;
		this.countdown = countdown;
		framesA = new Vector();
		framesB = new Vector();
		frame = 0;
		viewY = 0;
		spriteA = null;
		spriteB = null;
		widthA = 0;
		heightA = 0;
		widthB = 0;
		heightB = 0;
		health = 0;
		aiTimer = 0;
		aiState = -1;

		// Case 3001 has no break, so it falls into case 10 and also sets aiState to 0. Types 10
		// and 12 get aiState 0 but health 0, and any other type keeps aiState -1.
		switch (type) {
			case 3001:
				health = Game.unitHealth1[WorldRenderer.difficulty];
			case 10:
				aiState = 0;
				break;

			case 3002:
				health = Game.unitHealth2[WorldRenderer.difficulty];
				aiState = 0;
				break;

			case 3003:
				health = Game.unitHealth3[WorldRenderer.difficulty];
				aiState = 0;
				break;

			case 3004:
				health = Game.unitHealth4[WorldRenderer.difficulty];
				aiState = 0;
				break;

			case 3005:
				health = Game.unitHealth5[WorldRenderer.difficulty];
				aiState = 0;
				break;

			case 3006:
				health = Game.unitHealth6[WorldRenderer.difficulty];
				aiState = 0;
				break;

			case 12:
				aiState = 0;
				break;
		}
	}

	public final int getSpeed() {
		switch (unitType) {
			case 3001:
				return Game.unitSpeed1[WorldRenderer.difficulty];

			case 3002:
				return Game.unitSpeed2[WorldRenderer.difficulty];

			case 3003:
				return Game.unitSpeed3[WorldRenderer.difficulty];

			case 3004:
				return Game.unitSpeed4[WorldRenderer.difficulty];

			case 3005:
				return Game.unitSpeed5[WorldRenderer.difficulty];

			case 3006:
				return Game.unitSpeed6[WorldRenderer.difficulty];
		}
		// Any type without its own table gets 65536, which is 1 << 16.
		return 65536;
	}

	public final void addToRoom(GameWorld gw) {
		// The room is found from x and z alone; the height coordinate is not used.
		gw.roomAt(world.x, world.z).addUnit(this);
	}

	public final byte getFrameA() {
		// A frame outside the recorded range, such as -1 or a value past the end of the list,
		// yields 0 instead of throwing.
		if (frame > -1 && frame < framesA.size())
			return ((Byte)framesA.elementAt(frame)).byteValue();
		else
			return 0;
	}

	public final byte getFrameB() {
		if (frame > -1 && frame < framesB.size())
			return ((Byte)framesB.elementAt(frame)).byteValue();
		else
			return 0;
	}

	public final void addFrame(byte a, byte b) {
		// Both vectors always grow together, so one frame index reads a matching pair.
		framesA.addElement(new Byte(a));
		framesB.addElement(new Byte(b));
	}

	public final boolean isNearerThan(Unit unit) {
		// A smaller depth counts as nearer; equal depths return false.
		if (position.y < unit.position.y)
			return true;
		else
			return false;
	}

	public final boolean project() {
		// Positions at or behind the camera plane are rejected before any division, and x and
		// viewY are left as they were.
		if (position.y <= 0) {
			return false;
		} else {
			// 0x780000 is 120 << 16, and the product is taken in long so it cannot overflow before
			// the >> 16. x is overwritten in place, so a second call would project it again.
			position.x = (int)(Fixed.div(position.x, position.y) * 0x780000L >> 16);
			viewY = Fixed.div(viewY, position.y) * 120;
			return true;
		}
	}

	public final void updateSizeA() {
		// Subtracting 131072 (2 << 16) before >> 18 gives a quarter-scale size biased down by half
		// a pixel. If Fixed.div returns a 16.16 quotient, width 64 at depth 16 << 16 gives 4 <<
		// 16, and (31457280 - 131072) >> 18 = 119.
		widthA = Fixed.div(spriteA.width << 16, position.y) * 120 - 131072 >> 18;
		heightA = Fixed.div(spriteA.height << 16, position.y) * 120 - 131072 >> 18;
	}

	public final void updateSizeB() {
		// Adding 0x10000, half of 1 << 17, rounds the half-scale size to the nearest integer.
		widthB = Fixed.div(spriteB.width << 16, position.y) * 120 + 0x10000 >> 17;
		heightB = Fixed.div(spriteB.height << 16, position.y) * 120 + 0x10000 >> 17;
	}

	public Vec3 world;
	public Point position;
	public int unitType;
	public int countdown;
	private Vector framesA;
	private Vector framesB;
	public int frame;
	public int viewY;
	public IndexedTexture spriteA;
	public IndexedTexture spriteB;
	public int widthA;
	public int heightA;
	public int widthB;
	public int heightB;
	public int health;
	public int aiTimer;
	public int aiState;
}
