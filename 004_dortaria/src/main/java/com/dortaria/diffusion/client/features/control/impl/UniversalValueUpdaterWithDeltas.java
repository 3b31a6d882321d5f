package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Universal value updater offering value caching and binary delta calculation.
 * <p>
 * In this implementation every update operation starts with comparing the new value with the value currently
 * cached for this topic (via {@link TopicUpdateValueCache}), and attempts to use the binary delta functionality
 * provided by the data type for the topic in question.
 *
 * @param <V> the value type
 */
public final class UniversalValueUpdaterWithDeltas<V> extends UniversalValueUpdater<V> {

    /**
     * Used here only for the debug note written when delta calculation is abandoned.
     */
    private static final Logger LOG = I18nLogger.getLogger(UniversalValueUpdaterWithDeltas.class);

    /**
     * Resolved once from the topic's data type and reused for every update, so all diffs here use
     * one binary delta algorithm.
     */
    private final DeltaType<V, BinaryDelta> theBinaryDeltaType;

    /**
     * Lock guarding cache updates to avoid concurrent modifications and visibility issues.
     */
    private final ReentrantLock cacheUpdateLock = new ReentrantLock();

    /**
     * @param dataType value data type
     * @param updater updater to use when sending updates
     * @param valueCache topic value cache
     * @param topicSelectorParser selector parser
     */
    @SuppressWarnings("unchecked")
    public UniversalValueUpdaterWithDeltas(
        DataType<V> dataType,
        BytesUpdater updater,
        TopicUpdateValueCache valueCache,
        TopicSelectorParser topicSelectorParser) {
        super(dataType, updater, valueCache, topicSelectorParser);
        theBinaryDeltaType = (DeltaType<V, BinaryDelta>) dataType.deltaType(BinaryDelta.class);
    }

    /**
     * Update a particular topic with a value and include a callback and context
     * for that update.
     *
     * @param <C> The context type
     * @param topicPath The topic to update
     * @param value The value to update to (may not be null)
     * @param context The context for any callback (may be null)
     * @param callback The callback to invoke (may not be null)
     * @throws IllegalArgumentException If any of the parameters do not match the constraints
     * @throws SessionClosedException If the session is now closed
     */
    @Override
    public <C> void update(
        String topicPath,
        V value,
        C context,
        TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {
        // Both checks run before the lock is taken, so a null value or callback fails without
        // touching the cache.
        AbstractFeature.requireNonNull(value, "value is null");
        AbstractFeature.requireNonNull(callback, "callback is null");

        // Held across the cache read, the send and the cache write, so each update diffs against
        // the value the previous update cached. The lock belongs to this updater, not to a path,
        // so updates to different paths also wait for each other.
        cacheUpdateLock.lock();
        try {
            // Null means nothing is cached for this path, and a full value is sent.
            final V currentValue = getCachedValue(topicPath);
            if (currentValue != null) {
                final BinaryDelta delta = this.theBinaryDeltaType.diff(currentValue, value);
                // Reference comparison: only the exact noChange() instance counts as no change.
                // Nothing is sent and the cache keeps its entry, but the callback still reports
                // success.
                if (delta == this.theBinaryDeltaType.noChange()) {
                    callback.onSuccess(context);
                    return;
                }
                // A replacement delta carries the whole value, so it falls through to the
                // full-value send.
                if (BinaryDeltaType.isReplacement(delta)) {
                    // replacement or aborted delta is of no interest here
                    LOG.debug("Delta calculation for topic '{}' aborted due to complexity, will send full value", topicPath);
                } else if (!theBinaryDeltaType.isValueCheaper(currentValue, delta)) {
                    // Reached only when the delta is not dearer than the full value.
                    getBytesUpdater().applyDelta(topicPath, 0, binaryDeltaToBytes(delta), context, callback);
                    // The cache is written after the send call returns. If sending throws, the old
                    // entry stays and the next update diffs against it.
                    cacheValue(topicPath, currentValue, value);
                    return;
                }
            }
            // fall-through to sending full value (either we don't have a value, the delta calculation was
            // aborted or the full value is cheaper than the delta)
            getBytesUpdater().updateBytes(topicPath, valueToBytes(value), context, callback);
            cacheValue(topicPath, currentValue, value);
        } catch (IOException ex) {
            // A failure to serialise the value or the delta becomes the declared
            // IllegalArgumentException. The finally block still releases the lock.
            throw new IllegalArgumentException("Failure processing value " + value, ex);
        } finally {
            cacheUpdateLock.unlock();
        }
    }

    /**
     * The caller must hold cacheUpdateLock. currentValue must be what the caller read under that
     * same hold.
     */
    @GuardedBy("cacheUpdateLock")
    private void cacheValue(String topicPath, final V currentValue, final V newValue) {
        final Object oldValue = getCache().put(topicPath, newValue);
        // Identity check. A different non-null entry means the cache changed outside this lock.
        // The new value is already stored and the update already sent, so only the exception
        // remains. A null previous entry is accepted.
        if (oldValue != currentValue && oldValue != null) {
            // unfortunately there is little we can do to recover from this
            throw new ConcurrentModificationException("Concurrent modification of topic " + topicPath);
        }
    }

    private byte[] binaryDeltaToBytes(BinaryDelta delta) throws IOException {
        // A delta that is already IBytes is copied out without being written again.
        if (delta instanceof IBytes) {
            return ((IBytes) delta).toByteArray();
        } else {
            // Any other delta is encoded by the delta type into an in-memory buffer. An
            // IOException from writeDelta reaches update().
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            theBinaryDeltaType.writeDelta(delta, bos);
            return bos.toByteArray();
        }
    }

}
