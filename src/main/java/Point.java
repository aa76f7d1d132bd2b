/**
 * Mutable pair of integer coordinates x and y, held in public fields.
 */
public final class Point {

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int x;
	public int y;
}
