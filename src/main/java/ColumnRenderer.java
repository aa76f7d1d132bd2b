// Queues the floor and ceiling spans found while the walls are drawn, and draws them once the view is set.
public final class ColumnRenderer {

	public ColumnRenderer() {
		startX = new short[1024];
		endX = new short[1024];
		tileIds = new short[1024];
		rows = new short[1024];
	}

	public final void reset() {
		// Only the count is cleared; the arrays keep their grown size for the next frame.
		count = 0;
	}

	public final void addSpan(short x1, short x2, short tileId, int row) {
		// The four arrays share one index and grow together by doubling when full, so a span's
		// fields always sit at the same index; 1024 spans become 2048.
		if (count == rows.length) {
			startX = grow(startX);
			endX = grow(endX);
			tileIds = grow(tileIds);
			rows = grow(rows);
		}
		startX[count] = x1;
		endX[count] = x2;
		tileIds[count] = tileId;
		rows[count] = (short)row;
		count++;
	}

	// draws the queued spans: rows below the horizon are floor, rows above it ceiling
	public final void drawSpans(int sin, int cos, int x, int z) {
		Tile tiles[] = WorldRenderer.world.tiles;
		for (int i = 0; i < count; i++) {
			Tile tile = tiles[tileIds[i]];
			int row = rows[i];
			// Row 144 is the horizon of the 288-row view; a span on that row takes the ceiling.
			RotatedTexture texture = row > 144 ? tile.floorTexture : tile.ceilingTexture;
			int distance = row > 144 ? tile.floorProjection : tile.ceilingProjection;
			WorldRenderer.drawFloorSpan(startX[i], endX[i], row, texture.pixels, texture.colors,
					tile.light, sin, cos, x, distance, z);
		}
	}

	private static short[] grow(short values[]) {
		short larger[] = new short[values.length * 2];
		System.arraycopy(values, 0, larger, 0, values.length);
		return larger;
	}

	private short startX[];
	private short endX[];
	private short tileIds[];
	private short rows[];
	private int count;
}
