package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.features.control.impl.AbstractUpdater;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCacheImpl;
import com.dortaria.diffusion.client.features.control.impl.UniversalValueUpdater;
import com.dortaria.diffusion.client.features.control.impl.UniversalValueUpdaterWithDeltas;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link TopicUpdateControl.Updater} implementation for an update source.
 */
@ThreadSafe
public final class UpdateSourceUpdaterImpl extends AbstractUpdater
    implements CancellableUpdater {

    /* package */ interface Dispatcher {

        /**
         * Update a topic.
         * @see TopicUpdateControl.Updater#updateBytes(String, IBytes, Object,
         * TopicUpdateControl.Updater.UpdateContextCallback)
         *
         * @param <C> the type of the context
         * @param cid the {@link ConversationId} for the dispatch
         * @param topicPath the topic path to update
         * @param content new content
         * @param context a context for state to be passed through to the
         * callback.
         * @param updateCallback the callback to invoke when complete.
         */
        <C> void set(
            ConversationId cid,
            String topicPath,
            IBytes content,
            C context,
            TopicUpdateControl.Updater.UpdateContextCallback<C> updateCallback);

        /**
         * Update a topic using a delta.
         * @see TopicUpdateControl.Updater#applyDelta(String, IBytes, Object,
         * TopicUpdateControl.Updater.UpdateContextCallback)
         *
         * @param <C> the type of the context
         * @param cid the {@link ConversationId} for the dispatch
         * @param topicPath the topic path to update
         * @param delta update
         * @param context a context for state to be passed through to the
         * callback.
         * @param updateCallback the callback to invoke when complete.
         */
        <C> void deltaUpdate(
            ConversationId cid,
            String topicPath,
            IBytes delta,
            C context,
            TopicUpdateControl.Updater.UpdateContextCallback<C> updateCallback);
    }

    private final ConversationId cid;
    private final Dispatcher delegate;
    private final TopicUpdateValueCache cache;
    /**
     * Volatile, so a cancel on one thread is seen by updates on other threads. Each update reads
     * it once, so a call that reads it just before cancel sets it is still dispatched.
     */
    private volatile boolean closed;

    /**
     * Constructor.
     *
     * @param cid the ConversationId for the delegate
     * @param delegate a delegate for dispatching updates
     * @param dataTypes the data types registry
     * @param parser the selector parser
     */
    public UpdateSourceUpdaterImpl(
        ConversationId cid,
        Dispatcher delegate,
        DataTypes dataTypes,
        TopicSelectorParser parser) {
        super(dataTypes, parser);
        this.closed = false;
        this.cid = cid;
        this.delegate = delegate;
        // Each updater has its own cache. Only the delta-capable value updaters created here share
        // it, and cancel clears it.
        this.cache = new TopicUpdateValueCacheImpl();
    }

    @Override
    protected <V> TopicUpdateControl.ValueUpdater<V> createValueUpdater(
        DataType<V> type,
        TopicSelectorParser parser) {
        // Types with a binary delta type get an updater given the delta type and this updater's
        // cache. All other types get a plain updater that uses neither.
        final DeltaType<V, BinaryDelta> binaryDeltaType =
            type.binaryDeltaType();
        if (binaryDeltaType != null) {
            return new UniversalValueUpdaterWithDeltas<>(
                type,
                binaryDeltaType,
                this,
                cache,
                parser);
        } else {
            return new UniversalValueUpdater<>(type, this);
        }
    }

    @Override
    public <C> void updateBytes(
        String topicPath,
        IBytes content,
        C context,
        TopicUpdateControl.Updater.UpdateContextCallback<C>
        updateCallback)
        throws IllegalArgumentException, SessionClosedException {
        // A cancelled updater reports INVALID_UPDATER through the callback instead of throwing,
        // and the delegate is never called.
        if (closed) {
            // The updater has been cancelled and can no longer be used.
            updateCallback.onError(
                context,
                TopicUpdateControl.INVALID_UPDATER);
        } else {
            // Every update is dispatched under the conversation id fixed at construction.
            delegate.set(
                cid,
                topicPath,
                content,
                context,
                updateCallback);
        }
    }

    @Override
    public <C> void applyDelta(
        String topicPath,
        IBytes delta,
        C context,
        TopicUpdateControl.Updater.UpdateContextCallback<C>
        updateCallback)
        throws IllegalArgumentException, SessionClosedException {
        // Same rule as updateBytes: once cancelled, deltas fail through the callback and never
        // reach the delegate.
        if (closed) {
            // The updater has been cancelled and can no longer be used.
            updateCallback.onError(
                context,
                TopicUpdateControl.INVALID_UPDATER);
        } else {
            delegate.deltaUpdate(
                cid,
                topicPath,
                delta,
                context,
                updateCallback);
        }
    }

    @Override
    public void cancel() {
        // Calling cancel again clears the cache again and leaves the updater closed. Nothing
        // reopens it.
        cache.clear();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
