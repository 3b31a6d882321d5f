package com.dortaria.diffusion.topics.collections;

/**
 * A low-level transformation of the hierarchy.
 */
@FunctionalInterface
interface Transformation {

  /**
   * Transform the hierarchy.
   *
   * @return the new roots of the hierarchy
   */
  Node[] apply(Root root, Index index);
}
