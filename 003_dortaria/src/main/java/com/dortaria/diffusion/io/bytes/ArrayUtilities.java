package com.dortaria.diffusion.io.bytes;

/**
 * Utility methods for handling arrays.
 *
 */
final class ArrayUtilities {

  private ArrayUtilities() {
  }

  /**
   * Check a range defined by an offset/length combination to see if it is
   * within valid bounds.
   *
   * @param array to use to check bounds against
   * @param offset starting location
   * @param length to check
   * @throws IndexOutOfBoundsException If offset/length combination is
   *           outside the bounds of the array
   */
  public static void checkBounds(final byte[] array, final int offset, final int length) {
    // Comparing offset with array.length - length avoids an int overflow that offset + length
    // could hit; a null array throws NullPointerException.
    if (offset < 0 || length < 0 || offset > array.length - length) {
      throw new IndexOutOfBoundsException();
    }
  }

}
