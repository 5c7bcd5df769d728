package unnamed;

/**
 * Integer maths for CLDC, which has no floating point square root.
 */
public final class IntMath {

	/**
	 * Floor of the square root, by integer bisection of the result bits: 2500 gives 50, 2499
	 * gives 49. Zero or negative values give 0.
	 */
	public static int sqrt(int value) {
		int root = 0;
		// Bits 15 down to 0 cover every root that fits; each bit is kept while the square stays
		// within value.
		for (int bit = 1 << 15; bit > 0; bit >>= 1) {
			int next = root | bit;
			// 46340 is the largest root whose square fits in an int
			if (next <= 46340 && next * next <= value) root = next;
		}
		return root;
	}
}
