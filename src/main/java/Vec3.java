// A position with a heading; a unit at angle a faces (sin a, cos a) in (x, z).
public class Vec3 {

	public Vec3(int x, int y, int z, int angle) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}

	// moves side units to the right and forward units backwards (negative is ahead)
	public final void move(int side, int forward) {
		int s = Fixed.sin(angle);
		int c = Fixed.cos(angle);
		// At angle 0, move(1.0, -16.0) gives x +1.0 and z +16.0.
		x += Fixed.mul(side, c) - Fixed.mul(forward, s);
		z -= Fixed.mul(side, s) + Fixed.mul(forward, c);
	}

	public int x;
	public int y;
	public int z;
	public int angle;
}
