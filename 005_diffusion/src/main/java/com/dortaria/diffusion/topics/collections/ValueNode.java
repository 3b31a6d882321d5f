package com.dortaria.diffusion.topics.collections;

/**
 * A node in a hierarchy index tree that holds a value.
 */
interface ValueNode extends Node {

    /**
     * @return the value held by this node.
     */
    Object value();

    /**
     * Replaces the value held by this node in place.
     */
    void changeValue(Object value);

    /**
     * @return the closest value-node ancestor, or {@code null} if there is none or the index keeps
     * no parent links.
     */
    ValueNode nearestParent();
}
