package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalDetails;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.data.RemoteServerContext;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.dispatcher.SerialDispatcher;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.statistics.RemoteServerMetrics;
import com.dortaria.diffusion.statistics.collectors.RemoteServerRegisterableMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manages the remote topics and remote topic views of a single remote server.
 */
@ThreadSafe
final class RemoteServerTopicManagerImpl implements RemoteServerTopicManager, RemoteServerSubscriptionHandler,
        RemoteServerContext, RemoteTopicOrigin {

    private static final Logger LOG = I18nLogger.getLogger(RemoteServerTopicManagerImpl.class);

    private final String theServerName;
    private final TopicFactory theTopicFactory;
    private final RemoteTopicServices theRemoteTopicServices;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final TopicContext theTopicContext;
    private final TopicRemovalContext theTopicRemovalContext;
    private final ReadinessConditions theReadinessConditions;
    private final RemoteTopics theTopics;
    /**
     * Selector to receive all remote topics on the session.
     */
    private final TopicSelector theFullSelector;
    private final SerialDispatcher theSerialDispatcher;
    private final TopicIdGenerator theTopicIdGenerator;
    private final TopicViewStore theTopicViewStore;
    private final ScheduledExecutorService theExecutor;
    private final RemoteServerRegisterableMetrics theMetrics;

    /**
     * Views are keyed by name, so putting a view under an existing name replaces the entry.
     * Entries are kept while disconnected so that remoteServerConnected can subscribe every
     * recorded view.
     */
    @GuardedBy("this") private final Map<String /*view name*/, TopicViewModel> theTopicViews = new HashMap<>();

    /**
     * Flag indicating that this object is connected to the remote server.
     */
    @GuardedBy("this") private boolean thisIsConnected = false;
    /**
     * The topics feature for this connection. Only non-null when a session is active.
     */
    @GuardedBy("this") private InternalTopics theTopicsFeature;

    @GuardedBy("this") private RemoteServerRegistry.RemoteServerListenerRegistration theListenerRegistration;
    @GuardedBy("this") private RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration theQueryHandlerRegistration;

    /**
     * Subscription queue that runs on the background thread pool.
     */
    @GuardedBy("this")
    private volatile RemoteServerSubscriptionQueue theSubscriptionQueue =
            RemoteServerNullSubscriptionQueue.NULL_QUEUE;

    /**
     * Constructor.
     */
    /* package */ RemoteServerTopicManagerImpl(
            String serverName,
            TopicFactory topicFactory,
            RemoteTopicServices remoteTopicServices,
            ServerTopicSelectorParser topicSelectorParser,
            TopicContext topicContext,
            TopicRemovalContext topicRemovalContext,
            ReadinessConditions readinessConditions,
            ServerThreadPools serverThreadPools,
            RemoteTopics topics,
            TopicIdGenerator topicIdGenerator,
            TopicViewStore topicViewStore,
            RemoteServerRegisterableMetrics metrics) {

        theServerName = serverName;
        theTopicFactory = topicFactory;
        theRemoteTopicServices = remoteTopicServices;
        theTopicSelectorParser = topicSelectorParser;
        theTopicContext = topicContext;
        theTopicRemovalContext = topicRemovalContext;
        theReadinessConditions = readinessConditions;
        theTopics = topics;
        theTopicIdGenerator = topicIdGenerator;
        theTopicViewStore = topicViewStore;

        // Used only for the stream added in remoteServerConnected. The stream sees everything the
        // session receives, but subscriptions themselves are made per view through the queue.
        theFullSelector = topicSelectorParser.parse("*.*");
        theExecutor = serverThreadPools.getBackgroundThreadPool();
        // Connect and disconnect events run one at a time in arrival order, so a disconnect cannot
        // overtake the connect before it.
        theSerialDispatcher =
                // connection and disconnection events are handled in order on the background thread pool
                new SerialDispatcher(theExecutor, 5);
        theMetrics = metrics;
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public TopicContext getTopicContext() {
        return theTopicContext;
    }

    @Override
    public RemoteServerMetrics getMetrics() {
        return theMetrics;
    }

    @Override
    public void register(RemoteServerRegistry registry) {
        // Metrics are registered before the listeners; dispose unregisters them.
        theMetrics.register();
        RemoteServerRegistry.RemoteServerListenerRegistration listenerRegistration =
                registry.registerListener(theServerName, new RemoteServerListener() {
                    @Override
                    public void onRemoteServerConnected(String serverName, Session session) {
                        // Events are queued on the dispatcher instead of being handled on the
                        // registry's calling thread. Each connect task captures its own session.
                        theSerialDispatcher.put(() -> remoteServerConnected(session));
                    }

                    @Override
                    public void onRemoteServerDisconnected(String serverName) {
                        theSerialDispatcher.put(RemoteServerTopicManagerImpl.this::remoteServerDisconnected);
                    }
                });
        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration queryHandlerRegistration =
                registry.registerTopicRemovalStateQueryHandler(theServerName, this::queryTopicRemovalState);
        // The registrations are stored under the lock because dispose, which is synchronized,
        // reads and clears them.
        synchronized (this) {
            theListenerRegistration = listenerRegistration;
            theQueryHandlerRegistration = queryHandlerRegistration;
        }
    }

    @Override
    public void addRemoteTopicView(TopicViewModel newView) {
        // Precondition: the view must name this server. This is checked only when assertions are
        // enabled.
        assert newView.getServerName().get().equals(theServerName);
        synchronized (this) {
            theTopicViews.put(newView.getName(), newView);
            // While disconnected, the view is only recorded; remoteServerConnected subscribes it
            // later.
            if (!thisIsConnected) {
                // no need to do anything if not connected to remote server
                // handled in remoteServerConnected.
                return;
            }
            // Topics already known for this view's selector are monitored for it under the lock.
            // The subscription is queued after the lock is released, and the queue later calls
            // subscribeView on the background pool.
            theTopics.forEachSelectedBy(
                    newView.getSourceSelector(),
                    topic -> theRemoteTopicServices.monitorRemoteTopicForView(topic, newView));
        }

        // subscribe to the view's selector
        theSubscriptionQueue.subscribe(newView);
    }

    @Override
    public void replaceRemoteTopicView(
            TopicViewModel newView,
            ReferenceSourceMappings sourceMappings,
            Consumer<ReferenceTopic> toRemove,
            TopicViewContextFactory contextFactory) {
        String viewName = newView.getName();

        // Paths are collected under the lock, but the unsubscribe request is only queued after the
        // lock is released.
        List<String> remoteTopicRemovals = new ArrayList<>();
        synchronized (this) {
            // put the new view in the map
            TopicViewModel oldView = theTopicViews.put(viewName, newView);
            // Precondition: a view with this name must already be registered, because oldView is
            // used below.
            assert oldView != null;
            if (!thisIsConnected) {
                // no need to do anything if not connected to remote server
                return;
            }
            // Example: if the old view selects a and b and the new one selects b and c, then
            // removals ends as {a} and updates as {b, c}.
            Map<String, RemoteTopic> removals = new HashMap<>();
            theTopics.forEachSelectedBy(oldView.getSourceSelector(), topic -> removals.put(topic.getPath(), topic));
            Map<String, RemoteTopic> updates = new HashMap<>();
            theTopics.forEachSelectedBy(newView.getSourceSelector(), topic -> {
                String path = topic.getPath();
                updates.put(path, topic);
                removals.remove(path);
            });
            // now we have the full set of topics to remove and to update.

            // topics selected only by the old view lose the view
            removals.values().forEach(topic -> {
                // Mappings are re-evaluated only when the topic dropped the view. A topic left
                // with no views is both unsubscribed and removed from this server.
                if (topic.onTopicViewRemoved(viewName)) {
                    sourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);
                    if (!topic.hasTopicViews()) {
                        // unsubscribe from the topic
                        remoteTopicRemovals.add(topic.getPath());
                    }
                }
            });

            // topics selected by the new view either get the new view or lose it if there is no context for it
            updates.values().forEach(topic -> {
                // A null context is handled exactly like a topic the new view no longer selects.
                TopicViewContext context = contextFactory.getContext(topic, newView);
                if (context == null) {
                    if (topic.onTopicViewRemoved(viewName)) {
                        sourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);
                        if (!topic.hasTopicViews()) {
                            // unsubscribe from the topic
                            remoteTopicRemovals.add(topic.getPath());
                        }
                    }
                } else {
                    topic.replaceTopicView(context, theTopicViewStore);
                    sourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);
                }
            });

            // remove from this server if needed
            remoteTopicRemovals.forEach(path -> {
                // removeTopic only drops the topic and calls onRemoved. Unlike
                // removeTopicAndEvaluateViews, it does not call removeRemoteTopic on the services.
                removeTopic(path);
            });
        }

        // unsubscribe
        if (!remoteTopicRemovals.isEmpty()) {
            // The emptiness check matters because unsubscribe with an empty list would fail on
            // selectors.get(0).
            theSubscriptionQueue.unsubscribe(remoteTopicRemovals);
        }

        // subscribe to the new view's selector
        theSubscriptionQueue.subscribe(newView);
    }

    @Override
    public void insertRemoteTopicView(TopicViewModel view, TopicViewContextFactory contextFactory) {
        // Unlike replace, nothing is removed here. Topics for which the factory gives no context
        // are left as they are.
        synchronized (this) {
            // put the new view in the map
            theTopicViews.put(view.getName(), view);
            if (!thisIsConnected) {
                // no need to do anything if not connected to remote server
                return;
            }
            theTopics.forEachSelectedBy(view.getSourceSelector(), topic -> {
                TopicViewContext context = contextFactory.getContext(topic, view);
                if (context != null) {
                    topic.replaceTopicView(context, theTopicViewStore);
                }
            });
        }

        // subscribe to the view's selector
        theSubscriptionQueue.subscribe(view);
    }

    /**
     * Removes a top level topic view by name, removing dependent views (including topics) from the remote server and
     * any derived views.
     *
     * @param viewName       the view name.
     * @param sourceMappings the mappings.
     * @param toRemove       action to do for each reference topic that needs removing (ensures this is done after all
     *                       of this logic)
     * @return {@code true} if no top level views remain after processing the removal, otherwise {@code false}.
     */
    @Override
    public synchronized boolean removeRemoteTopicView(
            String viewName,
            ReferenceSourceMappings sourceMappings,
            Consumer<ReferenceTopic> toRemove) {

        List<String> remoteTopicRemovals; // null unless the view was present and the remote server connected

        synchronized (this) {
            // remove the entry for the view
            final TopicViewModel view;
            view = theTopicViews.remove(viewName);
            // The view leaves the map even when disconnected, so a later connect does not
            // subscribe it. When the view is absent, no topic is touched.
            if (view == null || !thisIsConnected) {
                // no need to do anything if not connected to remote server
                remoteTopicRemovals = null;
            } else {
                remoteTopicRemovals = new ArrayList<>();
                theTopics.forEach(
                        topic -> {
                            // A path is collected only if the topic held this view and now holds
                            // none.
                            if (topic.onTopicViewRemoved(viewName) && !topic.hasTopicViews()) {
                                remoteTopicRemovals.add(topic.getPath());
                            }
                        });

                // inform parent
                sourceMappings.evaluateTopicViewRemoval(viewName, toRemove);

                // do any removals from this server's context
                remoteTopicRemovals.forEach(this::removeTopic);
            }
        }

        // unsubscribe from the topics that no longer have views
        if (remoteTopicRemovals != null && !remoteTopicRemovals.isEmpty()) {
            theSubscriptionQueue.unsubscribe(remoteTopicRemovals);
        }

        // don't worry if the view was not present
        return theTopicViews.isEmpty();
    }

    @Override
    public synchronized void reevaluateTopicViewForAdds(TopicViewModel view) {
        // While disconnected there are no topics to re-evaluate; the views are handled again on
        // the next connect.
        if (!thisIsConnected) {
            // no need to do anything if not connected to remote server
            return;
        }
        String viewName = view.getName();
        TopicViewModel topicView = theTopicViews.get(viewName);
        // This is an identity check. A replacement view with the same name is a different object,
        // so a stale request for the old one is ignored.
        if (topicView != view) {
            // the view has been replaced or removed, so no need to re-evaluate
            return;
        }
        theTopics.forEachSelectedBy(topicView.getSourceSelector(), topic -> topic.reevaluateTopicViewForAdds(viewName));
    }

    @Override
    public synchronized void dispose() {
        theMetrics.unregister();
        // Nulling the registrations makes a repeated dispose skip them.
        if (theListenerRegistration != null) {
            theListenerRegistration.unregister();
            theListenerRegistration = null;
        }
        if (theQueryHandlerRegistration != null) {
            theQueryHandlerRegistration.unregister();
            theQueryHandlerRegistration = null;
        }
    }

    /**
     * Called when a session is created to the remote server. Adds a stream for all topics and subscribes to the
     * known views.
     *
     * @param session the server session.
     */
    private synchronized void remoteServerConnected(Session session) {
        // The connected flag is set before the stream is added. If the session is already closed,
        // the flag and feature are reset and no queue is created, so the previous queue stays in
        // place.
        thisIsConnected = true;
        theTopicsFeature = session.feature(InternalTopics.class);
        try {
            theTopicsFeature.addTopicStream(theFullSelector, new RemoteServerTopicStream());
        } catch (SessionClosedException ex) {
            LOG.debug(
                    "{} session {} closed when adding topic stream",
                    theServerName,
                    session, ex);
            theTopicsFeature = null;
            thisIsConnected = false;
            return;
        }
        // A new queue is created for each connection; remoteServerDisconnected clears it and
        // restores the null queue.
        theSubscriptionQueue = new RemoteServerSubscriptionQueueImpl(this, theExecutor);

        if (!theTopicViews.isEmpty()) {
            // Views are subscribed in the order returned by the view store, not in map order.
            List<TopicViewModel> views =
                    theTopicViewStore.sortViews(theTopicViews.values());
            // subscribe to the views in sorted order
            views.forEach(view -> {
                theSubscriptionQueue.subscribe(view);
            });
        }
    }

    /**
     * Called by the subscription queue.
     */
    @Override
    public synchronized void subscribeView(TopicViewModel view) {
        // Called on the background pool by the queue. After a disconnect, the request does
        // nothing.
        InternalTopics topics = theTopicsFeature;
        if (topics != null && thisIsConnected) {
            theTopicsFeature.subscribe(view.getSourceSelector())
                    .whenComplete((r, e) -> {
                        if (e == null) {
                            // The view's readiness condition completes only when the subscription
                            // succeeds.
                            theReadinessConditions.remoteTopicViewReady(view.getName()).complete();
                        } else if (e.getCause() instanceof SessionClosedException) {
                            LOG.debug(
                                    "Subscription error for {}",
                                    view,
                                    e);
                            // The callback may run after this method has released the lock, so the
                            // flag is set through the synchronized setter.
                            setDisconnected();
                        } else {
                            LOG.warn(
                                    "Subscription error for {}",
                                    view,
                                    e);
                        }
                    });
        }
    }

    @Override
    public synchronized void unsubscribe(List<String> paths) {
        // The paths may belong to different views with different sources.
        // Therefore, make a composite selector so the unsubscription can be done in one operation.
        InternalTopics topics = theTopicsFeature;
        if (topics != null && thisIsConnected) {
            // Example: two paths give two single-path selectors combined into one set selector,
            // while a single path uses its selector directly. The list must not be empty.
            List<InternalTopicSelector> selectors = new ArrayList<>(paths.size());
            paths.forEach(path -> {
                selectors.add(theTopicSelectorParser.topicPathToSelector(path));
            });
            final InternalTopicSelector compositeSelector;
            if (selectors.size() > 1) {
                compositeSelector = theTopicSelectorParser.serverSelectorSet(selectors);
            } else {
                compositeSelector = selectors.get(0);
            }
            topics.unsubscribe(compositeSelector)
                    .whenComplete((r, e) -> {
                        if (e != null) {
                            if (e.getCause() instanceof SessionClosedException) {
                                LOG.debug(
                                        "Unsubscription error for {}",
                                        compositeSelector,
                                        e);
                                setDisconnected();
                            } else {
                                LOG.warn(
                                        "Unsubscription error for {}",
                                        compositeSelector,
                                        e);
                            }
                        }
                    });
        }
    }

    private synchronized void setDisconnected() {
        thisIsConnected = false;
    }

    /**
     * Called when the session to the remote server is lost. Removes all remote topics of this server.
     */
    private void remoteServerDisconnected() {
        List<RemoteTopic> topicsToRemove;

        synchronized (this) {
            // State is cleared under the lock. The cleared topics are handed to the services only
            // after the lock is released.
            theTopicsFeature = null;

            // clear returns the topics it removed; these are the ones passed to
            // removeRemoteTopics.
            topicsToRemove = theTopics.clear();

            thisIsConnected = false;

            // stop the subscription queue for this server
            theSubscriptionQueue.clear();
            // Until the next successful connect, subscribe and unsubscribe calls go to the null
            // queue.
            theSubscriptionQueue = RemoteServerNullSubscriptionQueue.NULL_QUEUE;
        }

        // remove the cleared remote topics
        theRemoteTopicServices.removeRemoteTopics(topicsToRemove);
    }

    /**
     * Notifies the remote server of the removal state of a topic.
     *
     * @param path      the path of the topic to be notified about.
     * @param satisfied {@code true} if the removal state of the topic is satisfied, otherwise {@code false}
     */
    @Override
    public synchronized CompletableFuture<Void> notifyTopicRemovalState(String path, boolean satisfied) {
        // With no session, nothing is sent and the future completes with null.
        InternalTopics topicsFeature = theTopicsFeature;
        if (topicsFeature != null) {
            // This cast requires the session's topic routing to be a RemoteServerTopicRouting.
            RemoteServerTopicRouting topicRouting =
                    (RemoteServerTopicRouting) topicsFeature.getTopicRouting();
            return topicRouting.notifyTopicRemovalState(path, satisfied);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public RemoteTopic getRemoteTopic(String path) {
        return theTopics.findTopic(path);
    }

    @Override
    public RemoteTopic getRemoteTopic(int topicId) {
        return theTopics.findTopic(topicId);
    }

    /**
     * Stream interface method called to add a new topic.
     *
     * @param path          the path of the topic to add.
     * @param specification The specification of the topic to be added.
     */
    private void addTopic(String path, TopicSpecification specification) {
        RemoteTopic topic;
        TopicRemovalDetails removalDetails;
        try {
            // Removal details are obtained before an id is taken from the generator. If either
            // call throws TopicAddSpecificationException, the error is logged and the topic is
            // neither stored nor announced.
            removalDetails = theRemoteTopicServices.getTopicRemovalDetails(path, specification.getProperties(), this);
            topic = theTopicFactory.newRemoteTopic(
                    theTopicIdGenerator.nextTopicId(),
                    path,
                    specification,
                    removalDetails.createMonitor(),
                    this);
            theTopics.putTopic(topic);
        } catch (TopicAddSpecificationException ex) {
            LOG.error(
                    "Unable to create remote topic",
                    ex);
            return;
        }
        // The services are told about the topic only after it is stored, and only if creation
        // succeeded.
        theRemoteTopicServices.newRemoteTopic(topic, removalDetails);
    }

    /**
     * Stream interface method called to handle the value for the specified topic.
     *
     * @param path  The path of the topic that has received its value.
     * @param value The value received.
     */
    private void applyUpdate(String path, IBytes value) {
        // Values for paths not held here, such as a topic whose add failed, are dropped.
        RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            topic.applyUpdate(value);
        }
    }

    /**
     * Stream interface method called to handle a delta for the specified topic.
     *
     * @param path  The path of the topic that has received its delta.
     * @param delta The delta received.
     */
    private void applyDelta(String path, IBytes delta) {
        RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            topic.applyDelta(delta);
        }
    }

    /**
     * Stream interface method called to remove a topic.
     *
     * @param path the path of the topic to remove.
     */
    private void removeTopicAndEvaluateViews(String path) {
        // Called from the stream for unsubscriptions that were not requested. Unlike removeTopic
        // alone, this also tells the services.
        RemoteTopic topic = removeTopic(path);
        if (topic != null) {
            theRemoteTopicServices.removeRemoteTopic(topic);
        }
    }

    /**
     * Removes a topic from the topics of this server.
     *
     * @param path the path of the topic to remove.
     * @return the topic removed, or {@code null} if there was none.
     */
    private RemoteTopic removeTopic(String path) {
        // An unknown path removes nothing and returns null.
        RemoteTopic topic = theTopics.removeTopic(path);
        if (topic != null) {
            topic.onRemoved();
        }
        return topic;
    }

    /**
     * Queries the removal state of the remote topic with the given path.
     */
    private synchronized CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(String path) {
        RemoteTopic topic = theTopics.findTopic(path);
        if (topic != null) {
            return theTopicRemovalContext.queryTopicRemovalState(topic.getTopicId());
        } else {
            // An unknown topic is reported as satisfied with no subscriptions.
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
    }

    /**
     * Stream implementation.
     */
    private final class RemoteServerTopicStream implements InternalTopics.TopicStream {

        public RemoteServerTopicStream() {
        }

        @Override
        public void onSubscription(String topicPath, TopicSpecification specification) {
            addTopic(topicPath, specification);
        }

        @Override
        public void onUnsubscription(
                String topicPath,
                TopicSpecification specification,
                Topics.UnsubscribeReason reason) {

            // requested unsubscriptions are handled where they are requested
            if (reason != Topics.UnsubscribeReason.REQUESTED) {
                // For requested unsubscriptions, the view methods have already called removeTopic
                // on those paths before unsubscribing.
                removeTopicAndEvaluateViews(topicPath);
            }
        }

        @Override
        public void onValue(String topicPath, TopicSpecification specification, IBytes value) {
            applyUpdate(topicPath, value);
        }

        @Override
        public void onDelta(String topicPath, TopicSpecification specification, IBytes delta) {
            applyDelta(topicPath, delta);
        }

        @Override
        public void onClose() {
            // no need to do anything, disconnection is handled by the listener
        }

        @Override
        public void onError(ErrorReason errorReason) {
            // session closure is handled by the connection lifecycle.
            if (errorReason != ErrorReason.SESSION_CLOSED) {
                LOG.error(
                        "REMOTE_SERVER_SUBSCRIPTION_FAILURE",
                        theServerName,
                        errorReason);
            }
        }
    }
}
