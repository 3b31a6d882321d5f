package com.dortaria.diffusion.topics.tree;

import com.dortaria.diffusion.topics.PathBinding;

/**
 * Specifies a tree node. This is similar to {@code TreeRoot},
 * but also providing access to the path for a node.
 * <p>
 * The path is a "/"-separated list of path elements (fragments of
 * a path that describe a node relative to its parent).
 *
 * @param <T> the type of the nodes in the tree. This is typically used to
 * implement {@code self}
 */
public interface TreeNode<T>
        extends
            TreeRoot<T>,
            PathBinding {

    /**
     * Get the number of immediate children of this node.
     *
     * @return the number of children
     */
    int getNumberOfChildren();

    /**
     * Get the parent path.
     *
     * @return the parent path
     */
    String getParentPath();

}
