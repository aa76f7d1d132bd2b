import java.util.Vector;

public final class Unit {

	public Unit(Vec3 world, int id, int type, int teamColor) {
		Unit u = this;
		int[] scaleTable = null;
		this.world = world;
		position = new Point(0, 0);
		unitType = type;
		team = teamColor;
		pathX = new Vector();
		pathY = new Vector();
		pathIndex = 0;
		heading = 0;
		spriteA = null;
		spriteB = null;
		screenX = 0;
		u.screenY = 0;
		shadowX = 0;
		shadowY = 0;
		scale = 0;
		state = 0;
		turnState = -1;

		switch (type) {
			case 3001:
				scaleTable = Game.unitScales1;
				u.scale = scaleTable[WorldRenderer.difficulty];
			case 10:
				u.turnState = 0;
				break;

			case 3002:
				scaleTable = Game.unitScales2;
				u.scale = scaleTable[WorldRenderer.difficulty];
				u.turnState = 0;
				break;

			case 3003:
				scaleTable = Game.unitScales3;
				u.scale = scaleTable[WorldRenderer.difficulty];
				u.turnState = 0;
				break;

			case 3004:
				scaleTable = Game.unitScales4;
				u.scale = scaleTable[WorldRenderer.difficulty];
				u.turnState = 0;
				break;

			case 3005:
				scaleTable = Game.unitScales5;
				u.scale = scaleTable[WorldRenderer.difficulty];
				u.turnState = 0;
				break;

			case 3006:
				scaleTable = Game.unitScales6;
				u.scale = scaleTable[WorldRenderer.difficulty];
				u.turnState = 0;
				break;

			case 12:
				u.turnState = 0;
				break;
		}
	}

	public final int getScale() {
		switch (unitType) {
			case 3001:
				return Game.unitFactors1[WorldRenderer.difficulty];

			case 3002:
				return Game.unitFactors2[WorldRenderer.difficulty];

			case 3003:
				return Game.unitFactors3[WorldRenderer.difficulty];

			case 3004:
				return Game.unitFactors4[WorldRenderer.difficulty];

			case 3005:
				return Game.unitFactors5[WorldRenderer.difficulty];

			case 3006:
				return Game.unitFactors6[WorldRenderer.difficulty];
		}
		return 65536;
	}

	public final void accept(GameWorld gw) {
		gw.floorAt(world.x, world.z).addUnit(this);
	}

	public final byte getPathX() {
		if (pathIndex > -1 && pathIndex < pathX.size())
			return ((Byte)pathX.elementAt(pathIndex)).byteValue();
		else
			return 0;
	}

	public final byte getPathY() {
		if (pathIndex > -1 && pathIndex < pathY.size())
			return ((Byte)pathY.elementAt(pathIndex)).byteValue();
		else
			return 0;
	}

	public final void addPathPoint(byte x, byte y) {
		pathX.addElement(new Byte(x));
		pathY.addElement(new Byte(y));
	}

	public final boolean isSlowerThan(Unit unit) {
		if (position.y < unit.position.y)
			return true;
		else
			return false;
	}

	public final boolean stepPosition() {
		if (position.y <= 0) {
			return false;
		} else {
			int fixed = (int)(Fixed.div(position.x, position.y) * 0x780000L >> 16);
			position.x = fixed;
			heading = Fixed.div(heading, position.y) * 120;
			return true;
		}
	}

	public final void updateScreenPosition() {
		screenX = Fixed.div(spriteA.width << 16, position.y) * 120 - 131072 >> 18;
		screenY = Fixed.div(spriteA.height << 16, position.y) * 120 - 131072 >> 18;
	}

	public final void updateShadowPosition() {
		shadowX = Fixed.div(spriteB.width << 16, position.y) * 120 + 0x10000 >> 17;
		shadowY = Fixed.div(spriteB.height << 16, position.y) * 120 + 0x10000 >> 17;
	}

	public Vec3 world;
	public Point position;
	public int unitType;
	public int team;
	private Vector pathX;
	private Vector pathY;
	public int pathIndex;
	public int heading;
	public IndexedTexture spriteA;
	public IndexedTexture spriteB;
	public int screenX;
	public int screenY;
	public int shadowX;
	public int shadowY;
	public int scale;
	public int state;
	public int turnState;
}
