package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.Updater.UpdateCallback;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.Updater.UpdateContextCallback;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.ValueUpdater;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java8.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Abstract base class for the Updater of topic values.
 *
 */
@ThreadSafe
public abstract class AbstractUpdater implements BytesUpdater {

    private final DataTypes theDataTypes;
    private final TopicSelectorParser theTopicSelectorParser;

    /**
     * Adapts an {@link UpdateCallback}, passed as the context, to an
     * {@link UpdateContextCallback}.
     */
    static final UpdateContextCallback<UpdateCallback> UPDATE_CALLBACK_ADAPTER =
        new UpdateContextCallback<UpdateCallback>() {
            // The UpdateCallback itself travels as the context, so one stateless adapter can serve
            // every context-free update.
            @Override
            public void onSuccess(UpdateCallback callback) {
                callback.onSuccess();
            }

            @Override
            public void onError(UpdateCallback callback, ErrorReason errorReason) {
                callback.onError(errorReason);
            }
        };

    /**
     * Constructor.
     *
     * @param dataTypes the data types.
     * @param topicSelectorParser the topic selector parser.
     */
    protected AbstractUpdater(DataTypes dataTypes, TopicSelectorParser topicSelectorParser) {
        this.theDataTypes = dataTypes;
        this.theTopicSelectorParser = topicSelectorParser;
    }

    @Override
    public final void update(String topicPath, Bytes data, UpdateCallback callback)
        throws IllegalArgumentException, SessionClosedException {
        // The adapter dereferences the context when the outcome arrives. Checking here makes a
        // null callback fail at the call rather than when the response comes back.
        update(topicPath, data, Objects.requireNonNull(callback, "callback is null"), UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void update(
            String topicPath,
            Bytes data,
            final C context,
            final UpdateContextCallback<C> callback
        )
        throws IllegalArgumentException, SessionClosedException {
        // The topic path and data are checked before any request is built. The context is passed
        // through unchanged and may be null.
        updateBytes(
            Objects.requireNonNull(topicPath, "topicPath is null"),
            ArrayIBytes.toIBytes(Objects.requireNonNull(data, "data is null")),
            context,
            callback);
    }

    @Override
    public final <V> ValueUpdater<V> valueUpdater(Class<V> valueClass)
        throws IllegalArgumentException {
        // The data type is looked up from the value class on every call. IllegalArgumentException
        // is declared for a class that cannot be served.
        DataType<V> dataType = theDataTypes.getByClass(Objects.requireNonNull(valueClass, "valueClass is null"));
        // The subclass decides which ValueUpdater to build. It may use or ignore the parser passed
        // on here.
        return createValueUpdater(dataType, theTopicSelectorParser);
    }

    /**
     * Factory method to create a new value updater.
     *
     * @param dataType the data type to use.
     * @param parser the topic selector parser.
     * @param <V> the value type.
     * @return the new value updater.
     */
    protected abstract <V> ValueUpdater<V> createValueUpdater(DataType<V> dataType, TopicSelectorParser parser);
}
