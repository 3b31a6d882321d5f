/*
 * Applies a caller-supplied binary delta to a topic, using the shared value cache to decide what
 * to send. When a value is cached for the path, the delta is applied locally and the result is
 * cached. Then either the full new value or the delta bytes go to the BytesUpdater, whichever the
 * binary delta type judges cheaper. With no cached value the delta is forwarded as is. Both
 * applyDelta overloads end in the context-taking one.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.impl.InternalTopicUpdateControl;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;

/**
 * A {@link UniversalValueUpdater} specialised for {@link BinaryDelta}s.
 *
 * @param <V> the value type
 */
final class UniversalBinaryDeltaUpdater<V>
    extends UniversalValueUpdater<V>
    implements InternalTopicUpdateControl.DeltaUpdater<V, BinaryDelta> {

    /**
     * The delta id sent with binary deltas.
     */
    private static final int DELTA_ID = 0;

    /**
     * Binary deltas need no separate delta type argument because the superclass derives one from
     * the data type, so this only passes its arguments through.
     */
    UniversalBinaryDeltaUpdater(
            final DataType<V> dataType,
            final BytesUpdater updater,
            final TopicUpdateValueCache valueCache,
            final TopicSelectorParser topicSelectorParser) {
        super(dataType, updater, valueCache, topicSelectorParser);
    }

    @Override
    public void applyDelta(
            final String topicPath,
            final BinaryDelta delta,
            final TopicUpdateControl.Updater.UpdateCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        // The caller's plain callback becomes the context, and the shared adapter forwards
        // onSuccess and onError to it. A null callback is rejected here, before it would be hidden
        // as the context.
        applyDelta(
                topicPath,
                delta,
                AbstractFeature.requireNonNull(callback, "callback is null"),
                AbstractUpdater.UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void applyDelta(
            final String topicPath,
            final BinaryDelta delta,
            final C context,
            final TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        AbstractFeature.requireNonNull(delta, "delta is null");
        AbstractFeature.requireNonNull(callback, "callback is null");
        // The value read here is later compared by cacheValue with the entry it replaces, and a
        // mismatch with a non-null entry throws ConcurrentModificationException.
        final V currentValue =
                getCachedValue(AbstractFeature.requireNonNull(topicPath, "topicPath is null"));
        try {
            if (currentValue != null) {
                final DeltaType<V, BinaryDelta> deltaType =
                        getBinaryDeltaType();

                final V newValue =
                        deltaType.apply(currentValue, delta);

                // This compares identity, not equals: the update is skipped and success reported
                // only when apply hands back the same instance, so an equal but distinct value is
                // still cached and sent.
                if (currentValue == newValue) {
                    // No change
                    callback.onSuccess(context);
                    return;
                }
                // The cache is updated before anything is sent, and nothing here rolls it back if
                // the update then fails through the callback.
                cacheValue(topicPath, currentValue, newValue);
                if (deltaType.isValueCheaper(newValue, delta)) {
                    getUpdater().updateBytes(
                                topicPath,
                                valueToBytes(newValue),
                                context,
                                callback);
                    return;
                }
            }
            // This is reached either with no cached value, where the delta cannot be checked
            // locally and the cache is left untouched, or when the delta costs less than the full
            // value.
            getUpdater().applyDelta(
                        topicPath,
                        DELTA_ID,
                        binaryDeltaToBytes(delta),
                        context,
                        callback);
        } catch (final IOException ex) {
            // IOException from marshalling the value or delta surfaces as IllegalArgumentException
            // naming the delta, matching the declared throws clause.
            throw new IllegalArgumentException(
                    "Failure processing delta " + delta,
                    ex);
        }
    }
}
