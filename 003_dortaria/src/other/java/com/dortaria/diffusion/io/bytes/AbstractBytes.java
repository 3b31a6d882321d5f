/*
 * Gives every Bytes implementation hashCode and equals based on content, reading the bytes through
 * asInputStream, so instances holding the same byte sequence in different storage compare equal
 * and hash alike.
 */
package com.dortaria.diffusion.io.bytes;

/**
 * Base implementation class.
 */
abstract class AbstractBytes implements Bytes {

  @Override
  public final int hashCode() {
    // The hash starts from the length and folds in each unsigned byte as 31 * h + v; for bytes {1,
    // 2}: 2, then 63, then 1955.
    int result = length();

    final BytesInputStream is = asInputStream();
    try {
      for (;;) {
        final int value = is.read();
        if (value == -1) {
          break;
        }

        result = 31 * result + value;
      }
    }
    finally {
      is.close();
    }

    return result;
  }

  @Override
  public final boolean equals(final Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof Bytes)) {
      return false;
    }

    final Bytes other = (Bytes) o;
    if (length() != other.length()) {
      return false;
    }

    final BytesInputStream is1 = asInputStream();
    final BytesInputStream is2 = other.asInputStream();
    try {
      for (;;) {
        final int i = is1.read();
        final int j = is2.read();
        if (i != j) {
          return false;
        }
        // i equals j here, so -1 means both streams ended together.
        if (i == -1) {
          break;
        }
      }
    }
    finally {
      is1.close();
      is2.close();
    }

    return true;
  }

  @Override
  public String toString() {
    return "[" + length() + " bytes]";
  }

}
