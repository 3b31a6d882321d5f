package com.dortaria.diffusion.topics.tree;

/**
 * A tree node that also supports the extended visiting operations of
 * {@link ExtendedTreeRoot}.
 *
 * @param <T> the type of the nodes in the tree. This is typically used to
 * implement {@code self}
 */
public interface ExtendedTreeNode<T> extends ExtendedTreeRoot<T>, TreeNode<T> {
}
