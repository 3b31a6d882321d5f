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
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * A {@link TopicUpdateControl.ValueUpdater} that caches values and
 * sends deltas.
 *
 * {@link TopicUpdateControl} features caches the last known value
 * of the data in <em>the local Java VM</em>. <em>Therefore the
 * onus is on the developer to ensure that the {@link TopicUpdateControl}
 * feature is the <em>only</em> piece of code updating those topics!</em>
 *
 * The implementation of the {@link TopicUpdateControl} feature has to
 * maintain a cache of latest known values of the topics within a given
 * client Java VM. This is to support delta streaming of data structures.
 *
 * If a topic has a <em>cached</em> value the calculated value delta
 * will be used, otherwise the value will be used <em>as is</em>.
 *
 * @param <V> the type of the value to update
 */
public final class UniversalValueUpdaterWithDeltas<V> extends UniversalValueUpdater<V> {

    private static final Logger LOG = I18nLogger.getLogger(UniversalValueUpdaterWithDeltas.class);

    private final DeltaType<V, BinaryDelta> theBinaryDeltaType;
    /**
     * Serialises read, diff, send and cache for this updater, so two updates of one topic never
     * diff against the same cached base.
     */
    private final ReentrantLock cacheUpdateLock = new ReentrantLock();
    private final TopicUpdateValueCache cache;
    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param dataType
     * @param binaryDeltaType
     * @param updater
     * @param updateCache
     * @param topicSelectorParser
     */
    public UniversalValueUpdaterWithDeltas(
        DataType<V> dataType,
        DeltaType<V, BinaryDelta> binaryDeltaType,
        BytesUpdater updater,
        TopicUpdateValueCache updateCache,
        TopicSelectorParser topicSelectorParser) {

        super(dataType, updater);
        this.theBinaryDeltaType = binaryDeltaType;
        this.cache = updateCache;
        this.parser = topicSelectorParser;
    }

    @Override
    public <C> void update(String topicPath, V value, C context, TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws SessionClosedException {
        // Checked before taking the lock, because the no-change path calls the callback directly.
        Objects.requireNonNull(callback, "callback is null");

        cacheUpdateLock.lock();
        try {
            // A null cached value means there is no base to diff from, so the full value is sent.
            final V currentValue = getCachedValue(topicPath);

            if (currentValue != null) {
                final BinaryDelta delta = theBinaryDeltaType.diff(currentValue, value);
                // Compared by identity with the no-change sentinel. The caller still gets
                // onSuccess although nothing is sent.
                if (delta == theBinaryDeltaType.noChange()) {
                    // do not update, no change
                    callback.onSuccess(context);
                    return;
                } else if (!BinaryDeltaType.isReplacement(delta)) {
                    // partial update
                    getBytesUpdater().applyDelta(
                        topicPath,
                        ArrayIBytes.toIBytes(theBinaryDeltaType.toBytes(delta)),
                        context,
                        callback);
                    // The cache is written only after the send call returns normally, so a
                    // SessionClosedException leaves the old base in place.
                    cacheValue(topicPath, currentValue, value);
                    return;
                } else {
                    // A replacement delta is treated as too costly, so the ordinary full update
                    // below is used.
                    LOG.debug("Delta calculated for update of topic '{}' is too costly, will send full value", topicPath);
                }
            }

            // Full value update
            getBytesUpdater().updateBytes(topicPath, valueToIBytes(value), context, callback);
            cacheValue(topicPath, currentValue, value);
        } finally {
            cacheUpdateLock.unlock();
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public V getCachedValue(String topicPath) throws ClassCastException {
        // The cast is unchecked, so a value of another type fails only where the caller uses it.
        return (V) this.cache.get(Objects.requireNonNull(topicPath, "topicPath is null"));
    }

    @Override
    public void removeCachedValues(String topics) throws IllegalArgumentException {
        removeCachedValues(parser.parse(Objects.requireNonNull(topics, "topics is null")));
    }

    @Override
    public void removeCachedValues(TopicSelector topics) {
        Objects.requireNonNull(topics, "topics is null");
        // A PATH selector is removed by its path prefix as a plain key. Any other selector is
        // passed whole for the cache to match.
        if (topics.getType() == TopicSelector.Type.PATH) {
            this.cache.remove(topics.getPathPrefix());
        } else {
            this.cache.remove(topics);
        }

    }

    @GuardedBy("cacheUpdateLock")
    private void cacheValue(String topicPath, V currentValue, V newValue) {
        final Object oldValue = cache.put(topicPath, newValue);
        // Another writer changed this entry between the read and the put. An entry that was absent
        // before is accepted, and the new value stays cached even when this throws.
        if (oldValue != currentValue && oldValue != null) {
            throw new ConcurrentModificationException("Concurrent modification of topic " + topicPath);
        }
    }
}
