/*
 * Checks Camera and Vec3 motion against worked 16.16 numbers: heading 0 moves along +z, a quarter
 * turn moves along +x, and angles wrap into 0..411775.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class CameraTest {
	@Test public void thrustMovesAlongHeading() {
		Camera c = new Camera(0, 0, 0, 0);
		c.thrust(0, -(3 << 16));
		c.moveStep();
		assertEquals(0, c.x);
		assertEquals(3 << 16, c.z);
		c.moveHalfStep();
		// The half step adds 98304 to the 196608 already moved, giving 294912.
		assertEquals(9 << 15, c.z);
		c = new Camera(0, 0, 0, 102943);
		c.thrust(0, -(3 << 16));
		c.moveStep();
		assertEquals(3 << 16, c.x, 4);
		assertEquals(0, c.z, 4);
		c = new Camera(0, 0, 0, 0);
		c.thrust(1 << 16, 0);
		assertEquals(1 << 16, c.velocityX);
		assertEquals(0, c.velocityZ);
	}

	@Test public void dampPerAxis() {
		Camera c = new Camera(0, 0, 0, 0);
		c.velocityX = 400;
		c.velocityZ = -400;
		c.damp(32768, 65536, 16384, 0);
		assertEquals(200, c.velocityX);
		assertEquals(-100, c.velocityZ);
	}

	@Test public void rotateWraps() {
		Camera c = new Camera(0, 0, 0, 0);
		c.rotate(0, 0, -4500);
		// -4500 % 411775 stays -4500, so one full turn is added; 407275 + 5000 then wraps to 500.
		assertEquals(411775 - 4500, c.angle);
		c.rotate(0, 0, 5000);
		assertEquals(500, c.angle);
	}

	@Test public void vec3Move() {
		Vec3 v = new Vec3(0, 0, 0, 0);
		v.move(1 << 16, -1048576);
		assertEquals(1 << 16, v.x);
		assertEquals(1048576, v.z);
	}
}
