/*
 * Sends topic updates as raw bytes and creates typed value updaters. Both public update overloads
 * check their arguments for null, wrap the data as IBytes and pass it to updateBytes, so every
 * byte update goes through one path. The overload that takes only a callback reuses the
 * context-based path: the callback itself becomes the context, and a shared adapter forwards the
 * results to it. valueUpdater looks up the data type for the requested class and leaves building
 * the updater to the subclass, handing it the selector parser held here.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Base implementation of {@link TopicUpdateControl.Updater} as
 * well as methods to create {@link TopicUpdateControl.ValueUpdater}s.
 */
@ThreadSafe
public abstract class AbstractUpdater implements BytesUpdater {

    /**
     * Trivial adapter from {@link TopicUpdateControl.Updater.UpdateCallback} to
     * {@link TopicUpdateControl.Updater.UpdateContextCallback}.
     */
    static final TopicUpdateControl.Updater.UpdateContextCallback<TopicUpdateControl.Updater.UpdateCallback> UPDATE_CALLBACK_ADAPTER = new TopicUpdateControl.Updater.UpdateContextCallback<TopicUpdateControl.Updater.UpdateCallback>()
    {

        // The context given to this adapter is always the caller's plain UpdateCallback, so each
        // result is forwarded to it unchanged; there is no other state, so one shared instance
        // serves all updates.
        @Override
        public void onSuccess(TopicUpdateControl.Updater.UpdateCallback context) {
            context.onSuccess();
        }

        @Override
        public void onError(TopicUpdateControl.Updater.UpdateCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }
    };

    /**
     * Used only by valueUpdater to resolve a value class to its DataType.
     */
    private final DataTypes theDataTypes;
    private final TopicSelectorParser theTopicSelectorParser;

    /**
     * Constructor.
     *
     * @param dataTypes
     * @param topicSelectorParser
     */
    protected AbstractUpdater(
        DataTypes dataTypes,
        TopicSelectorParser topicSelectorParser) {
        theDataTypes = dataTypes;
        theTopicSelectorParser = topicSelectorParser;
    }

    @Override
    public final void update(
        String topicPath,
        Bytes data,
        TopicUpdateControl.Updater.UpdateCallback callback)
    throws IllegalArgumentException, SessionClosedException {
        // The callback is checked here because it becomes the context that UPDATE_CALLBACK_ADAPTER
        // later calls methods on; a null would otherwise fail only when the result arrives.
        update(
            topicPath,
            data,
            Objects.requireNonNull(callback, "callback is null"),
            UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void update(
        String topicPath,
        Bytes data,
        C context,
        TopicUpdateControl.Updater.UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {
        // The topic path and data are checked before the bytes are wrapped, so a null fails at
        // once. The context and the context callback are passed through as given.
        updateBytes(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            ArrayIBytes.toIBytes(Objects.requireNonNull(data, "data is null")),
            context,
            callback);
    }

    @Override
    public final <V> TopicUpdateControl.ValueUpdater<V> valueUpdater(Class<V> valueClass) throws IllegalArgumentException {
        // The class is checked before the lookup; what getByClass does with a class it has no
        // DataType for is left to DataTypes.
        final DataType<V> dataType = theDataTypes.getByClass(Objects.requireNonNull(valueClass, "valueClass is null"));
        // The parser is passed along so that the created updater can turn selector strings into
        // selectors.
        return createValueUpdater(dataType, theTopicSelectorParser);
    }

    /**
     * Create the appropriate {@link TopicUpdateControl.ValueUpdater} for the
     * {@link DataType}.
     *
     * @param dataType the {@link DataType}
     * @param topicSelectorParser a parser for selector expressions
     * @return the {@link TopicUpdateControl.ValueUpdater}
     */
    protected abstract <V> TopicUpdateControl.ValueUpdater<V> createValueUpdater(
        DataType<V> dataType,
        TopicSelectorParser topicSelectorParser);
}
