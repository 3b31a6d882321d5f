/*
 * Turns typed values into bytes and hands them to a bytes updater, giving callers a per-data-type
 * view of topic updates. Values that are already IBytes pass through unchanged; all others are
 * written by the data type. Cached values are read and removed through the shared cache passed in,
 * with topic selectors parsed by the given parser.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ValueUpdater that serialises values with a data type and sends them as bytes.
 *
 * @param <V> the value type
 */
class UniversalValueUpdater<V> implements TopicUpdateControl.ValueUpdater<V> {

    private final DataType<V> theDataType;
    private final BytesUpdater theUpdater;
    private final TopicUpdateValueCache theValueCache;
    private final TopicSelectorParser theTopicSelectorParser;

    /**
     * The updater, cache and parser are held, not copied, so changes made elsewhere to the shared
     * cache show up here.
     */
    UniversalValueUpdater(DataType<V> dataType, BytesUpdater updater, TopicUpdateValueCache valueCache, TopicSelectorParser topicSelectorParser) {
        theDataType = dataType;
        theUpdater = updater;
        theValueCache = valueCache;
        theTopicSelectorParser = topicSelectorParser;
    }

    protected final BytesUpdater getBytesUpdater() {
        return theUpdater;
    }

    protected final TopicUpdateValueCache getCache() {
        return theValueCache;
    }

    @Override
    public final void update(String topicPath, V value, TopicUpdateControl.Updater.UpdateCallback callback)
        throws IllegalArgumentException, SessionClosedException {
        // The plain callback becomes the context, and a fixed adapter forwards each outcome to it,
        // so both overloads share one send path.
        update(topicPath, value, AbstractFeature.requireNonNull(callback, "callback is null"),
            AbstractUpdater.UPDATE_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void update(String topicPath, V value, C context,
                           TopicUpdateControl.Updater.UpdateContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {
        // The value and callback are checked before serialisation, so a null value never reaches
        // the data type.
        AbstractFeature.requireNonNull(value, "value is null");
        AbstractFeature.requireNonNull(callback, "callback is null");

        try {
            // Serialisation happens synchronously before sending; only the send itself reports
            // back through the callback.
            theUpdater.updateBytes(topicPath, valueToBytes(value), context, callback);
        }
        catch (IOException ex) {
            // A write failure is rethrown as IllegalArgumentException with the value in the
            // message, and nothing is sent.
            throw new IllegalArgumentException("Failure processing value " + value, ex);
        }
    }

    protected final byte[] valueToBytes(V value) throws IOException {
        // IBytes values skip the data type entirely and their raw bytes are sent as they are.
        if (value instanceof IBytes) {
            return ((IBytes)value).toByteArray();
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            theDataType.writeValue(value, bos);
            return bos.toByteArray();
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public final V getCachedValue(String topicPath) throws IllegalArgumentException, ClassCastException {
        // The cast to V is unchecked, so a cached value of another type fails where the caller
        // uses it, not here.
        return (V) theValueCache.get(AbstractFeature.requireNonNull(topicPath, "topicPath is null"));
    }

    @Override
    public final void removeCachedValues(String topics) throws IllegalArgumentException {
        removeCachedValues(theTopicSelectorParser.parse(AbstractFeature.requireNonNull(topics, "topics is null")));
    }

    @Override
    public final void removeCachedValues(TopicSelector topics) throws IllegalArgumentException {
        AbstractFeature.requireNonNull(topics, "topics is null");
        // A PATH selector removes just the entry keyed by its prefix; any other selector scans the
        // whole cache.
        if (topics.getType() == TopicSelector.Type.PATH) {
            theValueCache.remove(topics.getPathPrefix());
        }
        else {
            theValueCache.remove(topics);
        }
    }

}
