/*
 * Keeps a local copy of an upstream topic's value as serialised bytes, applies full updates and
 * binary deltas to it, and passes each change to the topic view contexts attached to the topic.
 * The retained value, the view contexts and the disposal flag are all read and written while
 * holding the monitor returned by lock(). Subclasses hook in through doUpdate, doApplyDelta,
 * updateMetrics and byteCount. storeValue is where the retained value changes and where the size
 * difference is charged to the remote server's metrics. Once onRemoved runs, getMetrics hands out
 * a sink that ignores bytes, so later changes are not counted.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.RemoteServerMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a remote topic.
 *
 * A mirror of the topic state as stored upstream on a server to which the
 * client connected.
 *
 */
@ThreadSafe
class RemoteTopicImpl<V> implements RemoteTopic {

    /**
     * Sink returned by getMetrics after disposal, so byte changes made after removal are dropped.
     */
    private static final RemoteServerMetrics NULL_METRICS = bytes -> { };

    private final String thePath;

    private final int theTopicId;

    private final InternalTopicSpecification<V> theSpecification;

    private final TopicRemovalMonitor theTopicRemovalMonitor;

    private final RemoteServerContext theRemoteServerContext;

    /**
     * Set by onRemoved and never cleared, which switches getMetrics to NULL_METRICS.
     */
    @GuardedBy("lock()")
    private boolean isDisposed;

    /**
     * Topic views fed with values from the topic.
     */
    @GuardedBy("lock()")
    private TopicViewContext[] theContexts = ReferenceSourceUtils.NO_CONTEXTS;

    /**
     * Stays null until the first full update arrives. A delta needs this as its base, and length
     * treats null as zero bytes.
     */
    @GuardedBy("lock()")
    private IBytes theValue = null;

    RemoteTopicImpl(
        String path,
        int topicId,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor,
        RemoteServerContext remoteServerContext) {

        thePath = path;
        theTopicId = topicId;
        theSpecification = specification;
        theTopicRemovalMonitor = topicRemovalMonitor;
        theRemoteServerContext = remoteServerContext;
    }

    @Override
    public final String getPath() {
        return thePath;
    }

    @Override
    public final int getTopicId() {
        return theTopicId;
    }

    @Override
    public final TopicType getTopicType() {
        return theSpecification.getType();
    }

    @Override
    public final TopicState getTopicState() {
        return TopicState.REMOTE;
    }

    @Override
    public final boolean isReplicated() {
        return false;
    }

    @Override
    public final boolean isPersistent() {
        return false;
    }

    @Override
    public final String getServerName() {
        return theRemoteServerContext.getServerName();
    }

    @Override
    public final InternalTopicSpecification<V> getTopicSpecification() {
        return theSpecification;
    }

    protected final DataType<V> getDataType() {
        return theSpecification.getDataType();
    }

    @Override
    public final void applyUpdate(IBytes value) {
        synchronized (lock()) {
            // The old value is captured before doUpdate replaces it, so the views receive the
            // value before and after the change. The delta argument is null because this is a full
            // value.
            IBytes oldValue = theValue;
            doUpdate(value);
            // Views are evaluated under the same lock as the update, so concurrent updates reach
            // the views one at a time in the order they were applied.
            evaluateTopicViewsOnUpdate(null, oldValue, null, value);
        }
    }

    /**
     * Applies the update to {@link #theValue}.
     *
     * @param value the value to apply.
     */
    protected void doUpdate(IBytes value) {
        storeValue(value);
    }

    @Override
    public final void applyDelta(IBytes delta) {
        synchronized (lock()) {
            assert theValue != null;
            // The new value passed to the views is read from theValue after doApplyDelta has
            // stored it.
            final IBytes oldValue = theValue;
            doApplyDelta(delta);
            evaluateTopicViewsOnUpdate(null, oldValue, delta, theValue);
        }
    }

    /**
     * Checks disposal under the lock, so a caller racing with onRemoved gets either the real
     * metrics or the sink, never a half-removed state.
     */
    protected final RemoteServerMetrics getMetrics() {
        synchronized (lock()) {
            return isDisposed
                ? NULL_METRICS
                : theRemoteServerContext.getMetrics();
        }
    }

    protected void doApplyDelta(IBytes delta) {
        final DeltaType<Bytes, BinaryDelta> deltaType =
            getDataType().serializedBinaryDeltaType();

        final BinaryDelta binaryDelta = deltaType.readDelta(delta);
        // The serialised binary delta is applied directly to the retained bytes, and the result is
        // stored through storeValue so that metrics follow.
        storeValue(IBytes.toIBytes(deltaType.apply(theValue, binaryDelta)));
    }

    /**
     * Stores a new value and updates metrics.
     *
     * @param value the value to store
     */
    protected final void storeValue(IBytes value) {
        // Metrics must be updated before the assignment, because updateMetrics measures theValue
        // as the old size. Swapping the two lines would always record a difference of zero.
        updateMetrics(value);
        theValue = value;
    }

