// 16.16 fixed point arithmetic. Angles are radians in 16.16: 411775 is a full turn.
public final class Fixed {

	public static int sin(int a) {
		// The remainder keeps the argument within one turn, so the double stays precise after many
		// turns; a negative angle stays negative, which Math.sin takes as is.
		return (int)(Math.sin((a % 411775) / 65536.0) * 65536.0);
	}

	public static int cos(int a) {
		return (int)(Math.cos((a % 411775) / 65536.0) * 65536.0);
	}

	public static int mul(int a, int b) {
		// The product is taken in long before the shift: 2.0 * 3.0 is 131072 * 196608 >> 16 =
		// 393216, which is 6.0.
		return (int)((long)a * b >> 16);
	}

	// clamps to Integer.MAX_VALUE / MIN_VALUE when the result overflows or b is 0
	public static int div(int a, int b) {
		if (b == 0) {
			return a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		}
		// Shifting in long keeps a's top bits: 3.0 / -2.0 gives -98304, which is -1.5.
		long q = ((long)a << 16) / b;
		if (q > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else if (q < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int)q;
	}

	public static int length(int x, int y) {
		return (int)Math.sqrt((double)x * x + (double)y * y);
	}

	// the angle in 0..102943 whose tangent is the 16.16 slope, found by bisection
	public static int atan(int slope) {
		int low = 0;
		int high = 102943;
		while (low < high) {
			// Rounding mid up makes low = mid always move, so the loop ends.
			int mid = (low + high + 1) >> 1;
			// This tests tan(mid) <= slope without dividing; cos stays positive below a quarter
			// turn, so the comparison keeps its sense.
			if (((long)sin(mid) << 16) <= (long)slope * cos(mid)) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return low;
	}
}
