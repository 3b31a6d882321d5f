/*
 * Keeps one session to a primary server and drives this client's links from it, with progress
 * tracked by a State held in an atomic reference and changed only through compare-and-set. Calling
 * start, or a restart run by the scheduler, opens the session, registers this object as the
 * routing's removal-state query handler, and once the topic details level is set moves STARTING to
 * STARTED and starts each link. A closed session, a failed details request or a link meeting a
 * closed session moves the state through CLOSING to CLOSED, closes links and session, and
 * schedules a restart after the retry delay. Authentication or illegal-state failures leave the
 * client in FAILED with no retry.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A client that is used to obtain topic streams from the primary server that are then forwarded by its links.
 */
@ThreadSafe
final class FanOutClientImpl implements FanOutClient {

    /**
     * The logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(FanOutClientImpl.class);

    private final String theName;
    private final String theUrl;
    private final SessionFactory theSessionFactory;
    private final TopicServices theTopicServices;
    /**
     * Milliseconds to wait before a restart; zero or a negative value means scheduleRestart never
     * schedules one.
     */
    private final int theRetryDelay;
    private final ScheduledExecutorService theScheduler;
    private final TopicTree theTopicTree;
    private final TopicRemovalContext theTopicRemovalContext;
    /**
     * Copy-on-write so the session callbacks can iterate the links while addLink runs on another
     * thread.
     */
    private final List<FanOutLink> theLinks = new CopyOnWriteArrayList<>();
    /**
     * Begins CLOSED; because every transition is a compare-and-set, two callbacks reacting to the
     * same event cannot both perform the same transition.
     */
    private final AtomicReference<State> theState = new AtomicReference<>(State.CLOSED);

    /**
     * The pending restart task, cancelled when a new one is scheduled or when the client closes.
     */
    private volatile ScheduledFuture<?> theScheduledStart = null;
    /**
     * Set after the reconnect-scheduling message is logged so repeated retries log it only once;
     * cleared when a session becomes active.
     */
    private volatile boolean thisHasLoggedRestartMessage = false;
    /**
     * Only read for log messages and toString.
     */
    private volatile SessionId theSessionId;
    /**
     * Topics feature of the current session: null before the first open and after closeClient, so
     * readers copy it to a local before checking it.
     */
    private volatile InternalTopics theTopicsFeature;

    /**
     * Constructor to create the client with its actual values rather than a factory.
     *
     * @param name the name of this client
     * @param url the URL it uses to connect to its primary
     * @param sessionFactory the factory for creating sessions to the primary server
     * @param topicServices the topic services for adding topics
     * @param retryDelay the time between retries when the connection to the primary is down
     * @param scheduler the scheduler for scheduling restarts
     * @param topicTree for accessing entries in the local topic tree
     * @param topicRemovalContext the topic removal context
     */
    FanOutClientImpl(
            String name,
            String url,
            SessionFactory sessionFactory,
            TopicServices topicServices,
            int retryDelay,
            ScheduledExecutorService scheduler,
            TopicTree topicTree,
            TopicRemovalContext topicRemovalContext) {
        theName = name;
        theUrl = url;
        theSessionFactory = sessionFactory;
        theTopicServices = topicServices;
        theRetryDelay = retryDelay;
        theScheduler = scheduler;
        theTopicTree = topicTree;
        theTopicRemovalContext = topicRemovalContext;
    }

