// The player's eye: a Vec3 with a velocity in x and z.
public final class Camera extends Vec3 {

	public Camera(int x, int y, int z, int angle) {
		super(x, y, z, angle);
	}

	// accelerates side units to the right and forward units backwards (negative is ahead)
	public final void thrust(int side, int forward) {
		int s = Fixed.sin(angle);
		int c = Fixed.cos(angle);
		velocityX += Fixed.mul(side, c) - Fixed.mul(forward, s);
		velocityZ -= Fixed.mul(side, s) + Fixed.mul(forward, c);
	}

	// turns the heading by turn, kept within one full turn
	public final void rotate(int pitch, int roll, int turn) {
		angle = (angle + turn) % 411775;
		if (angle < 0) {
			angle += 411775;
		}
	}

	public final void moveStep() {
		x += velocityX;
		z += velocityZ;
	}

	public final void moveHalfStep() {
		x += velocityX >> 1;
		z += velocityZ >> 1;
	}

	// multiplies the velocities by the 16.16 factors of their axes
	public final void damp(int factorX, int factorY, int factorZ, int factorTurn) {
		velocityX = Fixed.mul(velocityX, factorX);
		velocityZ = Fixed.mul(velocityZ, factorZ);
	}

	public final void set(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		angle = v.angle;
	}

	public int velocityX;
	public int velocityZ;
}
