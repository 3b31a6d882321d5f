package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java8.util.Objects;

/**
 * An implementation of {@link TopicUpdateControl.ValueUpdater} using
 * {@link DataType}.
 *
 * @param <V> the value type.
 */
public class UniversalValueUpdater<V> implements TopicUpdateControl.ValueUpdater<V> {

    private final DataType<V> theDataType;
    private final BytesUpdater theUpdater;

    /**
     * Constructor.
     *
     * @param dataType the {@link DataType} for the value.
     * @param updater the {@link BytesUpdater} for the value.
     */
    public UniversalValueUpdater(
        DataType<V> dataType,
        BytesUpdater updater
    ) {
        // The data type fixes how values are serialised, and the BytesUpdater sends the result.
        theDataType = dataType;
        theUpdater = updater;
    }

    /**
     * @return the BytesUpdater
     */
    protected final BytesUpdater getBytesUpdater() {
        return theUpdater;
    }

    @Override
    public final void update(String topicPath, V value, TopicUpdateControl.Updater.UpdateCallback callback)
        throws IllegalArgumentException, SessionClosedException {
        // The adapter later calls the callback through its context, so a null callback is rejected
        // here instead of failing when the outcome arrives.
        update(topicPath, value, Objects.requireNonNull(callback, "callback is null"),
            AbstractUpdater.UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void update(String topicPath, V value, final C context,
        final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Arguments are evaluated left to right, so the value is serialised before the callback is
        // checked for null.
        theUpdater.updateBytes(topicPath, valueToIBytes(value), context, Objects.requireNonNull(callback, "callback is null"));
    }

    /**
     * Convert a value to IBytes using the existing DataType.
     * @param value the value
     * @return the IBytes
     */
    protected final IBytes valueToIBytes(V value) {
        // Serialises with the data type given at construction, whatever the topic's type on the
        // server.
        return ArrayIBytes.toIBytes(theDataType.toBytes(value));
    }

    @Override
    public V getCachedValue(String topicPath) {
        // Always null, because nothing is cached here. Subclasses that keep values override this.
        return null;
    }

    @Override
    public void removeCachedValues(String topics) {
        // no values are cached
    }

    @Override
    public void removeCachedValues(TopicSelector topics) {
        // no values are cached
    }

}
