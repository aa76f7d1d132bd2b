// The part of a wall that bounds one room (Doom's seg), seen from its front or back side.
public final class Edge {

	public Edge(short start, short end, short offset, boolean front, short wall) {
		startVertex = start;
		endVertex = end;
		textureOffset = offset;
		frontSide = front;
		wallIndex = wall;
	}

	public final void update(GameWorld world) {
		wall = world.walls[wallIndex & 0xffff];
	}

	public short startVertex;
	public short endVertex;
	public short textureOffset;
	public boolean frontSide;
	public Wall wall;
	private short wallIndex;
}
