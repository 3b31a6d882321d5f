package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewUtils;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of reference topic (for topic views).
 *
 */
@ThreadSafe
public class ReferenceTopicImpl extends ReferenceSourceImpl implements ReferenceTopic {

    /**
     * This topic holds no value of its own. Retained values, evaluation values and the lock all
     * come from this topic.
     */
    private final ReferenceSource valueTopic;

    // The topic this topic matches
    private final ReferenceSource matchedTopic;

    private final TopicViewModel topicView;

    @GuardedBy("lock() - which returns the valueTopic lock")
    private long lastUpdateNumber;

    /**
     * Constructor.
     *
     * @param topicPath the (absolute) topic path
     * @param theContext the Diffusion context
     * @param theTopicId the topic id
     * @param creationTime the initial topic state
     * @param spec the specification
     * @param valueTopic topic which provides the value updates for this reference topic
     * @param matchedTopic the topic which this topic was created for
     * @param topicView topic view which created this topic
     */
    /* package */ ReferenceTopicImpl(
            String topicPath,
            TopicContext theContext,
            int theTopicId,
            TopicState creationTime,
            InternalTopicSpecification<?> spec,
            ReferenceSource valueTopic,
            ReferenceSource matchedTopic,
            TopicViewModel topicView) {
        super(topicPath, theContext, theTopicId, creationTime, spec);
        // The count starts at 0, so the first evaluation context is accepted unless its update
        // number is also 0.
        this.lastUpdateNumber = 0L;
        this.valueTopic = valueTopic;
        this.matchedTopic = matchedTopic;
        this.topicView = topicView;
    }

    /**
     * The value always comes from valueTopic, so the initial value is ignored.
     */
    @Override
    public void initialiseValue(IBytes value) {
        // no-op
    }

    /**
     * Detect if this topic was created to perform evaluations on a specific topic and specific topic view (thus
     * allowing it to be reused).
     *
     * @param sourceTopic the source topic
     * @param requestedBy the topic view requesting the evaluation
     * @return <code>true</code> iff this topic can be reused to handle the requested evaluation
     */
    @Override
    public final boolean wasCreatedBy(ReferenceSource sourceTopic, TopicViewModel requestedBy) {
           // Both topic and view are compared by identity.
           return sourceTopic == matchedTopic && requestedBy == topicView;
    }

    /**
     * Value updates should not be processed by any topic views which have already processed it.
     *
     * @param evaluationContext the topic view evaluation context
     * @return <code>true</code> if can be updated
     */
    @Override
    public final boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate evaluationContext) {
        final long contextUpdateNumber = evaluationContext.getUpdateNumber();
        // Only the last update number is remembered, so a repeat is rejected only when it follows
        // directly. The sequence 5,5 rejects the second 5, but 5,6,5 accepts all three.
        if (contextUpdateNumber != lastUpdateNumber) {
            lastUpdateNumber = contextUpdateNumber;
            return true;
        }
        return false;
    }

    @Override
    public IBytes getRetainedBinaryValue() {
        return valueTopic.getRetainedBinaryValue();
    }

    @Override
    public IBytes getBinaryValueForTopicViewEvaluations() {
        return valueTopic.getBinaryValueForTopicViewEvaluations();
    }

    /**
     * @return the topic whose value is being evaluated
     */
    @Override
    public final ReferenceSource getValueTopic() {
        return valueTopic;
    }

    /**
     * @return the size information for the value topic
     */
    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        // When the value topic has no retained value, no size information is reported.
        if (valueTopic.getRetainedBinaryValue() == null) {
            return FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
        }
        else if (valueTopic.getTopicType() == TopicType.TIME_SERIES) {
            // The value topic is a time series topic or a derived time series view. Only the event
            // count is taken from it, and the other fields are zero.
            final Topic topicImpl = (Topic) this.valueTopic;

            final int events = topicImpl.getSizeInfo().valueCount();
            return new TimeSeriesSizeInfo(0, events, 0L);
        }
        else {
            // The size is reported as 0 because this topic keeps no value of its own.
            return new SimpleTopicSizeInfo(0);
        }
    }

    /**
     * @return the topic which this topic was created to match (ie the ReferenceTopic is associated with this topic
     * while being evaluated)
     */
    @Override
    public final ReferenceSource getMatchedTopic() {
        return matchedTopic;
    }

    /**
     * @return the topic view responsible for this reference topic's creation
     */
    @Override
    public final TopicViewModel getTopicView() {
        return topicView;
    }

    @Override
    public Object lock() {
        // Sharing the value topic's monitor serialises this topic's updates and view changes with
        // it. The same monitor guards lastUpdateNumber and the context array.
        return valueTopic.lock();
    }

    @Override
    public void newValue(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes value) {
        // Reference topics always publish the update, publishing CBOR null for a missing value
        final IBytes newValueToPublish = value == null ? TopicViewUtils.CBOR_NULL : value;
        forEachMultiplexer(state -> state.publishValueToReferenceTopic(this, newValueToPublish));
        // A full value has no delta, so views see a null delta and the original value, which may
        // be null, not CBOR null.
        evaluateTopicViewsOnUpdate(currentEvaluationContext, oldValue, null, value);
    }

    @Override
    public void newDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta) {
        // The value topic already holds the value that results from the delta.
        final IBytes value = getRetainedBinaryValue();
        // Reference topics always publish the update
        forEachMultiplexer(state -> state.publishDeltaToReferenceTopic(this, value, delta));
        evaluateTopicViewsOnUpdate(currentEvaluationContext, oldValue, delta, value);
    }

    @Override
    public final boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        // Access is granted by the normal rules, or when the principal matches that of the view
        // which created this topic.
        return super.isPrincipalAuthorised(principal)
            || this.topicView.getAuthenticatedPrincipal().getPrincipal().equals(principal.getPrincipal());
    }

    @Override
    public final boolean isTopicViewReady() {
        // A delayed view's topic is monitored for views once it is published
        return !getTopicState().isUnpublishedReference();
    }

    protected final void forEachMultiplexer(BroadcastMultiplexerEvent event) {
        // This check runs only when assertions are enabled.
        assert !isRemoved() : this + " is removed - lock not acquired?";

        this.getContext().getMultiplexerManager().broadcast(event);
    }

}
