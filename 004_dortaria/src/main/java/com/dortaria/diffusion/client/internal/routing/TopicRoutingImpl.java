package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.Predicate;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.details.UniversalTopicDetails;
import com.dortaria.diffusion.topics.info.TopicInfo;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of TopicRouting.
 */
@ThreadSafe
public final class TopicRoutingImpl implements TopicRouting {

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(TopicRoutingImpl.class);

    /**
     * Used to look up the data types of topic values.
     */
    private final DataTypes dataTypes;

    /**
     * The thread pool on which routing should be performed.
     */
    private final ExecutionPool inboundThreadPool;

    /**
     * Map of topic path to topic state.
     */
    @InboundThreadOnly
    private final Map<String, TopicCacheEntry> byPath = new HashMap<String, TopicCacheEntry>();

    /**
     * Map of topic id to topic state.
     */
    @InboundThreadOnly
    private final Map<Integer, TopicCacheEntry> byId = new HashMap<Integer, TopicCacheEntry>();

    /**
     * Proxied streams registered via addStream methods for all sessions.
     */
    @InboundThreadOnly
    private final Map<TopicSelector, ImmutableSet<StreamProxy>> streamProxies
        = new HashMap<TopicSelector, ImmutableSet<StreamProxy>>();

    /**
     * Proxied fallback streams registered via addFallbackStream methods.
     */
    @InboundThreadOnly
    private ImmutableSet<StreamProxy> fallbackProxies = ImmutableSet.empty();

    /**
     * If {@code true} then only the tree structure of the topics will be maintained, and no topic values.
     */
    private volatile boolean cacheDisabled = Boolean.getBoolean("diffusion.disabletopicvaluecache");

    /**
     * If {@code true} then all streams were unregistered and this object no longer accepts new streams.
     */
    private volatile boolean closed = false;

    /**
     * Constructor.
     *
     * @param dataTypes an instance that can generate topic value data types
     * @param threadPools the thread pools for routing topic data
     */
    public TopicRoutingImpl(DataTypes dataTypes, CommonThreadPools threadPools) {
        this.dataTypes = dataTypes;
        this.inboundThreadPool = threadPools.getInboundThreadPool();
    }

    /** {@inheritDoc} */
    @Override
    @InboundThreadOnly
    public void notifySubscription(InternalSession session, TopicInfo info) {
        final String topicPath = info.getPath();
        final TopicType topicType = info.getDetails().getType();
        // Initial streams are chosen at subscription time, by selector and by whether each proxy
        // accepts the topic type.
        final ImmutableSet<StreamProxy> initialStreams = streamsForTopic(topicPath, topicType);
        final TopicCacheEntry entry;
        // cacheDisabled is read only here, so disableValueCaching affects topics subscribed
        // afterwards and leaves existing entries caching.
        if (cacheDisabled) {
            entry = new TopicCacheEntryNoValue(info, initialStreams);
        } else if (UniversalTopicDetails.TOPIC_TYPES.contains(topicType)) {
            @SuppressWarnings("unchecked")
            final DataType<? extends Object> dataType = dataTypes.getByName(topicType.name().toLowerCase());
            final DeltaType<? extends Object, ?> deltaType = dataType.deltaType("binary");
            // Raw casts drop the wildcards so the entry can be typed as Bytes; the cast is not
            // checked here.
            entry = new TopicCacheEntryUniversal<Bytes>(info, (DataType)dataType, (DeltaType)deltaType, initialStreams);
        } else if (topicType == TopicType.SINGLE_VALUE) {
            entry = new TopicCacheEntrySingleValue(info, initialStreams);
        } else {
            entry = new TopicCacheEntryNoValue(info, initialStreams);
        }
        // put runs before the check, so on a duplicate path byPath already holds the new entry
        // when the exception is thrown, and byId is untouched.
        final TopicCacheEntry oldByPath = byPath.put(topicPath, entry);
        if (oldByPath != null) {
            throw new IllegalStateException(
                "Existing entry " + oldByPath + " found for path " + topicPath + " when adding " + entry);
        }
        final int topicId = info.getTopicId();
        // On a duplicate id the exception comes after byPath has taken the new entry.
        final TopicCacheEntry oldById = byId.put(topicId, entry);
        if (oldById != null) {
            throw new IllegalStateException(
                "Existing entry " + oldById + " found for id " + topicId + " when adding " + entry);
        }
        // Streams hear of the subscription only after the entry is in both maps.
        entry.notifyInitialStreamsOfSubscription(fallbackProxies);
    }

