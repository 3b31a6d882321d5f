package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContext.Cursors;

/**
 * Factory for {@link TopicViewEvaluationContext} objects.
 */
public interface TopicViewEvaluationContextFactory {

    /**
     * Creates and returns a new {@link TopicViewEvaluationContextAdd} object
     * for an evaluation starting at the source {@code source}.
     *
     * @param source the source of the values
     * @param newValue the new value to associate with the cursors
     * @param useCursors if {@code true} then the cursors need to be built
     * @return the {@link TopicViewEvaluationContextAdd}
     */
    TopicViewEvaluationContextAdd createForAdd(
        ReferenceSource source,
        IBytes newValue,
        boolean useCursors);

    /**
     * Creates and returns a new {@link TopicViewEvaluationContextAdd} object
     * for an evaluation starting at the source {@code source}, given the cursors.
     *
     * @param source the source reference topic
     * @param cursors the cursor pair for traversing the values
     * @return the {@link TopicViewEvaluationContextAdd}
     */
    TopicViewEvaluationContextAdd createForAddWithCursors(
        ReferenceSource source,
        Cursors cursors);

    /**
     * Creates and returns a new {@link TopicViewEvaluationContextUpdateRemove}
     * object for reevaluating removals starting at the source {@code source}.
     *
     * @param source the source of the values
     * @param oldValue the old value to associate with the cursors
     * @param newValue the new value to associate with the cursors
     * @param useCursors if {@code true} then the cursors need to be built
     * @param remover the remover for reference topics
     * @return the {@link TopicViewEvaluationContextUpdateRemove}
     */
    TopicViewEvaluationContextUpdateRemove createForReevaluateRemovals(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors,
        ReferenceTopicRemover remover);

    /**
     * Creates and returns a new {@link TopicViewEvaluationContextUpdate} object
     * for an evaluation starting at the source {@code source}, reusing the
     * cursors of {@code parentContext} where possible.
     *
     * @param source the source of the values
     * @param parentContext the parent {@link TopicViewEvaluationContextUpdate},
     * or {@code null}
     * @param oldValue the old value to associate with the cursors
     * @param newValue the new value to associate with the cursors
     * @param useCursors if {@code true} then the cursors need to be built
     * @return the {@link TopicViewEvaluationContextUpdate}
     */
    TopicViewEvaluationContextUpdate createForUpdate(
        ReferenceSource source,
        TopicViewEvaluationContextUpdate parentContext,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors);
}
