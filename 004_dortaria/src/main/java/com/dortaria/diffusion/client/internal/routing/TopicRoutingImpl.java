package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of TopicRouting. Caches the subscribed topics of a session by topic ID, with
 * their most recent values, and routes values and deltas to the streams that select them.
 */
@ThreadSafe
public class TopicRoutingImpl implements TopicRouting {

    /**
     * Initial capacity of the maps keyed by topic.
     */
    protected static final int INITIAL_CAPACITY = 64;

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(TopicRoutingImpl.class);

    /**
     * Used to look up the data types of value streams.
     */
    private final DataTypes dataTypes;

    /**
     * Used to look up the data types of topic values.
     */
    private final TopicTypeToDataType topicTypeToDataType;

    /**
     * The thread pool on which routing should be performed.
     */
    private final ExecutionPool inboundThreadPool;

    /**
     * Shares equal topic specifications between topics.
     */
    private final InternSet<TopicSpecification> internedSpecifications;

    /**
     * Map of topic id to topic state.
     */
    @InboundThreadOnly
    private final Map<Integer, CacheEntry> byId = new HashMap<>(INITIAL_CAPACITY, 0.75F);

    /**
     * Streams registered by selector.
     */
    @InboundThreadOnly
    private final Map<TopicSelector, Set<RoutedStream>> selectorStreams = new LinkedHashMap<>();

    /**
     * Fallback streams.
     */
    @InboundThreadOnly
    private final Set<RoutedStream> fallbackStreams = new LinkedHashSet<>();

    /**
     * If {@code true} then only the tree structure of the topics will be maintained, and no topic values.
     */
    private volatile boolean cacheDisabled = Boolean.getBoolean("diffusion.disabletopicvaluecache");

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     * @param topicTypeToDataType maps topic types to the data types of their values
     * @param threadPools the thread pools for routing topic data
     * @param internedSpecifications shares equal topic specifications
     */
    public TopicRoutingImpl(
        DataTypes dataTypes,
        TopicTypeToDataType topicTypeToDataType,
        CommonThreadPools threadPools,
        InternSet<TopicSpecification> internedSpecifications) {

        this.dataTypes = dataTypes;
        this.topicTypeToDataType = topicTypeToDataType;
        this.inboundThreadPool = threadPools.getInboundThreadPool();
        this.internedSpecifications = internedSpecifications;
    }

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     * @param threadPools the thread pools for routing topic data
     * @param internedSpecifications shares equal topic specifications
     */
    public TopicRoutingImpl(
        DataTypes dataTypes,
        CommonThreadPools threadPools,
        InternSet<TopicSpecification> internedSpecifications) {

        this(dataTypes, new TopicTypeToDataType(dataTypes), threadPools, internedSpecifications);
    }

    /**
     * The client routing neither serves nor uses a service of its own.
     */
    @Override
    public void wireSesssionServices(MutableServiceRegistry localServices, ServiceLocator remoteServices) {
    }

    /**
     * Cache an entry.
     *
     * @param topicId the topic id
     * @param entry the entry
     * @return the entry replaced, or null
     */
    @InboundThreadOnly
    protected TopicCacheEntry putCached(int topicId, TopicCacheEntry entry) {
        return byId.put(topicId, (CacheEntry) entry);
    }

    /**
     * Remove a cached entry.
     *
     * @param topicId the topic id
     * @return the entry removed, or null
     */
    @InboundThreadOnly
    protected TopicCacheEntry removeCached(int topicId) {
        return byId.remove(topicId);
    }

    /**
     * @param topicId the topic id
     * @return the cached entry, or null
     */
    @InboundThreadOnly
    protected TopicCacheEntry getCached(int topicId) {
        return byId.get(topicId);
    }

    @Override
    @InboundThreadOnly
    public void notifySubscription(int topicId, String path, TopicSpecification specification) {
        final CacheEntry entry = new CacheEntry(path, internedSpecifications.intern(specification));
        final TopicCacheEntry old = putCached(topicId, entry);
        if (old != null) {
            throw new IllegalStateException(
                "Existing entry for " + old.getTopicPath() + " found for id " + topicId + " when adding " + path);
        }
        entry.streams.addAll(streamsSelecting(path, entry.specification));
        for (RoutedStream stream : entry.notified()) {
            stream.onSubscription(entry);
        }
    }

    @Override
    @InboundThreadOnly
    public void notifyUnsubscription(int topicId, Topics.UnsubscribeReason reason) {
        // An unknown id is ignored.
        final TopicCacheEntry removed = removeCached(topicId);
        if (removed != null) {
            final CacheEntry entry = (CacheEntry) removed;
            for (RoutedStream stream : entry.notified()) {
                stream.onUnsubscription(entry, reason);
            }
        }
    }