    /**
     * Returns null, after logging, when no session is open or the primary does not support missing
     * topic notifications. Otherwise the returned notifier forwards to the primary, logs any
     * failure, and completes with null rather than exceptionally.
     */
    @Override
    public MissingTopicNotifier getMissingTopicNotifier(final SessionId origin, final InternalTopicSelector topicSelector) {
        // Single read of the volatile so the null check and the captured lambda use the same
        // feature.
        final InternalTopics topics = theTopicsFeature;
        if (topics == null) {
            LOG.info("FANOUT_MISSING_TOPIC_DELIVERY_FAILURE", theName, topicSelector, origin, theUrl);
            return null;
        }

        if (topics.supportsMissingTopicNotifications()) {
            return (selector, properties, serverNames, serverIds) -> topics
                .notifyMissingTopic(selector, properties, serverNames, serverIds)
                .handle((r, ex) -> {
                    if (ex != null) {
                        LOG.warn(
                            "FANOUT_MISSING_TOPIC_SERVICE_FAILURE",
                            theName,
                            selector,
                            origin,
                            theUrl,
                            ex);
                    }

                    return null;
                });
        }

        LOG.debug(
            "Fan-out connection {} failed to propagate missing topic notification for selector '{}' by session '{}' because they are not supported by the primary server at '{}'.",
            theName,
            topicSelector,
            origin,
            theUrl);

        return null;
    }

    /**
     * Calls in any state other than CLOSED are ignored without error, so links have to be added
     * before start.
     */
    @Override
    public void addLink(FanOutLink link) {
        // Links can only be added while CLOSED
        if (getState() == State.CLOSED) {
            theLinks.add(link);
        }
    }

    @Override
    public List<FanOutLink> getLinks() {
        // Returns a copy; changing it does not change the client's links.
        return new ArrayList<>(theLinks);
    }

    @Override
    public String getUrl() {
        return theUrl;
    }

    /**
     * Only proceeds from CLOSED; in any other state the rejected transition is just logged. Shares
     * the object lock with restart so the two never run startClient at the same time.
     */
    @Override
    public synchronized void start() {
        if (compareAndSetState(State.CLOSED, State.STARTING)) {
            startClient();
        }
    }

    /**
     * Runs on the scheduler after the retry delay and does nothing unless the state is still
     * RESTARTING.
     */
    private synchronized void restart() {
        if (compareAndSetState(State.RESTARTING, State.STARTING)) {
            startClient();
        }
    }

