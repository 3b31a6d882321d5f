/*
 * Chain node that pushes one foreign scalar, picked by its index from the evaluation context, onto
 * the path stack. It then passes add and update events to the next node and pops the scalar
 * afterwards, so the caller sees the stack unchanged. The remove method has an empty body, so
 * removals go no further down the chain from this node. Equality and hash depend only on the
 * index.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Adds foreign scalar to path.
 */
@Immutable
final class ForeignScalarProcessor extends AbstractChainNode {

    /**
     * Index passed to getForeignScalar to choose which foreign scalar is added to the path.
     */
    private final int theNodeIndex;

    /**
     * Constructor.
     *
     * @param next Chain node to pass processed value to
     * @param index The index that this foreign scalar was read from
     */
    ForeignScalarProcessor(ChainNode next, int index) {
        super(next);
        theNodeIndex = index;
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue) {
        // Push and pop bracket the call to the next node, so later siblings see the same stack
        // depth as before.
        path.push(evaluationContext.getForeignScalar(theNodeIndex));
        evaluationContext.add(next(), viewContext, path, newValue);
        path.pop();
    }

    @Override
    public void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        path.push(evaluationContext.getForeignScalar(theNodeIndex));
        evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
        path.pop();
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue) {
    }

    int getNodeIndex() {
        return theNodeIndex;
    }

    @Override
    int nodeHashCode() {
        // Only the index takes part in node equality, so two processors with the same index
        // compare equal whatever their next node.
        return Objects.hash(theNodeIndex);
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof ForeignScalarProcessor)) {
            return false;
        }
        final ForeignScalarProcessor other = (ForeignScalarProcessor) obj;
        return theNodeIndex == other.theNodeIndex;
    }

}