    @Override
    public void notifyUnsubscriptionOfAllTopics() {
        // Not inbound-thread only, so the map work is queued onto the inbound pool.
        inboundThreadPool.execute(this, () -> {
            for (Integer topicId : new ArrayList<>(byId.keySet())) {
                notifyUnsubscription(topicId, Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH);
            }
        });
    }

    @Override
    @InboundThreadOnly
    public void notifyValue(InternalSession session, int topicId, IBytes value) {
        final CacheEntry entry = byId.get(topicId);
        if (entry == null) {
            dataLoss(session, topicId);
            return;
        }
        final IBytes oldValue = entry.value;
        entry.value = cacheDisabled ? null : value;
        for (RoutedStream stream : entry.notified()) {
            stream.onValue(entry, oldValue, value);
        }
    }

    @Override
    @InboundThreadOnly
    public void notifyDelta(InternalSession session, int topicId, IBytes delta) {
        final CacheEntry entry = byId.get(topicId);
        if (entry == null) {
            dataLoss(session, topicId);
            return;
        }
        final IBytes oldValue = entry.value;
        IBytes newValue = null;
        if (oldValue != null) {
            try {
                final DeltaType<com.dortaria.diffusion.datatype.Bytes, BinaryDelta> deltaType =
                    dataTypes.binary().serializedBinaryDeltaType();
                newValue = IBytes.toIBytes(deltaType.apply(oldValue, deltaType.readDelta(delta)));
                entry.value = newValue;
            }
            catch (InvalidDataException ex) {
                session.getErrorHandler().notifyError(new SessionErrorImpl(
                    "Failure processing inbound topic delta value for topic '" + entry.path + "'", ex));
                session.close();
                return;
            }
        }
        for (RoutedStream stream : entry.notified()) {
            stream.onDelta(entry, delta, oldValue, newValue);
        }
    }

    /**
     * An update that cannot be applied is reported as data loss and the whole session is closed.
     */
    private static void dataLoss(InternalSession session, int topicId) {
        session.getErrorHandler().notifyError(
            new SessionErrorImpl(
                "Data loss on topic with ID " + topicId + " - possibly due to reconnection : session closing",
                null));
        session.close();
    }

    @Override
    public void addStream(TopicSelector selector, InternalTopics.TopicStream stream) {
        addSelectorStream(selector, new TopicStreamProxy(stream));
    }

    @Override
    public <V> void addStream(TopicSelector selector, Class<? extends V> valueClass, Topics.ValueStream<V> stream) {
        addSelectorStream(selector, new ValueStreamProxy<>(valueClass, stream));
    }

    @Override
    public <V> void addTimeSeriesStream(
        TopicSelector selector,
        Class<? extends V> eventValueClass,
        Topics.ValueStream<TimeSeries.Event<V>> stream) {

        addSelectorStream(selector, new TimeSeriesStreamProxy<>(eventValueClass, stream));
    }

    @Override
    public <V> void addFallbackStream(Class<? extends V> valueClass, Topics.ValueStream<V> stream) {
        final RoutedStream proxy = new ValueStreamProxy<>(valueClass, stream);
        inboundThreadPool.execute(this, () -> {
            if (!fallbackStreams.add(proxy)) {
                return;
            }
            // A new fallback stream is offered every existing topic that has no stream of its own.
            for (CacheEntry entry : byId.values()) {
                if (entry.streams.isEmpty() && proxy.selectsTopicType(entry.specification)) {
                    proxy.onSubscription(entry);
                    proxy.onValue(entry, null, entry.value);
                }
            }
        });
    }

    /**
     * Add a stream for specific topics.
     */
    private void addSelectorStream(TopicSelector selector, RoutedStream proxy) {
        inboundThreadPool.execute(this, () -> {
            if (!selectorStreams.computeIfAbsent(selector, s -> new LinkedHashSet<>()).add(proxy)) {
                // Stream is already registered for this selector
                return;
            }
            // Notify now about all existing topics
            for (CacheEntry entry : byId.values()) {
                if (selector.selects(entry.path) && proxy.selectsTopicType(entry.specification)) {
                    if (entry.streams.isEmpty()) {
                        for (RoutedStream fallback : fallbackStreams) {
                            if (fallback.selectsTopicType(entry.specification)) {
                                fallback.onUnsubscription(entry, Topics.UnsubscribeReason.STREAM_CHANGE);
                            }
                        }
                    }
                    if (entry.streams.add(proxy)) {
                        proxy.onSubscription(entry);
                        proxy.onValue(entry, null, entry.value);
                    }
                }
            }
        });
    }

