package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link TopicViewEvaluationContext} used when evaluating topic removal.
 *
 */
@NotThreadSafe
public final class TopicViewEvaluationContextUpdateRemove extends AbstractTopicViewEvaluationContext {

    private final ReferenceTopicRemover theRemover;

    /**
     * Constructor.
     *
     * @param theSource the topic source information.
     * @param theCursors the View cursors.
     * @param theRemover the object used to remove topics.
     */
    TopicViewEvaluationContextUpdateRemove(
        ReferenceSource theSource,
        Cursors theCursors,
        ReferenceTopicRemover theRemover
    ) {
        super(theSource, theCursors);
        this.theRemover = theRemover;
    }

    @Override
    public void remove(
        ChainNode theNext,
        TopicViewContext theTopicViewContext,
        PathStack thePath,
        IBytes theOldValue
    ) {
        // Only the last node removes the topic, using the path built so far as the topic path.
        // Earlier nodes pass the removal on with this same context.
        if (theNext == ChainNode.TERMINATOR) {
            theRemover.remove(thePath.toString(), theTopicViewContext, getSource());
        } else {
            theNext.remove(this, theTopicViewContext, thePath, theOldValue);
        }
    }

    /**
     * Get the topic remover.
     *
     * @return the topic remover
     */
    public ReferenceTopicRemover remover() {
        return theRemover;
    }

    @Override
    protected TopicViewEvaluationContext newInstance(ReferenceSource theSource, Cursors theCursors) {
        // Derived contexts share the same remover rather than getting a new one.
        return new TopicViewEvaluationContextUpdateRemove(
            theSource,
            theCursors,
            theRemover
        );
    }
}
