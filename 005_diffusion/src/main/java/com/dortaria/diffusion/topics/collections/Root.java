package com.dortaria.diffusion.topics.collections;

import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * The root of a Hierarchy view.
 */
interface Root {

    Node[] children();

    /**
     * Non-thread-safe indexes store the children array returned by every transformation through
     * this method.
     */
    void setChildren(Node[] children);

    ValueNode find(String path);

    /**
     * Finds the node at a path.
     */
    Node getNode(String path);

    <T> T reduceNodes(String segmentsToRemove, T a, BiFunction<Node, T, T> fold);

    <A, T> A forwardReduce(String segmentsToRemove, A a, HierarchyIndexView.Reducer<A, T> fold);

    /**
     * Streams the nodes along a path.
     */
    Stream<Node> nodesAlongPath(String path);
}
