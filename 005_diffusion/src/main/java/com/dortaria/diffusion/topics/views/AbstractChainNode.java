package com.dortaria.diffusion.topics.views;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Base for all chain nodes and handles chaining transformations.
 *
 */
@Immutable
/* package */ abstract class AbstractChainNode implements ChainNode {

    /**
     * May be null. hashCode and equals allow for that, and both cover the whole remaining chain.
     */
    private final ChainNode theNextNode;

    /**
     * Constructor.
     *
     * @param nextNode the next node.
     */
    /* package */ AbstractChainNode(ChainNode nextNode) {
        this.theNextNode = nextNode;
    }

    @Override
    public final ChainNode next() {
        return theNextNode;
    }

    @Override
    public final int hashCode() {
        int result = nodeHashCode();
        // Adding the next node's hash recurses down the chain, so two chains hash alike whenever
        // equals compares them node by node as equal.
        result += theNextNode == null ? 0 : theNextNode.hashCode();
        return result;
    }

    /**
     * @return a hash code for the node, ignoring the next link in the chain.
     */
    /* package */ abstract int nodeHashCode();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (!(obj instanceof AbstractChainNode)) {
            return false;
        }
        else {
            AbstractChainNode other = (AbstractChainNode)obj;
            // Equal only when this node matches and every following node matches too. The argument
            // to nodeEquals is never null here, as its contract requires.
            return nodeEquals(other)
                && Objects.equals(theNextNode, other.theNextNode);
        }
    }

    /**
     * @param obj the other node (guaranteed not {@code null}.
     * @return {@code true} if equal, {@code false} otherwise, ignoring the next link in the chain.
     */
    /* package */ abstract boolean nodeEquals(AbstractChainNode obj);

}