    @Override
    public void removeStream(Stream stream) {
        inboundThreadPool.execute(this, () -> {
            boolean removed = fallbackStreams.removeIf(p -> p.isProxyFor(stream));
            for (Set<RoutedStream> streams : selectorStreams.values()) {
                removed |= streams.removeIf(p -> p.isProxyFor(stream));
            }
            selectorStreams.values().removeIf(Set::isEmpty);
            for (CacheEntry entry : byId.values()) {
                if (entry.streams.removeIf(p -> p.isProxyFor(stream)) && entry.streams.isEmpty()) {
                    // The fallback streams are subscribed again when the last stream is removed.
                    for (RoutedStream fallback : entry.notified()) {
                        fallback.onSubscription(entry);
                        fallback.onValue(entry, null, entry.value);
                    }
                }
            }
            // onClose is called at most once, however many registrations were removed.
            if (removed) {
                try {
                    stream.onClose();
                }
                catch (Exception ex) {
                    LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
                }
            }
        });
    }

    /**
     * Obtain the streams registered by selector that match a topic.
     */
    @InboundThreadOnly
    private Set<RoutedStream> streamsSelecting(String path, TopicSpecification specification) {
        final Set<RoutedStream> result = new LinkedHashSet<>();
        for (Map.Entry<TopicSelector, Set<RoutedStream>> e : selectorStreams.entrySet()) {
            if (e.getKey().selects(path)) {
                for (RoutedStream proxy : e.getValue()) {
                    if (proxy.selectsTopicType(specification)) {
                        result.add(proxy);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void disableValueCaching() {
        // Volatile write, read on the inbound thread at the next value.
        this.cacheDisabled = true;
    }

    /**
     * The data type of the values of topics of a type, or null if it has none.
     */
    private DataType<?> dataTypeOf(TopicType type) {
        try {
            return topicTypeToDataType.get(type);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Whether a stream of a class takes the values of a data type, or of none when it is null.
     */
    private static boolean reads(Class<?> valueClass, DataType<?> dataType) {
        // A Bytes stream takes the values of every value topic type, as they are serialised.
        return dataType != null && (valueClass == Bytes.class || dataType.canReadAs(valueClass));
    }

    /**
     * The state of a subscribed topic.
     */
    @InboundThreadOnly
    private final class CacheEntry implements TopicCacheEntry {
        private final String path;
        private final TopicSpecification specification;
        private final TopicType type;
        private final Set<RoutedStream> streams = new LinkedHashSet<>();
        private IBytes value;

        CacheEntry(String path, TopicSpecification specification) {
            this.path = path;
            this.specification = specification;
            this.type = specification.getType();
        }

        @Override
        public String getTopicPath() {
            return path;
        }

        @Override
        public TopicSpecification getSpecification() {
            return specification;
        }

        /**
         * The streams to notify: the entry's own streams, or the fallback streams that select
         * its type when it has none.
         */
        List<RoutedStream> notified() {
            if (!streams.isEmpty()) {
                return new ArrayList<>(streams);
            }
            final List<RoutedStream> result = new ArrayList<>();
            for (RoutedStream fallback : fallbackStreams) {
                if (fallback.selectsTopicType(specification)) {
                    result.add(fallback);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "TopicCacheEntry[" + path + ", " + type + "]";
        }
    }

    /**
     * A stream registered with the routing.
     */
    @InboundThreadOnly
    private abstract static class RoutedStream {
        private final Topics.SubscriberStream subscriberStream;
        private final Stream stream;

        RoutedStream(Stream stream, Topics.SubscriberStream subscriberStream) {
            this.stream = stream;
            this.subscriberStream = subscriberStream;
        }

        final boolean isProxyFor(Stream other) {
            return stream == other;
        }

        abstract boolean selectsTopicType(TopicSpecification specification);

        void onSubscription(CacheEntry entry) {
            try {
                subscriberStream.onSubscription(entry.path, entry.specification);
            }
            catch (Exception ex) {
                LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
            }
        }

        void onUnsubscription(CacheEntry entry, Topics.UnsubscribeReason reason) {
            try {
                subscriberStream.onUnsubscription(entry.path, entry.specification, reason);
            }
            catch (Exception ex) {
                LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
            }
        }

        /**
         * A value is known: the old value may be null, the new value null when none is known.
         */
        abstract void onValue(CacheEntry entry, IBytes oldValue, IBytes newValue);

        /**
         * A delta was received: the values are null when no value was known to apply it to.
         */
        void onDelta(CacheEntry entry, IBytes delta, IBytes oldValue, IBytes newValue) {
            onValue(entry, oldValue, newValue);
        }

        @Override
        public final int hashCode() {
            return System.identityHashCode(stream);
        }

        @Override
        public final boolean equals(Object obj) {
            return obj instanceof RoutedStream &&
                getClass() == obj.getClass() &&
                ((RoutedStream) obj).stream == stream;
        }
    }

    /**
     * Proxy of a stream of raw values and deltas of all topic types.
     */
    private static final class TopicStreamProxy extends RoutedStream {
        private final InternalTopics.TopicStream stream;

        TopicStreamProxy(InternalTopics.TopicStream stream) {
            super(stream, new Topics.SubscriberStream() {
                @Override
                public void onSubscription(String topicPath, TopicSpecification specification) {
                    stream.onSubscription(topicPath, specification);
                }

                @Override
                public void onUnsubscription(
                    String topicPath,
                    TopicSpecification specification,
                    Topics.UnsubscribeReason reason) {
                    stream.onUnsubscription(topicPath, specification, reason);
                }

                @Override
                public void onClose() {
                    stream.onClose();
                }

                @Override
                public void onError(com.dortaria.diffusion.client.callbacks.ErrorReason errorReason) {
                    stream.onError(errorReason);
                }
            });
            this.stream = stream;
        }

        @Override
        boolean selectsTopicType(TopicSpecification specification) {
            return true;
        }

        @Override
        void onValue(CacheEntry entry, IBytes oldValue, IBytes newValue) {
            if (newValue != null) {
                try {
                    stream.onValue(entry.path, entry.specification, newValue);
                }
                catch (Exception ex) {
                    LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
                }
            }
        }

        @Override
        void onDelta(CacheEntry entry, IBytes delta, IBytes oldValue, IBytes newValue) {
            try {
                stream.onDelta(entry.path, entry.specification, delta);
            }
            catch (Exception ex) {
                LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
            }
        }
    }

    /**
     * Proxy of a stream of values of a class, for the topics whose data type can read them.
     */
    private final class ValueStreamProxy<V> extends RoutedStream {
        private final Class<? extends V> valueClass;
        private final Topics.ValueStream<V> stream;

        ValueStreamProxy(Class<? extends V> valueClass, Topics.ValueStream<V> stream) {
            super(stream, stream);
            this.valueClass = valueClass;
            this.stream = stream;
        }

        @Override
        boolean selectsTopicType(TopicSpecification specification) {
            final TopicType type = specification.getType();
            return reads(valueClass, type == TopicType.TIME_SERIES ? null : dataTypeOf(type));
        }

        @Override
        void onValue(CacheEntry entry, IBytes oldValue, IBytes newValue) {
            if (newValue == null) {
                return;
            }
            try {
                final DataType<?> dataType =
                    valueClass == Bytes.class ? dataTypes.getByClass(Bytes.class) : dataTypeOf(entry.type);
                final V oldV = oldValue == null ? null : dataType.readAs(valueClass, oldValue);
                final V newV = dataType.readAs(valueClass, newValue);
                stream.onValue(entry.path, entry.specification, oldV, newV);
            }
            catch (Exception ex) {
                LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
            }
        }
    }

    /**
     * Proxy of a stream of the events of time series topics.
     */
    private final class TimeSeriesStreamProxy<V> extends RoutedStream {
        private final Class<? extends V> eventValueClass;
        private final TimeSeriesEventDataType<V> eventDataType;
        private final Topics.ValueStream<TimeSeries.Event<V>> stream;

        @SuppressWarnings("unchecked")
        TimeSeriesStreamProxy(Class<? extends V> eventValueClass, Topics.ValueStream<TimeSeries.Event<V>> stream) {
            super(stream, stream);
            this.eventValueClass = eventValueClass;
            final DataType<V> valueType = (DataType<V>) dataTypes.getByClass(eventValueClass);
            this.eventDataType = new TimeSeriesEventDataType<>("time series " + valueType.getTypeName(), valueType);
            this.stream = stream;
        }

        @Override
        boolean selectsTopicType(TopicSpecification specification) {
            // Only the series whose event values a value stream of the class would take.
            try {
                return specification.getType() == TopicType.TIME_SERIES && reads(eventValueClass,
                    dataTypes.getByName(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE")));
            }
            catch (IllegalArgumentException ex) {
                return false;
            }
        }

        @Override
        void onValue(CacheEntry entry, IBytes oldValue, IBytes newValue) {
            if (newValue == null) {
                return;
            }
            try {
                final TimeSeries.Event<V> oldEvent = oldValue == null ? null : eventDataType.readValue(oldValue);
                stream.onValue(entry.path, entry.specification, oldEvent, eventDataType.readValue(newValue));
            }
            catch (Exception ex) {
                LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
            }
        }
    }
}
