package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.features.control.impl.AbstractUpdater;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.impl.UniversalValueUpdaterWithDeltas;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the {@link TopicUpdateControl.Updater}
 * interface using the Command architecture.
 */
@ThreadSafe
public final class UpdateSourceUpdaterImpl
        extends AbstractUpdater
        implements CancellableUpdater {

    /**
     * volatile because cancel() runs on the state handler's thread while update calls may come
     * from any thread.
     */
    private volatile boolean closed = false;
    private final Dispatcher delegate;
    /**
     * This is the registration's conversation id, which the server uses to identify the sender.
     * Every updater created for the same registration carries it.
     */
    private final ConversationId cid;

    /**
     * Sole constructor.
     *
     * @param cid identifies the conversation created by the registration
     * request
     * @param dispatcher {@link Dispatcher}
     * @param dataTypes applies the data type of a value update
     * @param cache updates can be based on the current value of a topic
     * @param topicSelectorParser for sending notifications to fragmented topics
     */
    public UpdateSourceUpdaterImpl(
            ConversationId cid,
            Dispatcher dispatcher,
            DataTypes dataTypes,
            TopicUpdateValueCache cache,
            TopicSelectorParser topicSelectorParser) {
        super(dataTypes, cache, topicSelectorParser);

        this.cid = cid;
        this.delegate = dispatcher;
    }

    @Override
    protected <V> TopicUpdateControl.ValueUpdater<V> createValueUpdater(
        DataType<?> dataType,
        TopicUpdateValueCache cache,
        TopicSelectorParser topicSelectorParser) {
        // Value updaters send through this updater, so they see the same closed flag and stop
        // working once it is cancelled.
        return new UniversalValueUpdaterWithDeltas<>(
            dataType, this, cache, topicSelectorParser);
    }

    @Override
    public <C> void update(
            String topicPath,
            Update update,
            C context,
            TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
                    throws IllegalArgumentException, SessionClosedException {
        // The callback is checked first, so a null callback throws even when the updater is
        // closed.
        AbstractFeature.requireNonNull(callback, "callback is null");
        // A closed updater reports INVALID_UPDATER through the callback rather than throwing, and
        // sends no command.
        if (closed) {
            callback.onError(context, TopicUpdateControl.INVALID_UPDATER);
            return;
        }
        delegate.update(
                cid,
                AbstractFeature.requireNonNull(topicPath, "topicPath is null"),
                AbstractFeature.requireNonNull(update, "update is null"),
                context,
                callback);
    }

    @Override
    public <C> void updateBytes(
        String topicPath,
        byte[] value,
        C context,
        TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        // Unlike update, the arguments here are passed to the dispatcher without null checks.
        if (closed) {
            callback.onError(context, TopicUpdateControl.INVALID_UPDATER);
            return;
        }
        delegate.set(cid, topicPath, value, context, callback);
    }

    @Override
    public <C> void applyDelta(
        String topicPath,
        int deltaHeaderId,
        byte[] delta,
        C context,
        TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        if (closed) {
            callback.onError(context, TopicUpdateControl.INVALID_UPDATER);
            return;
        }
        delegate.deltaUpdate(
                cid, topicPath, deltaHeaderId, delta, context, callback);
    }

    /**
     * Cancelling cannot be undone. It is triggered on every state change and when the registration
     * conversation is discarded.
     */
    @Override
    public void cancel() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * An object that abstracts away the mechanism for sending an update
     * command.
     */
    interface Dispatcher {
        /**
         * Send an update command.
         *
         * @param conversationId
         *            The conversation id associated with the registration. This
         *            identifies who is sending the command.
         * @param topicPath
         *            The topic path that is being updated.
         * @param update
         *            The {@link Update} object containing the new value for the
         *            topic.
         * @param context
         *            an object provided to the callback that may be used
         *            to correlate the update request with the call to the
         *            callback.
         * @param callback
         *            A callback to notify success or failure of the update.
         * @param <C>
         *            The type of the context object.
         */
        <C> void update(
                ConversationId conversationId,
                String topicPath,
                Update update,
                C context,
                TopicUpdateControl.Updater.UpdateContextCallback<C> callback);

        /**
         * Send a set command.
         *
         * @param conversationId
         *            The conversation id associated with the registration. This
         *            identifies who is sending the command.
         * @param topicPath
         *            The topic path that is being updated.
         * @param value The new value for the topic
         * @param context
         *            an object provided to the callback that may be used
         *            to correlate the update request with the call to the
         *            callback.
         * @param callback
         *            A callback to notify success or failure of the update.
         * @param <C>
         *            The type of the context object.
         */
        <C> void set(
            ConversationId conversationId,
            String topicPath,
            byte[] value,
            C context,
            TopicUpdateControl.Updater.UpdateContextCallback<C> callback);

        /**
         * Send a delta update of a topic; applies the binary delta to the
         * topic.
         * @param conversationId The id of the conversation associated with this update stream.
         * @param topicPath The path of the topic to be updated.
         * @param updateHeaderId The id of the delta that is being applied.
         * @param delta The delta to be applied.
         * @param context  an object provided to the callback that may be used
         *            to correlate the update request with the call to the
         *            callback.
         * @param callback A callback to notify success or failure of the update.
         * @param <C> The type of the context object.
         */
        <C> void deltaUpdate(
                final ConversationId conversationId,
                final String topicPath,
                final int updateHeaderId,
                final byte[] delta,
                C context,
                TopicUpdateControl.Updater.UpdateContextCallback<C> callback);
    }
}
