/*
 * Checks the 16.16 helpers with exact or near values: trig at zero and a quarter turn, the wrap of
 * large angles, products, clamped quotients, lengths and the bisection atan.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class FixedTest {
	static final int T = 411775, Q = 102943, ONE = 65536;

	@Test public void sinCosAndWrap() {
		assertEquals(0, Fixed.sin(0));
		assertEquals(ONE, Fixed.cos(0));
		assertEquals(ONE, Fixed.sin(Q), 1);
		assertEquals(0, Fixed.cos(Q), 1);
		// many turns ahead: exact, only the wrap keeps the error away
		assertEquals(Fixed.sin(30000), Fixed.sin(30000 + 5000 * T));
		assertEquals(Fixed.cos(30000), Fixed.cos(30000 + 5000 * T));
		// Negative angles keep their sign under %, so these compare sin of different doubles and
		// allow one unit of truncation.
		assertEquals(Fixed.sin(T - 30000), Fixed.sin(-30000), 1);
		assertEquals(Fixed.cos(T - 30000), Fixed.cos(-30000 - 5000 * T), 1);
	}

	@Test public void mulAndDiv() {
		assertEquals(20000 << 16, Fixed.mul(-200 << 16, -100 << 16));
		assertEquals(-6 << 16, Fixed.mul(-2 << 16, 3 << 16));
		assertEquals(-98304, Fixed.div(3 << 16, -2 << 16));
		// 1 << 30 shifted by 16 is 2^46, far past int range, so the quotient clamps.
		assertEquals(Integer.MAX_VALUE, Fixed.div(1 << 30, 1));
		assertEquals(Integer.MIN_VALUE, Fixed.div(-(1 << 30), 1));
		assertEquals(Integer.MIN_VALUE, Fixed.div(1 << 30, -1));
		assertEquals(Integer.MAX_VALUE, Fixed.div(5, 0));
		assertEquals(Integer.MIN_VALUE, Fixed.div(-5, 0));
	}

	@Test public void lengthAndAtan() {
		assertEquals(5 << 16, Fixed.length(3 << 16, -4 << 16));
		assertEquals(30000 << 16, Fixed.length(-30000 << 16, 0));
		assertEquals(0, Fixed.atan(0), 1);
		assertEquals(T / 8, Fixed.atan(ONE), 3);
		assertEquals(Q, Fixed.atan(Integer.MAX_VALUE), 3);
	}
}
