/*
 * Transformation strategy in which each value node carries a link to its nearest ancestor value
 * node. Creating a node builds it without children, relinks the given children beneath it and
 * registers it in the index. Removing a node drops it from the index and reattaches its
 * descendants to the removed node's own nearest parent. Relinking walks through nodes without
 * values, sets the link in place on a value node that has none, and rebuilds a value node already
 * linked, copying child arrays only when an entry changes.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.Arrays;

final class ThreadSafeParentLinkedTransformations<T> extends ThreadSafeTransformations<T> {

  private static final ThreadSafeParentLinkedTransformations<Object> INSTANCE = new ThreadSafeParentLinkedTransformations<>();
  
  @SuppressWarnings("unchecked")
  static <T> ThreadSafeParentLinkedTransformations<T> instance() {
    return (ThreadSafeParentLinkedTransformations<T>)INSTANCE;
  }
  
  private ThreadSafeParentLinkedTransformations() {
  }
  
  /**
   * Nodes made here are always created with parent links, so there is nothing to enable.
   */
  @Override
  public void requireParentLinks() {
  }
  
  @Override
  public ValueNode createNode(Index index, String path, ValueNode parent, Node[] children, Object value) {
    return createAndLink(index, path, parent, children, value);
  }
  
  @Override
  public Node[] removeNode(Index index, ValueNode node, Node[] cs) {
    index.remove(node);
    return relinkNearestParents(index, cs, node.nearestParent());
  }

  private Node[] relinkNearestParents(final Index index, final Node[] children, final ValueNode parent) {
    Node[] result = children;
    for (int i = 0; i < children.length; i++) {
      Node c = children[i];
      // Child arrays may end in null slots; the first null ends the scan.
      if (c == null) {
        break;
      }
      Node newChild = relinkNearestParents(index, c, parent);
      if (newChild != c) {
        // The array is copied on the first changed entry only, so an unchanged array is returned
        // as the same instance and callers detect changes by identity.
        if (result == children) {
          result = Arrays.copyOf(children, children.length);
        }
        result[i] = newChild;
      }
    }
    return result;
  }

  private Node relinkNearestParents(final Index index, Node c, final ValueNode parent) {
    if (c instanceof ValueNode) {
      return relinkNearestParents(index, (ValueNode)c, parent);
    }
    else {
      // A node without a value is passed through: its children keep the same parent, and it is
      // rebuilt only if some descendant changed.
      Node[] oldGrandChildren = c.children();
      Node[] newGrandChildren = relinkNearestParents(index, oldGrandChildren, parent);
      if (newGrandChildren == oldGrandChildren) {
        return c;
      }
      else {
        return AbstractHierarchyViewImpl.createNodeWithNoValue(c.path(), newGrandChildren);
      }
    }
  }

  private ValueNode relinkNearestParents(Index index, ValueNode c, final ValueNode parent) {
    // An unlinked node gets its link set in place; an already linked node is replaced by a new
    // node with the new parent, whose children are relinked in turn.
    if (c.nearestParent() == null) {
      c.setNearestParent(parent);
      return c;
    }
    else {
      return createAndLink(index, c.path(), parent, c.children(), c.value());
    }
  }

  private ValueNode createAndLink(final Index index, String path, final ValueNode parent, final Node[] children, Object value) {
    // The node is built with no children first so it can serve as the parent while its children
    // are relinked, then receives them.
    ValueNode result = AbstractHierarchyViewImpl.createValueNodeWithParentLink(
        path, 
        parent, 
        null, 
        value);
    result.setChildren(relinkNearestParents(index, children, result));
    index.put(result);
    return result;
  }
}
