package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.tree.TreeNode;

import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A node in a hierarchy index tree.
 */
interface Node extends TreeNode<Node> {

    /**
     * @return the path of this node.
     */
    String path();

    /**
     * @return the children of a node.
     */
    Node[] children();

    void setChildren(Node[] newChildren);

    <T> T reduceNodes(String path, int segmentStart, int segmentEnd, int hash, T a, BiFunction<Node, T, T> fold);

    <A, T> A forwardReduce(String path, int i, int segmentLength, int p, A a, HierarchyIndexView.Reducer<A, T>
        fold);

    void visit(Consumer<Node> nodeConsumer);

    /**
     * Set on each child whenever a value node is created or removed above it, so every node refers
     * to its closest value-node ancestor.
     */
    void setNearestParent(ValueNode nearestParent);
}
