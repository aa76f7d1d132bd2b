// A node of the level's BSP tree (Doom's node): a partition line with a tree or a room on each side.
public final class Level {

	// the rooms collectVisible found, nearest first
	public static Room visibleRooms[];
	public static int visibleCount;

	public Level(int x, int y, int dx, int dy, int front, int back) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		frontIndex = front;
		backIndex = back;
	}

	// a child index with the high bit set is a room, otherwise a node
	public final void update(GameWorld world) {
		points = world.points;
		// The high bit marks a room, whose index is the low 15 bits; 0x8003 is room 3.
		if ((frontIndex & 0x8000) != 0) {
			frontRoom = world.rooms[frontIndex & 0x7fff];
		} else {
			frontNode = world.nodes[frontIndex];
		}
		if ((backIndex & 0x8000) != 0) {
			backRoom = world.rooms[backIndex & 0x7fff];
		} else {
			backNode = world.nodes[backIndex];
		}
	}

	// enters the tree from the root: each node takes the box of the map's region it holds
	public final void enter() {
		// The root box spans all points; Point.y holds the z coordinate.
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int i = 0; i < points.length; i++) {
			minX = Math.min(minX, points[i].x);
			minZ = Math.min(minZ, points[i].y);
			maxX = Math.max(maxX, points[i].x);
			maxZ = Math.max(maxZ, points[i].y);
		}
		enter(minX, minZ, maxX, maxZ);
	}

	private void enter(int x0, int z0, int x1, int z1) {
		minX = x0;
		minZ = z0;
		maxX = x1;
		maxZ = z1;
		enterChild(frontNode, true, x0, z0, x1, z1);
		enterChild(backNode, false, x0, z0, x1, z1);
	}

	// a partition along an axis cuts the box in two; the front holds the upper part when the
	// line points +z, or when it points -x
	private void enterChild(Level node, boolean front, int x0, int z0, int x1, int z1) {
		if (node == null) {
			return;
		}
		// upper is true when this child holds the part above or to the right of the line.
		boolean upper = front == (dx == 0 ? dy > 0 : dx < 0);
		// A diagonal line does not cut the box, so both children keep all of it.
		if (dx != 0 && dy != 0) {
			node.enter(x0, z0, x1, z1);
		} else if (dx == 0) {
			node.enter(upper ? x : x0, z0, upper ? x1 : x, z1);
		} else {
			node.enter(x0, upper ? y : z0, x1, upper ? z1 : y);
		}
	}

	// Doom's side test: the front is on the right of the partition line
	private boolean isFront(int px, int pz) {
		// The direction is taken in whole units, and the products fit in a long.
		long left = (long)(dy >> 16) * (px - x);
		long right = (long)(pz - y) * (dx >> 16);
		return right < left;
	}

	public final Room roomAt(int px, int pz) {
		Level node = this;
		// This only ends at a room, so every path down the tree must reach one.
		while (true) {
			boolean front = node.isFront(px, pz);
			Room room = front ? node.frontRoom : node.backRoom;
			if (room != null) {
				return room;
			}
			node = front ? node.frontNode : node.backNode;
		}
	}

	public final Tile tileAt(int px, int pz) {
		return roomAt(px, pz).getTile();
	}

	// adds the rooms the camera's tile can see, nearest first, leaving out the nodes behind the camera
	public final void collectVisible(Camera camera, Tile from) {
		int s = Fixed.sin(camera.angle);
		int c = Fixed.cos(camera.angle);
		// This is the box corner farthest along the view direction. When it is not ahead, the
		// whole box is behind the camera and skipped.
		long farthest = (long)((s >= 0 ? maxX : minX) - camera.x) * s + (long)((c >= 0 ? maxZ : minZ) - camera.z) * c;
		if (farthest <= 0) {
			return;
		}
		boolean front = isFront(camera.x, camera.z);
		// The camera's own side goes first, so rooms come out nearest first.
		collect(front ? frontNode : backNode, front ? frontRoom : backRoom, camera, from);
		collect(front ? backNode : frontNode, front ? backRoom : frontRoom, camera, from);
	}

	private static void collect(Level node, Room room, Camera camera, Tile from) {
		if (room == null) {
			node.collectVisible(camera, from);
		} else if (from.canSee(room.getTile())) {
			// visibleRooms must have space for every room that can pass.
			visibleRooms[visibleCount++] = room;
		}
	}

	private int x;
	private int y;
	private int dx;
	private int dy;
	private int frontIndex;
	private int backIndex;
	private Level frontNode;
	private Level backNode;
	private Room frontRoom;
	private Room backRoom;
	private Point points[];
	private int minX;
	private int minZ;
	private int maxX;
	private int maxZ;
}
