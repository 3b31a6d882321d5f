package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A reference topic that holds its own value rather than sharing its value topic's: used where
 * the value topic is remote, the topic view throttles or otherwise needs an independent value, or
 * the specifications differ (see {@link TopicFactoryImpl}).
 * <p>
 * Updates pass through a {@link ThrottlerImpl} when the topic view throttles.
 *
 * @param <V> the value type of the topic
 */
@ThreadSafe
public class DerivedReferenceTopicImpl<V> extends ReferenceTopicImpl
    implements DerivedReferenceTopic, Throttler.ThrottlerCapableTopic<V> {

    /**
     * Null if the topic view does not throttle.
     */
    private final Throttler<V> theThrottler;

    @GuardedBy("lock()")
    private IBytes theValue;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial topic state
     * @param specification the interned specification
     * @param matchedTopic the topic which this topic was created for
     * @param valueTopic the topic which provides the values
     * @param topicView the topic view which created this topic
     */
    DerivedReferenceTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<?> specification,
        ReferenceSource matchedTopic,
        ReferenceSource valueTopic,
        TopicViewModel topicView) {
        super(path, context, topicId, initialState, specification, valueTopic, matchedTopic, topicView);
        theThrottler = topicView.getThrottling()
            .<Throttler<V>>map(throttling -> new ThrottlerImpl<>(throttling, this))
            .orElse(null);
    }

    @Override
    public void initialiseValue(IBytes value) {
        // The topic is new and in no other thread's hands: its value is set without the source's
        // lock, which a view's evaluation holds while it takes the tree's lock that the caller holds
        theValue = value;
    }

    @Override
    public Object lock() {
        // A preserved topic takes the value of each source that maps to its path, under that
        // source's lock: it has its own, so that two sources never take each other's
        return getTopicView().preservesTopics() ? this : super.lock();
    }

    @Override
    public IBytes getRetainedBinaryValue() {
        synchronized (lock()) {
            return theValue;
        }
    }

    @Override
    public IBytes getBinaryValueForTopicViewEvaluations() {
        return getRetainedBinaryValue();
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        final IBytes value = getRetainedBinaryValue();
        if (value == null) {
            return FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
        }
        return new SimpleTopicSizeInfo(value.length());
    }

    @Override
    public LoadMessageFactory getLoadMessagesFactory() {
        final IBytes value = getRetainedBinaryValue();
        return mt -> value == null ? TopicLoadMessages.NO_MESSAGES : new TopicLoadMessage(mt, value);
    }

    @Override
    public void newValue(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes value) {
        newValue(currentEvaluationContext, value);
    }

    @Override
    public void newValue(TopicViewEvaluationContextUpdate evaluationContext, IBytes originalValue) {
        if (theThrottler == null) {
            onNewValue(evaluationContext, originalValue);
        }
        else {
            // The throttler is entered under the topic's lock, as its release is, so that the two
            // are always locked in the same order
            synchronized (lock()) {
                theThrottler.onNewValue(evaluationContext, originalValue);
            }
        }
    }

    @Override
    public void newDelta(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta) {
        // The value topic already holds the value that results from the delta.
        final IBytes newValue = getValueTopic().getRetainedBinaryValue();
        if (theThrottler == null) {
            onNewDelta(currentEvaluationContext, delta, newValue);
        }
        else {
            // The throttler is entered under the topic's lock, as its release is, so that the two
            // are always locked in the same order
            synchronized (lock()) {
                theThrottler.onNewDelta(currentEvaluationContext, delta, newValue);
            }
        }
    }

    @Override
    public void newDelta(IBytes delta) {
        synchronized (lock()) {
            onNewDelta(null, delta, applyDelta(delta));
        }
    }

    @GuardedBy("lock()")
    private IBytes applyDelta(IBytes delta) {
        final DeltaType<com.dortaria.diffusion.datatype.Bytes, BinaryDelta> deltaType =
            getTopicSpecification().getDataType().serializedBinaryDeltaType();
        return IBytes.toIBytes(deltaType.apply(theValue, deltaType.readDelta(delta)));
    }

    /**
     * Retains and publishes a new value; called directly, or by the throttler.
     */
    @Override
    public void onNewValue(TopicViewEvaluationContextUpdate currentContext, IBytes binary) {
        synchronized (lock()) {
            if (isRemoved()) {
                return;
            }
            final IBytes oldValue = theValue;
            storeValue(binary);
            final LoadMessageFactory valueFactory = getLoadMessagesFactory();
            if (oldValue == null || binary == null) {
                forEachMultiplexer(state -> state.publishValue(this, valueFactory));
            }
            else {
                UniversalTopicImpl.diff(
                    getTopicSpecification().getDataType().serializedBinaryDeltaType(),
                    getPath(),
                    oldValue,
                    binary,
                    () -> { },
                    d -> forEachMultiplexer(state -> state.publishDelta(this, valueFactory, d)),
                    () -> forEachMultiplexer(state -> state.publishValue(this, valueFactory)));
            }
            evaluateTopicViewsOnUpdate(currentContext, oldValue, null, binary);
        }
    }

    /**
     * Retains the new value and publishes the delta that produced it; called directly, or by the
     * throttler.
     */
    @Override
    public void onNewDelta(TopicViewEvaluationContextUpdate currentContext, IBytes delta, IBytes newSourceBinary) {
        synchronized (lock()) {
            if (isRemoved()) {
                return;
            }
            final IBytes oldValue = theValue;
            storeValue(newSourceBinary);
            final LoadMessageFactory valueFactory = getLoadMessagesFactory();
            forEachMultiplexer(state -> state.publishDelta(this, valueFactory, delta));
            evaluateTopicViewsOnUpdate(currentContext, oldValue, delta, newSourceBinary);
        }
    }

    /**
     * Retains a new value. Subclasses that keep more than the value override this.
     *
     * @param value the new value
     */
    @GuardedBy("lock()")
    protected void storeValue(IBytes value) {
        theValue = value;
    }

    @Override
    public void releaseThrottle(long time) {
        synchronized (lock()) {
            theThrottler.releaseThrottle(time);
        }
    }

    @Override
    public void closeThrottler() {
        if (theThrottler != null) {
            theThrottler.closeThrottler();
        }
    }

    @Override
    public Cancellable scheduleTimeout(TimeoutTask element, long timeout, TimeUnit unit) {
        return getContext().getTimeoutSupervisor().scheduleTimeout(element, timeout, unit);
    }

    @Override
    public void onRemoved() {
        closeThrottler();
        super.onRemoved();
    }
}