    /** {@inheritDoc} */
    @Override
    public void notifyUnsubscriptionOfAllTopics() {
        // Skips queueing work once closed. RunIfNotClosed checks again on the inbound thread,
        // because a queued close may run first.
        if (closed) {
            return;
        }

        // Not inbound-thread only, so the map work is queued onto the inbound pool.
        execute(
            new RunIfNotClosed() {
                @Override
                protected void doRun() {
                    for (TopicCacheEntry removed : byId.values()) {
                        removed.notifyStreamsOfUnsubscription(
                            fallbackProxies,
                            Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH);
                    }
                    // Cleared only after every entry has told its streams, all with
                    // SUBSCRIPTION_REFRESH.
                    byId.clear();
                    byPath.clear();
                }
            });
    }

    /** {@inheritDoc} */
    @Override
    @InboundThreadOnly
    public void notifyValue(InternalSession session, int topicId, Content data) {
        // Updates arriving after close are dropped without error.
        if (closed) {
            return;
        }

        final InternalSession.InternalErrorHandler errorHandler = session.getErrorHandler();
        final TopicCacheEntry entry = byId.get(topicId);
        if (entry != null) {
            entry.handleValue(data, fallbackProxies, errorHandler);
        } else {
            // An unknown id means the update cannot be applied, so it is reported as data loss and
            // the whole session is closed.
            errorHandler.notifyError(
                new SessionErrorImpl(
                    "Data loss on topic with ID " + topicId + " - possibly due to reconnection : session closing",
                    null));
            session.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    @InboundThreadOnly
    public void notifyValue(InternalSession session, String topicPath, Content data) {
        if (closed) {
            return;
        }

        final InternalSession.InternalErrorHandler errorHandler = session.getErrorHandler();
        final TopicCacheEntry entry = byPath.get(topicPath);
        if (entry != null) {
            entry.handleValue(data, fallbackProxies, errorHandler);
        } else {
            errorHandler.notifyError(
                new SessionErrorImpl(
                    "Data loss on topic " + topicPath + " - possibly due to reconnection : session closing",
                    null));
            session.close();
        }

    }

    /** {@inheritDoc} */
    @Override
    @InboundThreadOnly
    public void notifyDelta(InternalSession session, int topicId, Content data) {
        if (closed) {
            return;
        }

        final InternalSession.InternalErrorHandler errorHandler = session.getErrorHandler();
        final TopicCacheEntry entry = byId.get(topicId);
        if (entry != null) {
            entry.handleDelta(data, fallbackProxies, errorHandler);
        } else {
            errorHandler.notifyError(
                new SessionErrorImpl(
                    "Data loss on topic with ID " + topicId + " - possibly due to reconnection : session closing",
                    null));
            session.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    @InboundThreadOnly
    public void notifyDelta(InternalSession session, String topicPath, Content data) {
        if (closed) {
            return;
        }

        final InternalSession.InternalErrorHandler errorHandler = session.getErrorHandler();
        final TopicCacheEntry entry = byPath.get(topicPath);
        if (entry != null) {
            entry.handleDelta(data, fallbackProxies, errorHandler);
        } else {
            errorHandler.notifyError(
                new SessionErrorImpl(
                    "Data loss on topic " + topicPath + " - possibly due to reconnection : session closing",
                    null));
            session.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    @InboundThreadOnly
    public void notifyUnsubscription(int topicId, Topics.UnsubscribeReason reason) {
        // An unknown id is ignored. The path comes from the removed entry, so both maps stay in
        // step.
        final TopicCacheEntry removed = byId.remove(topicId);
        if (removed != null) {
            final TopicCacheEntry removed2 = byPath.remove(removed.getTopicPath());
            // Both maps must always hold the same entry for a topic.
            assert removed == removed2 : removed + " != " + removed2;
            removed.notifyStreamsOfUnsubscription(fallbackProxies, reason);
        }
    }

    /** {@inheritDoc} */
    @Override
    public <V> void addStream(
        final InternalSession session,
        final TopicSelector topics,
        final Class<V> valueClass,
        final Topics.ValueStream<V> stream) {

        // The proxy is built on the calling thread; registration happens later on the inbound
        // thread.
        addStreamProxy(session, topics, createValueStreamProxy(valueClass, stream));
    }

    /**
     * @param <V> the value class type
     * @param valueClass the stream's value class
     * @param stream the value stream to proxy
     * @return the proxy
     */
    @SuppressWarnings("unchecked")
    private <V> StreamProxy createValueStreamProxy(
        Class<V> valueClass,
        final Topics.ValueStream<V> stream) {

        final StreamProxy proxy;
        // Identity checks: only exactly Bytes or Content get these proxies. Any other class goes
        // through the data types.
        if (valueClass == Bytes.class) {
            proxy = new BytesValueStreamProxy((Topics.ValueStream<Bytes>)stream);
        } else if (valueClass == Content.class) {
            proxy = new ContentValueStreamProxy((Topics.ValueStream<Content>)stream);
        } else {
            final DataType<V> dataType = dataTypes.getByClass(valueClass);
            // The upper-cased data type name must match a TopicType constant, or valueOf throws
            // IllegalArgumentException on the caller's thread.
            final TopicType topicType = TopicType.valueOf(dataType.getTypeName().toUpperCase());
            proxy = new DataTypeValueStreamProxy<V>(topicType, stream);
        }
        return proxy;
    }

    /** {@inheritDoc} */
    @Override
    public void addStream(
        final InternalSession session,
        final TopicSelector topics,
        final Topics.TopicStream stream) {

        addStreamProxy(session, topics, new TopicStreamProxy(stream));
    }

    /**
     * Add a stream proxy for specific topics.
     *
     * @param session the session registering the stream proxy
     * @param selector a selector for topics to be proxied
     * @param proxy the stream proxy
     */
    private void addStreamProxy(
        final InternalSession session,
        final TopicSelector selector,
        final StreamProxy proxy) {

        execute(
            new RunIfNotClosed() {
                @Override
                public void doRun() {
                    // Sets are replaced, never mutated. with returns the same instance when the
                    // proxy is already present, which the identity check below relies on.
                    final ImmutableSet<StreamProxy> previous = streamProxies.get(selector);
                    final ImmutableSet<StreamProxy> newProxies;
                    if (previous == null) {
                        // add the first stream for a selector
                        newProxies = ImmutableSet.of(proxy);
                    } else {
                        newProxies = previous.with(proxy);
                        if (newProxies == previous) {
                            // Stream is already registered for this selector
                            return;
                        }
                    }
                    streamProxies.put(selector, newProxies);

                    // Notify now about all existing topics
                    for (TopicCacheEntry cacheEntry : byId.values()) {
                        if (selector.selects(cacheEntry.getTopicPath())) {
                            cacheEntry.addStream(proxy, fallbackProxies, session.getErrorHandler());
                        }
                    }
                }
            });
    }

    /** {@inheritDoc} */
    @Override
    public void addFallbackStream(
        final InternalSession session,
        final Topics.TopicStream stream) {

        addFallbackStreamProxy(session, new TopicStreamProxy(stream));
    }

    /** {@inheritDoc} */
    @Override
    public <V> void addFallbackStream(
        final InternalSession session,
        final Class<V> valueClass,
        final Topics.ValueStream<V> stream) {

        addFallbackStreamProxy(session, createValueStreamProxy(valueClass, stream));
    }

    /**
     * Add a fallback stream proxy for specific topics.
     *
     * @param session the session registering the fallback stream proxy
     * @param proxy the stream proxy
     */
    private void addFallbackStreamProxy(
        final InternalSession session,
        final StreamProxy proxy) {

        execute(
            new RunIfNotClosed() {
                @Override
                public void doRun() {
                    final ImmutableSet<StreamProxy> previous = fallbackProxies;
                    final ImmutableSet<StreamProxy> newProxies = previous.with(proxy);
                    if (newProxies == previous) {
                        // Stream is already registered as a fallback stream
                        return;
                    }
                    fallbackProxies = newProxies;

                    // Notify now about all existing topics
                    for (TopicCacheEntry cacheEntry : byId.values()) {
                        // A new fallback stream is offered every existing topic.
                        cacheEntry.notifyFallbackSubscription(proxy, session.getErrorHandler());
                    }
                }
            });
    }

    /** {@inheritDoc} */
    @Override
    public void removeStream(final InternalSession session, final Stream stream) {
        final Predicate<StreamProxy> isProxyForStream = new Predicate<StreamProxy>() {
            /** {@inheritDoc} */
            @Override
            public boolean test(StreamProxy v) {
                return v.isProxyFor(stream);
            }
        };

        execute(
            new RunIfNotClosed() {
                @Override
                public void doRun() {
                    // Fallback removal always runs, so a stream registered both ways is dropped
                    // from both. withoutFirst removes at most one match per set.
                    boolean removed = removeFallbackStream(isProxyForStream);
                    if (removeProxyStream(isProxyForStream)) {
                        removed = true;
                        final InternalSession.InternalErrorHandler errorHandler = session.getErrorHandler();
                        // Entries are updated only when a selector stream was removed, and they
                        // receive the fallback set after its own removal.
                        for (TopicCacheEntry entry : byId.values()) {
                            entry.removeStream(isProxyForStream, fallbackProxies, errorHandler);
                        }
                    }
                    // onClose is called at most once, however many registrations were removed. Its
                    // exceptions are logged so routing continues.
                    if (removed) {
                        try {
                            stream.onClose();
                        } catch (Exception ex) {
                            LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
                        }
                    }
                }
            });
    }

    /**
     * Remove any fallback stream proxies matching the predicate.
     *
     * @param isProxyForStream the predicate for identifying stream proxies
     * @return {@code true} iff the fallback streams list changed
     */
    @InboundThreadOnly
    private boolean removeFallbackStream(Predicate<StreamProxy> isProxyForStream) {
        ImmutableSet<StreamProxy> current = fallbackProxies;
        ImmutableSet<StreamProxy> filtered = fallbackProxies.withoutFirst(isProxyForStream);
        if (filtered != current) {
            fallbackProxies = filtered;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove proxy for all registered selectors.
     *
     * @param isProxyForStream the predicate to identify stream proxies to remove
     * @return whether the stream was found and removed for any selector
     */
    @InboundThreadOnly
    private boolean removeProxyStream(Predicate<StreamProxy> isProxyForStream) {
        boolean removed = false;
        Iterator<Map.Entry<TopicSelector, ImmutableSet<StreamProxy>>> entries
            = streamProxies.entrySet().iterator();
        while (entries.hasNext()) {
            final Map.Entry<TopicSelector, ImmutableSet<StreamProxy>> entry = entries.next();
            final ImmutableSet<StreamProxy> filtered = entry.getValue().withoutFirst(isProxyForStream);
            // A selector left with no streams is dropped, so streamsForTopic can still take its
            // empty-map shortcut.
            if (filtered.isEmpty()) {
                entries.remove();
                removed = true;
            } else if (filtered != entry.getValue()) {
                entry.setValue(filtered);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Obtain streams matching a specific topic.
     *
     * @param topicPath a topic path
     * @param topicType the topic type
     * @return an immutable set of all streams that match the path
     */
    @InboundThreadOnly
    private ImmutableSet<StreamProxy> streamsForTopic(String topicPath, TopicType topicType) {
        final Map<TopicSelector, ImmutableSet<StreamProxy>> proxies = streamProxies;
        if (proxies.isEmpty()) {
            // Optimize for no streams
            return ImmutableSet.empty();
        }

        /*
         * We need to match both top level selectors and type specific proxies.
         */
        final Set<StreamProxy> selected = new HashSet<StreamProxy>();
        // The set removes duplicates when one proxy is registered under several matching
        // selectors.
        for (Map.Entry<TopicSelector, ImmutableSet<StreamProxy>> entry : proxies.entrySet()) {
            if (entry.getKey().selects(topicPath)) {
                for (StreamProxy proxy : entry.getValue()) {
                    if (proxy.selectsTopicType(topicType)) {
                        selected.add(proxy);
                    }
                }
            }
        }

        return ImmutableSet.from(selected);
    }

    /** {@inheritDoc} */
    @Override
    public void disableValueCaching() {
        // Volatile write, read on the inbound thread at the next subscription.
        this.cacheDisabled = true;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        execute(
            new RunIfNotClosed() {
                @Override
                public void doRun() {
                    // Set first, on the inbound thread, so tasks queued behind this one do
                    // nothing. A second close queued earlier also finds closed set and is skipped.
                    closed = true;
                    byPath.clear();
                    byId.clear();

                    // A proxy under several selectors and as fallback gets onSessionClosed only
                    // once.
                    final Set<StreamProxy> toClose = new HashSet<StreamProxy>();
                    toClose.addAll(fallbackProxies);
                    for (Set<StreamProxy> proxies : streamProxies.values()) {
                        toClose.addAll(proxies);
                    }
                    for (StreamProxy proxy : toClose) {
                        proxy.onSessionClosed();
                    }

                    streamProxies.clear();
                    fallbackProxies = ImmutableSet.empty();
                }
            });
    }

    /**
     * Execute the runnable on the inbound thread pool, if this routing is not already closed.
     *
     * @param r the runnable to execute
     */
    private void execute(RunIfNotClosed r) {
        // Checked on the caller's thread to avoid queueing; the real guard is the check in run.
        if (!closed) {
            inboundThreadPool.execute(this, r);
        }
    }

    /**
     * Runnable that prevents continuation if the routing is closed.
     */
    private abstract class RunIfNotClosed implements Runnable {

        /** {@inheritDoc} */
        @Override
        public final void run() {
            // Checked again on the inbound thread, because close may have run after this task was
            // queued.
            if (!closed) {
                doRun();
            }
        }

        /**
         * Implementation.
         */
        protected abstract void doRun();
    }
}
