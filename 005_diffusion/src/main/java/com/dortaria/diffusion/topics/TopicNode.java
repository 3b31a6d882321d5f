package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;

/**
 * A node in the topic tree.
 */
public interface TopicNode extends TopicTreeNode, ExtendedTreeNode<TopicNode> {

    /** Check if this node is potentially a session topic (with or below other session topics)
     * @return true this node is potentially, or already, a session topic
     */
    boolean isPotentialSessionPath();

}
