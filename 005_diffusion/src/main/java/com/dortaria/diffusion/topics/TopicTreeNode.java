package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;

import java.util.function.Consumer;

/**
 * A node in the session topic tree.
 */
public interface TopicTreeNode extends ExtendedTreeRoot<TopicNode> {

    /**
     * @return my parent topic tree node (may be the tree root)
     */
    TopicTreeNode getParent();

    /**
     * @param parent my new parent for the topic tree node (may be the tree root)
     */
    void setParent(TopicTreeNode parent);

    /**
     * Put a child as part of the initial topic tree construction.
     * Must not be used during runtime operations as does not
     * track observers.
     *
     * @param child child topic to put
     */
    void putChild(TopicNode child);

    /**
     * Detach child from this node.
     * Only operates if the child is still a child of this node.
     *
     * @param child child to detach
     */
    void detachChild(TopicNode child);

    /**
     * Replace a child and reset the children's parent.
     *
     * @param oldChild The node to remove
     * @param newChild The node to add
     */
    void replaceChild(TopicNode oldChild, TopicNode newChild);

    /**
     * Performs an action for each descendant of the root node, in any order
     * @param consumer The consumer to use
     */
    default void forEachDescendant(Consumer<TopicNode> consumer) {
        // The visitor returns true for every node, so the consumer never cuts the visit short and
        // every descendant is seen.
        visitDescendants(
                (node, level) -> {
                    consumer.accept(node);
                    return true;
                });
    }
}
