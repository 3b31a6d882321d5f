package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContext.Cursors;

import net.jcip.annotations.Immutable;

/**
 * Context for evaluating an add.
 */
@Immutable
public final class TopicViewEvaluationContextAdd
extends AbstractTopicViewEvaluationContext {

    /**
     * Constructor.
     *
     * @param source the source topic
     * @param cursors the cursor pair for traversing the values
     */
    TopicViewEvaluationContextAdd(
        ReferenceSource source,
        Cursors cursors) {
        super(source, cursors);
    }

    @Override
    public void add(
        ChainNode nextNode,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue) {
        // The add goes straight to the next node, with this context passed along.
        nextNode.add(this, viewContext, path, newValue);
    }

    @Override
    protected TopicViewEvaluationContext newInstance(
        ReferenceSource source,
        Cursors cursors) {
        // Contexts derived from this one stay add contexts.
        return new TopicViewEvaluationContextAdd(source, cursors);
    }
}
