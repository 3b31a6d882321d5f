package com.dortaria.diffusion.utils.math;

/**
 * Utility functions for maths.
 *
 */
public final class DiffusionMath {

	/**
	 * A private constructor so that you don't construct things.
	 */
	private DiffusionMath() {
	}

	/**
	 * Return the smallest power of two that is not less than {@code value}. If
	 * {@code value} is a power of two return {@code value}.
	 *
	 * @param value we want the next powerOf2 from this value.
	 *
	 * @return the next powerOf2.
	 */
	public static int findNextPowerOfTwo(final int value) {
		// 1 << 30 is the largest power of two an int holds, so larger values are rejected and so
		// are negatives.
		if (value < 0 || value > (1 << Integer.SIZE - 2)) {
			throw new IllegalArgumentException(Integer.toString(value));
		}
		// For 5, highestBit(4) is 3, giving 8. For 8, highestBit(7) is 3, giving 8. For 0,
		// highestBit(-1) is 32, and Java masks the shift distance to 0, giving 1.
		return 1 << highestBit(value - 1);
	}

	/**
	 * Return the smallest power of two that is not less than {@code value}. If
	 * {@code value} is a power of two return {@code value}.
	 *
	 * @param value we want the next powerOf2 from this value.
	 *
	 * @return the next powerOf2.
	 */
	public static long findNextPowerOfTwo(final long value) {
		if (value < 0 || value > (1L << Long.SIZE - 2)) {
			throw new IllegalArgumentException(Long.toString(value));
		}
		return 1L << (Long.SIZE - Long.numberOfLeadingZeros(value - 1));
	}

	/**
	 * Return the position, counting from one, of the highest set bit in
	 * {@code value}, or zero if no bit is set. Negative values return 32.
	 *
	 * @param value
	 *
	 * @return the highest bit in {@code value}
	 */
	public static int highestBit(final int value) {
		// For 5 (binary 101) this is 3, and for 0 it is 32 - 32 = 0.
		return Integer.SIZE - Integer.numberOfLeadingZeros(value);
	}

	/**
	 * Return the position, counting from one, of the highest set bit in
	 * {@code value}, or zero if no bit is set. Negative values return 64.
	 *
	 * @param value
	 *
	 * @return the highest bit in {@code value}
	 */
	public static int highestBit(final long value) {
		return Long.SIZE - Long.numberOfLeadingZeros(value);
	}

	/**
	 * Very quickly (and sloppily) find an approximate value for the square root of {@code value}. Note: This returns a power of 2 and as such can be up to 50%
	 * out. Only really suitable for arranging a hash table.
	 *
	 * @param value
	 * @return The value of the square root, or very close.
	 */
	public static int approximateSquareRoot(final long value) {
		if (value < 0) {
			throw new IllegalArgumentException(Long.toString(value));
		}
		if (value==0) {
			return 0;
		} else {
			// For 100, highestBit is 7 and 7 / 2 is 3, giving 8 against a true root of 10.
			return 1 << (highestBit(value) / 2);
		}
	}

	/**
	 * Very quickly (and sloppily) find an approximate value for the cube root of {@code value}. Note: This returns a power of 2 and as such can be
	 * up to 100% out. Only really suitable for arranging a hash table.
	 *
	 * @param value
	 * @return The value of the cube root, or very close.
	 */
	public static int approximateCubeRoot(final long value) {
		if (value < 0) {
			throw new IllegalArgumentException(Long.toString(value));
		}
		if (value==0) {
			return 0;
		} else {
			final int h = highestBit(value);
			// For 1000, h is 10 and 10 / 3 is 3, giving 8 against a true root of 10. For 7, h is
			// 3, giving 2.
			return 1 << (h / 3);
		}
	}

}
