package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.ConcurrentModificationException;
import java.util.concurrent.locks.ReentrantLock;

import java8.util.Objects;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Implementation of {@link TopicUpdateControl.ValueUpdater} which uses
 * DeltaType to generate deltas against the previously cached values.
 *
 * @param <V> the value type.
 */
public final class UniversalValueUpdaterWithDeltas<V> extends UniversalValueUpdater<V> {

    private static final Logger LOG = I18nLogger.getLogger(UniversalValueUpdaterWithDeltas.class);

    private final DeltaType<V, BinaryDelta> theBinaryDeltaType;

    /**
     * Guards the whole read, diff, send and cache sequence, so two updates on this updater cannot
     * diff against the same old value.
     */
    private final ReentrantLock cacheUpdateLock = new ReentrantLock();
    private final TopicUpdateValueCache cache;
    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param dataType the {@link DataType} for the value
     * @param deltaType the {@link DeltaType} for the value
     * @param updater the {@link BytesUpdater} for the value
     * @param valueCache the cache
     * @param topicSelectorParser the topic selector parser
     */
    public UniversalValueUpdaterWithDeltas(
            DataType<V> dataType,
            DeltaType<V, BinaryDelta> deltaType,
            BytesUpdater updater,
            TopicUpdateValueCache valueCache,
            TopicSelectorParser topicSelectorParser
    ) {
        super(dataType, updater);
        theBinaryDeltaType = deltaType;
        cache = valueCache;
        parser = topicSelectorParser;
    }

    @Override
    public <C> void update(String topicPath, V value, final C context,
        final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws SessionClosedException {

        Objects.requireNonNull(callback, "callback is null");

        // Must protect the check on the last known value and the updating of
        // the cached value as atomic operations
        cacheUpdateLock.lock();
        try {
            // null means no known value, so the full value is sent below.
            final V currentValue = getCachedValue(topicPath);
            if (currentValue != null) {
                final BinaryDelta delta = theBinaryDeltaType.diff(currentValue, value);
                // Compared by identity with the noChange sentinel. Success is reported without
                // sending anything, and the cache is left as it was.
                if (delta == theBinaryDeltaType.noChange()) {
                    callback.onSuccess(context);
                    return;
                }

                // Send a delta unless it would replace the whole value
                if (!BinaryDeltaType.isReplacement(delta)) {
                    // The delta is sent, and then the cache is set to the new value. The cache
                    // records the value when the request is issued, not when the server confirms
                    // it.
                    getBytesUpdater().applyDelta(topicPath, ArrayIBytes.toIBytes(theBinaryDeltaType
                            .toBytes(delta)), context, callback);

                    cacheValue(topicPath, currentValue, value);
                    return;
                }

                // A replacement delta carries the whole value anyway, so execution falls through
                // and the full value is sent instead.
                LOG.debug("Delta calculated for update of topic '{}' is too costly, will send full value", topicPath);
            }

            // need to set has the whole value, since we don't have a
            // currently known value (or the delta is too big)
            getBytesUpdater().updateBytes(topicPath, valueToIBytes(value), context, callback);
            // When currentValue is null, this call is an insert, and any value found in the cache
            // counts as a concurrent change.
            cacheValue(topicPath, currentValue, value);
        } finally {
            cacheUpdateLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V getCachedValue(String topicPath) throws ClassCastException {
        // The cast is unchecked because of erasure. A cached value of another type fails only
        // where the caller uses it as V.
        return (V)cache.get(Objects.requireNonNull(topicPath, "topicPath is null"));
    }

    @Override
    public void removeCachedValues(String topics) throws IllegalArgumentException {
        // IllegalArgumentException comes from parsing a malformed selector expression.
        removeCachedValues(parser.parse(Objects.requireNonNull(topics, "topics is null")));
    }

    @Override
    public void removeCachedValues(TopicSelector topics) {

        Objects.requireNonNull(topics, "topics is null");
        if (topics.getType() == TopicSelector.Type.PATH) {
            // a path selector names a single topic, removed directly by path
            cache.remove(topics.getPathPrefix());
        } else {
            // Any other selector is tested against every cached path.
            cache.remove(topics);
        }
    }

    /**
     * Helper method to insert/update a cached value. Insert is indicated by a
     * null currentValue
     *
     * @param topicPath the path of the topic.
     * @param currentValue the value expected in cache.
     * @param newValue the new value for the topic.
     */
    @GuardedBy("cacheUpdateLock")
    private void cacheValue(String topicPath, V currentValue, V newValue) {

        // The value is stored first and checked afterwards, so the new value stays cached even
        // when the exception below is thrown.
        final Object oldValue = cache.put(topicPath, newValue);

        // The cached value was changed by someone else since it was read
        if (oldValue != currentValue && oldValue != null) {
            // The check uses identity, not equals. For example, if another writer has stored an
            // equal but distinct object, or inserted a value while currentValue was null, this
            // throws. The request has already been sent by then, and the lock is released in
            // update's finally block.
            throw new ConcurrentModificationException("Concurrent modification of topic " + topicPath);
        }
    }

}