    /**
     * Update metrics to reflect the newly stored value.
     *
     * @param newValue incoming value
     */
    protected void updateMetrics(final IBytes newValue) {
        long oldSize = length(theValue);
        long newSize = length(newValue);

        // Adds only the difference, for example 10 old bytes and 25 new bytes adds 15, and
        // replacing them with null later subtracts 25.
        getMetrics().addBytes(newSize - oldSize);
    }

    private long length(IBytes bytes) {
        // Both a missing value and, for topic types that support null values, the data type's
        // serialised null count as zero bytes. This keeps a cleared value from being charged.
        if(bytes == null ||
            (UniversalTopicImpl.supportsNullValues(getTopicType()) &&
                bytes.equals(getDataType().toBytes(null)))) {
            return 0;
        } else {
            return bytes.length();
        }
    }

    /**
     * Get the last cached value received from the upstream server, or null if
     * no value has been received.
     *
     * @return the value, or null if no value has been received.
     */
    @Override
    public final IBytes getRetainedBinaryValue() {
        synchronized (lock()) {
            return theValue;
        }
    }

    /**
     * Same as {@link #getRetainedBinaryValue()}.
     */
    @Override
    public final IBytes getBinaryValueForTopicViewEvaluations() {
        return getRetainedBinaryValue();
    }

    /**
     * Add topic views to this topic.
     *
     * @param contexts the topic view contexts to add.
     */
    @Override
    public final void addTopicViews(List<TopicViewContext> contexts) {
        synchronized (lock()) {
            // The helper receives this topic together with the current and new contexts and
            // returns a replacement array, which is assigned while the lock is held.
            theContexts =
                ReferenceSourceUtils.addContexts(this, theContexts, contexts);
        }
    }

    /**
     * Update a topic view context to use the given topic view.
     *
     * @param context contains the details required by this topic.
     * @param precedence the topic view that takes precedence.
     */
    @Override
    public final void replaceTopicView(
        TopicViewContext context, TopicViewPrecedence precedence) {

        synchronized (lock()) {
            theContexts = ReferenceSourceUtils.replaceContext(
                theContexts, context, precedence);
        }
    }

    @Override
    public final void evaluateTopicViewsOnUpdate(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue, IBytes delta, IBytes newValue) {

        synchronized (lock()) {
            ReferenceSourceUtils.evaluateContextsOnUpdate(
                this,
                theContexts,
                currentEvaluationContext,
                oldValue,
                newValue,
                delta);
        }
    }

    @Override
    public final Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
        String viewName,
        IBytes oldValue,
        ReferenceTopicRemover remover) {

        synchronized (lock()) {
            return ReferenceSourceUtils.reevaluateContextForUpdate(
                this, theContexts, viewName, oldValue, remover);
        }
    }

    @Override
    public final void reevaluateTopicViewForAdds(final String viewName) {
        synchronized (lock()) {
            ReferenceSourceUtils.reevaluateContextForAdds(
                this, theContexts, viewName);
        }
    }

    /**
     * Notification that the specified topic view has been removed.
     *
     * @param viewName remove the context for this topic view name.
     */
    @Override
    public final boolean onTopicViewRemoved(String viewName) {
        synchronized (lock()) {
            int size = theContexts.length;
            theContexts = ReferenceSourceUtils.removeContext(viewName, theContexts);
            // Returns true only when the removal shrank the array, that is, when a context for
            // that view name was attached.
            return theContexts.length < size;
        }
    }

    @Override
    public final TopicViewEvaluationContextFactory
            getTopicViewEvaluationContextFactory() {
        return theRemoteServerContext
            .getTopicContext()
            .getTopicViewEvaluationContextFactory();
    }

    @Override
    public final boolean hasTopicViews() {
        synchronized (lock()) {
            return theContexts.length != 0;
        }
    }

    @Override
    public final void onRemoved() {
        synchronized(lock()) {
            // The topic's bytes are subtracted before isDisposed is set. After that, getMetrics
            // returns the sink and the subtraction would be lost.
            getMetrics().addBytes(
                -byteCount());
            isDisposed = true;

            ReferenceSourceUtils.notifyViewsOfTopicRemoval(
                this,
                theContexts);
            // Contexts are cleared only after the views have been told of the removal, so any
            // later evaluation finds no views.
            theContexts = ReferenceSourceUtils.NO_CONTEXTS;
        }
    }

    protected long byteCount() {
        // Default size is that of the retained value. Subclasses that keep more data, such as
        // stored events, override this so that removal subtracts their full footprint.
        return length(getRetainedBinaryValue());
    }

    @Override
    public final boolean isJSON() {
        return theSpecification.getType() == TopicType.JSON;
    }

    @Override
    public final TopicRemovalMonitor getTopicRemovalMonitor() {
        return theTopicRemovalMonitor;
    }

    @Override
    public final void dumpTopicValue(IBytes value) {
        theRemoteServerContext
            .getTopicContext()
            .getFileDiagnosticLogger()
            .dumpTopicValue(thePath, value);
    }

    @Override
    public final boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        return theSpecification.isPrincipalAuthorised(principal);
    }

    @Override
    public final boolean isTopicViewReady() {
        return true;
    }

    @Override
    public final String toString() {
        return "RemoteTopic [Path=" + thePath + "]";
    }
}
