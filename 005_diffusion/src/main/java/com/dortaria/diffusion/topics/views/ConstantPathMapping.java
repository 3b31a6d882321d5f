package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * A path mapping that is a constant fragment of the reference topic path.
 */
@Immutable
final class ConstantPathMapping extends PathMapping {
  private final String constant;

  ConstantPathMapping(String constant) {
    this.constant = constant;
  }

  String getConstant() {
    return constant;
  }

  @Override
  public int hashCode() {
    return constant.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ConstantPathMapping)) {
      return false;
    }
    return constant.equals(((ConstantPathMapping) obj).constant);
  }
}
