/*
 * Shared stateless transformation strategy that never modifies a child array in place:
 * arrayCloneIfNecessary always copies, and replacing a value node copies the array and puts, at
 * position i, a node created with the old node's path and children plus the new value and given
 * nearest parent.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.Arrays;

class ThreadSafeTransformations<T> extends Transformations<T> {

  private static final ThreadSafeTransformations<Object> INSTANCE = new ThreadSafeTransformations<>();
  
  @SuppressWarnings("unchecked")
  static <T> ThreadSafeTransformations<T> instance() {
    return (ThreadSafeTransformations<T>)INSTANCE;
  }
  
  protected ThreadSafeTransformations() {
    super(false);
  }

  @Override
  protected final Node[] arrayCloneIfNecessary(final Node[] ns) {
      return Arrays.copyOf(ns, ns.length);
  }
  
  @Override
  protected final Node[] arrayReplaceValueNode(
      final Index index,
      T value,
      final Node[] cs,
      final int i, 
      final ValueNode nearestParent,
      final ValueNode oldNode) {
    final Node[] result = Arrays.copyOf(cs, cs.length);
    result[i] = createNode(index, oldNode.path(), nearestParent, oldNode.children(), value);
    return result;
  }
}
