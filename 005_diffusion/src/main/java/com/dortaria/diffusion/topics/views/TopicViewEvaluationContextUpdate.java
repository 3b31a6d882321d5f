package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link TopicViewEvaluationContext} used when evaluating update.
 *
 */
@NotThreadSafe
public class TopicViewEvaluationContextUpdate extends AbstractTopicViewEvaluationContext {

    private final IBytes theOldValue;
    private final long theUpdateNumber;
    /**
     * Set by the first reevaluation request and cleared only by reset(), so this context makes at
     * most one request between resets.
     */
    private boolean thisHasRequestedReevaluation;

    /**
     * Constructor.
     *  @param theSource the selected source topic.
     * @param theCursors the View cursors.
     * @param theOldValue The old value of the topic.
     * @param theUpdateNumber The current value update number.
     */
    public TopicViewEvaluationContextUpdate(ReferenceSource theSource, Cursors theCursors, IBytes theOldValue, long theUpdateNumber) {
        this(theSource, theCursors, theOldValue, theUpdateNumber, false);
    }

    /**
     * Constructor.
     *  @param theSource the selected source topic.
     * @param theCursors the View cursors.
     * @param theOldValue The old value of the topic.
     * @param theUpdateNumber The current value update number.
     * @param hasRequestedReevaluation {@code true} if reevaluation has been requested.
     */
    private TopicViewEvaluationContextUpdate(
        ReferenceSource theSource,
        Cursors theCursors,
        IBytes theOldValue,
        long theUpdateNumber,
        boolean hasRequestedReevaluation
    ) {
        super(theSource, theCursors);
        this.theOldValue = theOldValue;
        this.theUpdateNumber = theUpdateNumber;
        this.thisHasRequestedReevaluation = hasRequestedReevaluation;
    }

    /**
     * Get the old value of the source topic.
     *
     * @return the old value.
     */
    final IBytes getOldValue() {
        return theOldValue;
    }

    /**
     * Get the current value number of the source topic.
     *
     * @return the current value number.
     */
    public final long getUpdateNumber() {
        return theUpdateNumber;
    }

    @Override
    public final void update(
        ChainNode theNext,
        TopicViewContext theTopicViewContext,
        PathStack thePath,
        IBytes theOldValue,
        IBytes theNewValue,
        IBytes thePatch
    ) {
        // Updates pass straight down the chain and never request reevaluation.
        theNext.update(this, theTopicViewContext, thePath, theOldValue, theNewValue, thePatch);
    }

    @Override
    public final void add(
        ChainNode theNext,
        TopicViewContext theTopicViewContext,
        PathStack thePath,
        IBytes theNewValue
    ) {
        // If a reevaluation is requested now, or was requested earlier, the add is dropped because
        // the source will be evaluated again with the old value. Views that preserve topics get
        // false back, so for them the add goes on down the chain.
        if (!requestReevaluation(theTopicViewContext)) {
            theNext.add(
                this,
                theTopicViewContext,
                thePath,
                theNewValue
            );
        }
    }

    @Override
    public final void remove(
        ChainNode theNext,
        TopicViewContext theTopicViewContext,
        PathStack thePath,
        IBytes theOldValue
    ) {
        // Removals never go on down the chain here. They only request reevaluation, and do nothing
        // at all when the view preserves topics.
        requestReevaluation(theTopicViewContext);
    }

    /**
     * Request reevaluation of the source value with the old value, unless the view preserves topics or a request
     * has already been made on this context.
     *
     * @param theTopicViewContext the context for the evaluation.
     *
     * @return {@code true} if the reevaluation has been requested. Return value is also {@code true} if there was a
     * previous request for reevaluation on this context that has not been reset. Return value is
     * {@code false} if the view preserves topics as no reevaluation will be done.
     */
    final boolean requestReevaluation(TopicViewContext theTopicViewContext) {
        if (!thisHasRequestedReevaluation && !theTopicViewContext.preservesTopics()) {
            final ReferenceSource theSource = getSource();
            theTopicViewContext.requestReevaluateUpdate(theSource, theOldValue);
            thisHasRequestedReevaluation = true;
        }
        return thisHasRequestedReevaluation;
    }

    /**
     * Reset the reevaluation request state.
     */
    public final void reset() {
        thisHasRequestedReevaluation = false;
    }

    boolean hasRequestedReevaluation() {
        return thisHasRequestedReevaluation;
    }

    @Override
    protected TopicViewEvaluationContext newInstance(ReferenceSource theSource, Cursors theCursors) {
        // The flag is copied by value. A request this context has already made stops the new
        // context from making another, but a request the new context makes later is not seen by
        // this one.
        return new TopicViewEvaluationContextUpdate(theSource, theCursors, theOldValue, theUpdateNumber, thisHasRequestedReevaluation);
    }
}
