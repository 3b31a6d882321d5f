/*
 * Immutable value naming a slice of a '/'-separated source path: how many leading parts to skip
 * and how many parts to keep. SourcePathProcessor copies both values and cuts the slice.
 */
package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * A {@link PathMapping} that maps the source path.
 */
@Immutable
final class SourcePathMapping extends PathMapping {

  private final int start;

  private final int length;

  SourcePathMapping(int start, int length) {
    this.start = start;
    // Any length below 1 is stored as -1, which extractSubPath reads as "the rest of the path".
    // This also lets 0 and negative lengths compare and hash equal.
    if (length < 1) {
      this.length = -1;
    }
    else {
      this.length = length;
    }
  }

  int getStart() {
    return start;
  }

  int getLength() {
    return length;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + length;
    result = prime * result + start;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SourcePathMapping)) {
      return false;
    }
    SourcePathMapping other = (SourcePathMapping) obj;
    return start == other.start && length == other.length;
  }

}
