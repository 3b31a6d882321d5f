/*
 * Applies a caller-supplied delta of an arbitrary DeltaType to a topic, with the same flow as the
 * binary variant but using the delta type and delta id fixed at construction. When a value is
 * cached for the path, the delta is applied locally and the result cached. Either the full value
 * or the serialised delta is then passed to the BytesUpdater. Without a cached value the delta is
 * forwarded unchanged. Deltas that already are Bytes are sent from their own byte array rather
 * than rewritten.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.impl.InternalTopicUpdateControl;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.Bytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A {@link UniversalValueUpdater} that applies deltas of a given
 * {@link DeltaType}.
 *
 * @param <V> the value type
 * @param <D> the delta type
 */
final class UniversalDeltaUpdater<V, D>
    extends UniversalValueUpdater<V>
    implements InternalTopicUpdateControl.DeltaUpdater<V, D> {

    /**
     * Used for the local apply, the cheaper-value choice and writing deltas; it is distinct from
     * the superclass's binary delta type.
     */
    private final DeltaType<V, D> theDeltaType;
    /**
     * Sent with every delta this updater forwards; AbstractUpdater.deltaUpdater passes 0.
     */
    private final int theDeltaId;

    UniversalDeltaUpdater(
            final DataType<V> dataType,
            final DeltaType<V, D> deltaType,
            final int deltaId,
            final BytesUpdater updater,
            final TopicUpdateValueCache valueCache,
            final TopicSelectorParser topicSelectorParser) {

        super(dataType, updater, valueCache, topicSelectorParser);
        theDeltaType = deltaType;
        theDeltaId = deltaId;
    }

    @Override
    public void applyDelta(
            final String topicPath,
            final D delta,
            final TopicUpdateControl.Updater.UpdateCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        // The plain callback is checked for null here because the inner overload only checks the
        // adapter, which it receives as its callback.
        applyDelta(
                topicPath,
                delta,
                AbstractFeature.requireNonNull(callback, "callback is null"),
                AbstractUpdater.UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void applyDelta(
            final String topicPath,
            final D delta,
            final C context,
            final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        AbstractFeature.requireNonNull(delta, "delta is null");
        AbstractFeature.requireNonNull(callback, "callback is null");
        // The previous cached value is kept so cacheValue can compare it with what the cache held
        // and throw ConcurrentModificationException if another writer replaced it.
        final V currentValue =
                getCachedValue(AbstractFeature.requireNonNull(topicPath, "topicPath is null"));
        try {
            if (currentValue != null) {
                final V newValue = theDeltaType.apply(currentValue, delta);

                // Only a same-instance result from apply counts as no change and reports success
                // without sending.
                if (currentValue == newValue) {
                    // No change
                    callback.onSuccess(context);
                    return;
                }
                cacheValue(topicPath, currentValue, newValue);
                // If isValueCheaper says the new value costs less than the delta, the full value
                // bytes go out and the delta is dropped; otherwise control falls through to send
                // the delta.
                if (theDeltaType.isValueCheaper(newValue, delta)) {
                    getUpdater().updateBytes(
                                topicPath,
                                valueToBytes(newValue),
                                context,
                                callback);
                    return;
                }
            }
            // With no cached value the delta goes out unchecked and nothing is cached. Later
            // deltas for this path are forwarded the same way until something caches a value, such
            // as a value updater's update.
            getUpdater().applyDelta(
                        topicPath,
                        theDeltaId,
                        deltaToBytes(delta),
                        context,
                        callback);
        } catch (final IOException ex) {
            throw new IllegalArgumentException(
                    "Failure processing delta " + delta,
                    ex);
        }
    }

    /**
     * Convert a delta to an array of bytes, preferring the cheaper option of using
     * the underlying bytes if the delta has them.
     *
     * @param delta the delta to send
     * @return the bytes
     * @throws IOException if marshalling fails
     */
    private byte[] deltaToBytes(final D delta) throws IOException {
        // A Bytes delta already holds its encoded form, so its own array is used instead of
        // writing it through writeDelta.
        if (delta instanceof Bytes) {
            return ((Bytes) delta).toByteArray();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        theDeltaType.writeDelta(delta, bos);
        return bos.toByteArray();
    }
}