    /**
     * Called with the state STARTING. The session is opened directly, but STARTED and the starting
     * of links only come later in the callback of setTopicDetailsLevel, so start can return before
     * any link runs.
     */
    private void startClient() {
        final Session session;
        try {
            session = configureSession().open(theUrl);
            theSessionId = session.getSessionId();
            final InternalTopics topics = session.feature(InternalTopics.class);
            theTopicsFeature = topics;
            topics.disableValueCaching();
            // the primary queries this client about topic removal state
            ((RemoteServerTopicRouting) topics
                .getTopicRouting())
                .setTopicRemovalStateQueryHandler(this);
            topics
                .setTopicDetailsLevel()
                .thenAccept(c -> {
                    // Links start only on the STARTING to STARTED transition, so if the session
                    // closed while the request was pending the links stay stopped.
                    if (theState.compareAndSet(State.STARTING, State.STARTED)) {
                        startLinks(topics);
                    }
                })
                .exceptionally(e -> {
                    LOG.debug("SetTopicDetailsLevel failed", e);
                    // If the session listener already moved the state away from STARTING, this
                    // fails and the listener's own close and restart stand.
                    if (theState.compareAndSet(State.STARTING, State.CLOSING)) {
                        // closeClient must come first because it finishes in CLOSED, the only
                        // state from which scheduleRestart acts.
                        closeClient();
                        scheduleRestart();
                    }

                    return null;
                });

        } catch (SessionClosedException ex) {
            //Failed to connect
            if (LOG.isErrorEnabled()) {
                // With error logging on, only the message text is logged; otherwise the exception
                // itself goes to debug.
                LOG.error("FANOUT_CLIENT_FAILED_TO_CONNECT", theName, theUrl, ex.getLocalizedMessage());
            } else {
                LOG.debug("FANOUT_CLIENT_FAILED_TO_CONNECT", theName, theUrl, "", ex);
            }
            // No links were started and no session was obtained, so the state goes straight from
            // STARTING to CLOSED before retrying.
            if (compareAndSetState(State.STARTING, State.CLOSED)) {
                scheduleRestart();
            }
        } catch (IllegalStateException | AuthenticationException ex) {
            //Failed without retry
            theState.set(State.FAILED);
            // The state is now FAILED, which no method of this class moves out of, so no restart
            // is scheduled.
            if (LOG.isErrorEnabled()) {
                LOG.error("FANOUT_CLIENT_FAILED_TO_CONNECT", theName, theUrl, ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Attaches a state listener and an error handler before every open; the listener is what turns
     * a dropped session into close and restart.
     */
    private SessionFactory configureSession() {
        return theSessionFactory
            .listener((session, oldState, newState) -> {
                if (newState == Session.State.CONNECTED_ACTIVE) {
                    // Cleared so the next time a restart is scheduled its message is logged again.
                    thisHasLoggedRestartMessage = false;
                    //Connected
                    LOG.info("FANOUT_CLIENT_CONNECTED", theName, session, theUrl);
                } else if (newState == Session.State.RECOVERING_RECONNECT) {
                    // The client state is left as it is while the session tries to recover.
                    LOG.error("FANOUT_CLIENT_RECONNECTING", theName, session);
                } else {
                    LOG.info("FANOUT_CLIENT_SESSION_STATE_CHANGED", theName, session, oldState, newState);
                    // tryClosing succeeds only from STARTED or STARTING, so the session close done
                    // inside closeClient, when the state is already CLOSING, does not start a
                    // second close and restart.
                    if (newState.isClosed() && tryClosing()) {
                        closeClient();
                        LOG.error("FANOUT_CLIENT_LOST_CONNECTION", theName, session, theUrl);
                        scheduleRestart();
                    }
                }
            })
            .errorHandler((session, error) -> {
                LOG.warn("FANOUT_CLIENT_SESSION_ERROR", theName, session, error);
            });
    }

    /**
     * Starts links in list order; a SessionClosedException from one skips the rest, then all links
     * are closed and a restart is scheduled.
     */
    private void startLinks(InternalTopics topics) {
        if (getState() == State.STARTED) {
            try {
                for (final FanOutLink link : theLinks) {
                    link.start(topics);
                }
            } catch (SessionClosedException ex) {
                //Disconnected
                if (compareAndSetState(State.STARTED, State.CLOSING)) {
                    LOG.error("FANOUT_CLIENT_LOST_CONNECTION", theName, theSessionId, theUrl, ex);
                    closeClient();
                    scheduleRestart();
                }
            }
        }
    }

    /**
     * Ignored unless STARTED. Synchronized so concurrent adds run one at a time; an EXISTS result
     * is only logged, not treated as an error.
     */
    @Override
    public synchronized void addTopic(String topicPath, TopicSpecification specification) throws TopicAddException {
        if (getState() == State.STARTED) {
            final Pair<UniversalTopic, TopicControl.AddTopicResult> result = theTopicServices.addFanOutTopic(topicPath, specification, this);

            if (result.getSecond() == TopicControl.AddTopicResult.EXISTS) {
                LOG.debug("Fan-out connection {} creating topic {} but topic already exists", this, topicPath);
            } else {
                LOG.debug("Fan-out connection '{}' added topic '{}'", this, topicPath);
            }
        }
    }

    @Override
    public void removeTopic(String path) {
        final Topic topic = theTopicTree.findTopic(path);
        theTopicServices.removeNonReplicatedNonReferenceTopics(Collections.singletonList(topic), OperationType.FANOUT);
    }

    @Override
    public void removeTopics(InternalTopicSelector selector) {
        LOG.info("FANOUT_CLIENT_REMOVING_TOPICS", this, selector);
        // Every topic in the local tree that matches the selector is passed in one removal call.
        final Collection<Topic> topicsToRemove = theTopicTree.selectTopicsUnordered(selector);
        theTopicServices.removeNonReplicatedNonReferenceTopics(topicsToRemove, OperationType.FANOUT);
    }

    /**
     * Needs a positive delay and state CLOSED: with a retry delay of 5000, the state becomes
     * RESTARTING and restart runs 5000 ms later. Any earlier pending restart is cancelled first so
     * only one is outstanding.
     */
    private void scheduleRestart() {
        if (theRetryDelay > 0 && compareAndSetState(State.CLOSED, State.RESTARTING)) {
            if (!thisHasLoggedRestartMessage) {
                LOG.info("FANOUT_CLIENT_SCHEDULING_RECONNECT", theName, theUrl, theRetryDelay);
                thisHasLoggedRestartMessage = true;
            }
            ScheduledFuture<?> scheduled = theScheduledStart;
            if (scheduled != null) {
                // cancel(true) may interrupt a restart that has already begun running.
                scheduled.cancel(true);
            }
            theScheduledStart = theScheduler.schedule(this::restart, theRetryDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Forcibly close the connection.
     */
    void forceClose() {
        // Only the session is closed here; the session listener then sees the closed state and
        // performs the state change, link closing and restart.
        final InternalTopics topics = theTopicsFeature;
        if (topics != null) {
            topics.getSession().close();
        }
    }

    /**
     * Cancels any pending restart, closes every link, then the session, and clears the feature.
     * The final transition only goes from CLOSING, so callers must set CLOSING beforehand.
     */
    private void closeClient() {
        final ScheduledFuture<?> scheduled = theScheduledStart;
        if (scheduled != null) {
            scheduled.cancel(true);
        }
        for (final FanOutLink link : theLinks) {
            link.close();
        }

        final InternalTopics topics = theTopicsFeature;
        if (topics != null) {
            topics.getSession().close();
        }
        theTopicsFeature = null;

        compareAndSetState(State.CLOSING, State.CLOSED);
    }

    State getState() {
        return theState.get();
    }

    /**
     * Logs every attempt: info when the transition happens, warn with the actual state when the
     * expected one does not match.
     */
    private boolean compareAndSetState(State oldState, State newState) {
        if (theState.compareAndSet(oldState, newState)) {
            LOG.info("FANOUT_CLIENT_STATE_CHANGED", this, newState);
            return true;
        }
        LOG.warn("FANOUT_CLIENT_STATE_INVALID", this, oldState, newState, theState);
        return false;
    }

    /**
     * Accepts two possible source states, which a single compareAndSetState call cannot express.
     */
    private boolean tryClosing() {
        if (theState.compareAndSet(State.STARTED, State.CLOSING) || theState.compareAndSet(State.STARTING, State.CLOSING)) {
            LOG.info("FANOUT_CLIENT_STATE_CHANGED", this, State.CLOSING);
            return true;
        }
        LOG.warn("FANOUT_CLIENT_STATE_INVALID", this, State.STARTED, State.CLOSING, theState);
        return false;
    }

    /**
     * Forwards through the current session's routing to the primary; with no session open it
     * completes at once with null and the notification goes nowhere.
     */
    @Override
    public CompletableFuture<Void> notifyTopicRemovalState(final String path, final boolean satisfied) {
        final InternalTopics topicsFeature = theTopicsFeature;
        if (topicsFeature != null) {
            final RemoteServerTopicRouting topicRouting = (RemoteServerTopicRouting) topicsFeature.getTopicRouting();
            return topicRouting.notifyTopicRemovalState(path, satisfied);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String getName() {
        return theName;
    }

    /**
     * Only a topic in FANOUT state is checked against the local removal context; a missing topic
     * or one in any other state answers SATISFIED_NO_SUBSCRIPTIONS immediately.
     */
    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(final String path) {
        final Topic theTopic = theTopicTree.findTopic(path);
        if (theTopic != null && theTopic.getTopicState() == TopicState.FANOUT) {
            return theTopicRemovalContext.queryTopicRemovalState(theTopic.getTopicId());
        }

        return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
    }

    @Override
    public String toString() {
        // Read once: before a session opens only the name is shown, after that the name, " : " and
        // the session id.
        final SessionId sessionId = theSessionId;
        return sessionId == null ? theName : String.format("%s : %s", theName, sessionId);
    }
}
