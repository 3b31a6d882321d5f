package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.Bytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ConcurrentModificationException;

/**
 * A {@link TopicUpdateControl.ValueUpdater} implementation for the update of values.
 *
 * Uses binary deltas to provide more efficient updating when possible.
 *
 * @param <V> the value type
 */
class UniversalValueUpdater<V>
    implements TopicUpdateControl.ValueUpdater<V> {

    private final DataType<V> theDataType;

    private final DeltaType<V, BinaryDelta> theDeltaType;

    private final BytesUpdater theUpdater;

    private final TopicUpdateValueCache theValueCache;

    private final TopicSelectorParser theTopicSelectorParser;

    UniversalValueUpdater(
            final DataType<V> dataType,
            final BytesUpdater updater,
            final TopicUpdateValueCache valueCache,
            final TopicSelectorParser topicSelectorParser) {
        theDataType = dataType;
        // The binary delta type is resolved once here. It is used to diff new values against
        // cached ones.
        theDeltaType = dataType.deltaType(BinaryDelta.class);
        theUpdater = updater;
        theValueCache = valueCache;
        theTopicSelectorParser = topicSelectorParser;
    }

    /**
     * @return the {@link BytesUpdater}
     */
    protected final BytesUpdater getUpdater() {
        return theUpdater;
    }

    @Override
    public final void update(
            final String topicPath,
            final V value,
            final TopicUpdateControl.Updater.UpdateCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        update(
                topicPath,
                value,
                AbstractFeature.requireNonNull(callback, "callback is null"),
                AbstractUpdater.UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void update(
            final String topicPath,
            final V value,
            final C context,
            final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        AbstractFeature.requireNonNull(value, "value is null");
        AbstractFeature.requireNonNull(callback, "callback is null");
        final V currentValue =
                getCachedValue(AbstractFeature.requireNonNull(topicPath, "topicPath is null"));
        try {
            // First update for a path, or after its cached value was removed: the full value is
            // sent, since there is no base to diff against.
            if (currentValue == null) {
                getUpdater().updateBytes(
                                topicPath,
                                valueToBytes(value),
                                context,
                                callback);
                // currentValue is null here, so cacheValue throws if any value was cached for this
                // path meanwhile. That happens after the update has already been sent.
                cacheValue(topicPath, currentValue, value);
            } else {
                final BinaryDelta delta =
                        theDeltaType.diff(currentValue, value);

                // Identity comparison with the noChange sentinel. An equal value reports success
                // without sending or touching the cache.
                if (delta == theDeltaType.noChange()) {
                    // No change
                    callback.onSuccess(context);
                    return;
                }

                // Sends the full value when it encodes smaller than the binary delta against the
                // cached value.
                if (theDeltaType.isValueCheaper(value, delta)) {
                    getUpdater().updateBytes(
                                topicPath,
                                valueToBytes(value),
                                context,
                                callback);
                    cacheValue(topicPath, currentValue, value);
                } else {
                    getUpdater().applyDelta(
                                topicPath,
                                0,
                                binaryDeltaToBytes(delta),
                                context,
                                callback);
                    // Here the cache is updated only after sending. An IOException while encoding
                    // therefore leaves the cache as it was.
                    cacheValue(topicPath, currentValue, value);
                }
            }
        } catch (final IOException ex) {
            throw new IllegalArgumentException(
                    "Failure processing value " + value,
                    ex);
        }
    }

    /**
     * Convert a {@link BinaryDelta} to an array of bytes, preferring the cheaper option of using
     * the underlying bytes if one can pull them out.
     *
     * @param delta the delta to send
     * @return the bytes
     * @throws IOException if marshalling problems occur
     */
    protected final byte[] binaryDeltaToBytes(final BinaryDelta delta) throws IOException {
        // A delta that is already Bytes supplies its own bytes without going through writeDelta.
        if (delta instanceof Bytes) {
            return ((Bytes) delta).toByteArray();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        theDeltaType.writeDelta(delta, bos);
        return bos.toByteArray();
    }

    /**
     * Convert a value to an array of bytes, preferring the cheaper option of using
     * the underlying bytes if one can pull them out.
     *
     * @param value the value to send
     * @return the bytes
     * @throws IOException if marshalling problems occur
     */
    protected final byte[] valueToBytes(final V value) throws IOException {
        // A value that is already Bytes is sent as its own bytes, skipping writeValue.
        if (value instanceof Bytes) {
            return ((Bytes) value).toByteArray();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        theDataType.writeValue(value, bos);
        return bos.toByteArray();
    }

    /**
     * Cache a value, confirming everything went fine by comparing with the old value we read.
     *
     * @param topicPath the path to cache for
     * @param currentValue the old value that was read
     * @param value the new value that was written
     */
    protected final void cacheValue(
            final String topicPath,
            final V currentValue,
            final V value) {
        // put stores the new value first and returns whatever was cached. The check below compares
        // that against what the caller read.
        Object oldValue = theValueCache.put(topicPath, value);
        // References are compared, not equals. Example: a caller reads A, another writer puts B,
        // and this put returns B, so it throws, with the new value already cached. An old value of
        // null is accepted.
        if (oldValue != currentValue && oldValue != null) {
            throw new ConcurrentModificationException(
                    "Concurrent modification of topic " + topicPath);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final V getCachedValue(final String topicPath)
            throws IllegalArgumentException, ClassCastException {
        // The cast is unchecked because V is erased, so a wrong cached type raises
        // ClassCastException where the caller uses the value, not here.
        return (V) theValueCache.get(AbstractFeature.requireNonNull(topicPath, "topicPath is null"));
    }

    @Override
    public void removeCachedValues(final String topics)
            throws IllegalArgumentException {
        // A null string is rejected before parsing. The parsed selector goes to the selector
        // overload.
        removeCachedValues(theTopicSelectorParser.parse(AbstractFeature.requireNonNull(topics, "topics is null")));
    }

    @Override
    public void removeCachedValues(final TopicSelector topics)
            throws IllegalArgumentException {
        AbstractFeature.requireNonNull(topics, "topics is null");
        // PATH selectors remove by their path prefix. All other selector types are passed to the
        // cache whole.
        if (topics.getType() == TopicSelector.Type.PATH) {
            theValueCache.remove(topics.getPathPrefix());
        } else {
            theValueCache.remove(topics);
        }
    }

    /**
     * @return the {@link DeltaType}
     */
    protected final DeltaType<V, BinaryDelta> getBinaryDeltaType() {
        return theDeltaType;
    }
}
