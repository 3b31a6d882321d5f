package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

/**
 * A universal {@link TopicUpdateControl.ValueUpdater} to use with
 * data types that do not support differential updates.
 *
 * @param <V> the type of the value to update
 */
public class UniversalValueUpdater<V> implements TopicUpdateControl.ValueUpdater<V> {

    private final DataType<V> theDataType;
    private final BytesUpdater theUpdater;

    /**
     * Constructor.
     *
     * @param dataType
     * @param updater
     */
    public UniversalValueUpdater(DataType<V> dataType, BytesUpdater updater) {
        theDataType = dataType;
        theUpdater = updater;
    }

    /**
     * @return {@link BytesUpdater}
     */
    protected final BytesUpdater getBytesUpdater() {
        return theUpdater;
    }

    @Override
    public final void update(String topicPath, V value, TopicUpdateControl.Updater.UpdateCallback callback)
        throws IllegalArgumentException, SessionClosedException {
        // This routes through the context overload with the callback as its own context, so a
        // subclass overriding that overload also handles this one.
        update(topicPath, value, Objects.requireNonNull(callback, "callback is null"), AbstractUpdater.UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void update(String topicPath, V value, C context, TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {
        // The value is serialised before the send, so a conversion failure reaches the caller and
        // nothing is sent.
        theUpdater.updateBytes(topicPath, valueToIBytes(value), context, Objects.requireNonNull(callback, "callback is null"));
    }

    /**
     * Converts the value to {@link IBytes}.
     *
     * @param value
     * @return {@link IBytes}
     */
    protected final IBytes valueToIBytes(V value) {
        // Subclasses use this too, so full-value sends are encoded the same way.
        return ArrayIBytes.toIBytes(theDataType.toBytes(value));
    }

    /**
     * This updater keeps no cache: the lookup always returns null and both removals do nothing.
     */
    @Override
    public V getCachedValue(String topicPath) {
        return null;
    }

    @Override
    public void removeCachedValues(String topics) {}

    @Override
    public void removeCachedValues(TopicSelector topics) {}

}
