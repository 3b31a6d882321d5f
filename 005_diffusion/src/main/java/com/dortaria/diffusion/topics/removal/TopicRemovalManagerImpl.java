package com.dortaria.diffusion.topics.removal;

import static com.dortaria.diffusion.time.SystemTime.currentTimeMillis;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy.NoSessionHas;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the topics that have removal policies and removes them when their
 * conditions are satisfied.
 * <P>
 * Topics are checked every {@link #TOPIC_REMOVAL_SAMPLE_MILLIS} and the
 * sessions of 'no session has' criteria are sampled every
 * {@link #TOPIC_REMOVAL_SESSION_SAMPLE_MILLIS}, on the background thread
 * pool.
 */
@ThreadSafe
public class TopicRemovalManagerImpl implements TopicRemovalManager {

    private static final Logger LOG = LoggerFactory.getLogger(TopicRemovalManagerImpl.class);

    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final SessionIndex theSessionIndex;
    private final ScheduledExecutorService theExecutor;
    private final TopicRemovalDownstreamChecks theTopicRemovalDownstreamChecks;
    private final SessionCounts theSessionCounts;
    private final long theSampleMillis =
        Long.getLong(TOPIC_REMOVAL_SAMPLE_MILLIS, DEFAULT_SAMPLE_MILLIS);
    private final long theSessionSampleMillis =
        Long.getLong(TOPIC_REMOVAL_SESSION_SAMPLE_MILLIS, DEFAULT_SESSION_SAMPLE_MILLIS);

    /**
     * The monitors of the topics, by topic ID.
     */
    private final ConcurrentMap<Integer, TopicMonitor> theMonitors = new ConcurrentHashMap<>();

    /**
     * Removes the topics. Set during startup, after construction, because the
     * topic services depend on this manager.
     */
    private volatile TopicRemovalServices theTopicRemovalServices;

    @GuardedBy("this")
    private ScheduledFuture<?> theTopicSampler;

    @GuardedBy("this")
    private ScheduledFuture<?> theSessionSampler;

    /**
     * Constructor.
     *
     * @param topicSelectorParser
     *          the topic selector parser
     * @param sessionIndex
     *          the session index
     * @param serverThreadPools
     *          the server thread pools
     * @param topicRemovalDownstreamChecks
     *          the downstream removal checks
     * @param sessionCounts
     *          the session counts
     */
    public TopicRemovalManagerImpl(
        ServerTopicSelectorParser topicSelectorParser,
        SessionIndex sessionIndex,
        ServerThreadPools serverThreadPools,
        TopicRemovalDownstreamChecks topicRemovalDownstreamChecks,
        SessionCounts sessionCounts) {
        theTopicSelectorParser = topicSelectorParser;
        theSessionIndex = sessionIndex;
        theExecutor = serverThreadPools.getBackgroundThreadPool();
        theTopicRemovalDownstreamChecks = topicRemovalDownstreamChecks;
        theSessionCounts = sessionCounts;
    }

    /**
     * @param topicRemovalServices the services that remove topics
     */
    public void setTopicRemovalServices(TopicRemovalServices topicRemovalServices) {
        theTopicRemovalServices = topicRemovalServices;
    }

    @Override
    public synchronized void startMonitoring() {
        if (theTopicSampler == null) {
            theTopicSampler = theExecutor.scheduleWithFixedDelay(
                this::checkTopics, theSampleMillis, theSampleMillis, TimeUnit.MILLISECONDS);
            theSessionSampler = theExecutor.scheduleWithFixedDelay(
                this::sampleSessions, theSessionSampleMillis, theSessionSampleMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stopMonitoring() {
        if (theTopicSampler != null) {
            theTopicSampler.cancel(false);
            theSessionSampler.cancel(false);
            theTopicSampler = null;
            theSessionSampler = null;
        }
    }

    @Override
    public void topicAdded(BasicTopic topic, TopicRemovalPolicy policy, RemoteTopicOrigin origin) {
        final List<SessionsMonitor> sessionsMonitors = new ArrayList<>();
        final List<ParserException> failures = new ArrayList<>();
        policy.getCondition().forEachCriterion(criterion -> {
            if (criterion instanceof NoSessionHas) {
                try {
                    sessionsMonitors.add(new SessionsMonitor((NoSessionHas) criterion, theSessionIndex));
                }
                catch (ParserException ex) {
                    failures.add(ex);
                }
            }
        });
        if (!failures.isEmpty()) {
            LOG.warn("Topic {} will not be removed: invalid session filter in removal policy {}: {}",
                topic.getPath(), policy, failures.get(0).getMessage());
            return;
        }
        theMonitors.put(topic.getTopicId(), createTopicMonitor(topic, policy, sessionsMonitors, origin));
    }

    @Override
    public void topicRemoved(int topicId) {
        theMonitors.remove(topicId);
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
        final TopicMonitor monitor = theMonitors.get(topicId);
        if (monitor == null) {
            // A topic without a removal policy does not hold back its removal elsewhere.
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
        return monitor.queryRemovalState();
    }

    /**
     * Creates the monitor of a topic.
     *
     * @param topic the topic
     * @param policy the removal policy of the topic
     * @param sessionsMonitors the monitors of the 'no session has' criteria
     *        of the policy
     * @param removeTopicOrigin the origin of a topic that came from another
     *        server, which is told of the removal state instead of the topic
     *        being removed here; or null
     * @return the monitor
     */
    protected TopicMonitor createTopicMonitor(
        BasicTopic topic,
        TopicRemovalPolicy policy,
        List<SessionsMonitor> sessionsMonitors,
        RemoteTopicOrigin removeTopicOrigin) {

        final TopicRemovalPolicy.Condition condition = policy.getCondition();

        if (removeTopicOrigin != null) {
            return new OriginTopicMonitor(topic, condition, sessionsMonitors, removeTopicOrigin);
        }
        else if (condition.needsRemoteMonitoring()) {
            return new RemovalWithRemoteChecksTopicMonitor(topic, condition, sessionsMonitors, policy.getSelector());
        }
        else {
            return new RemovalTopicMonitor(topic, condition, sessionsMonitors, policy.getSelector());
        }
    }

    private void checkTopics() {
        final long now = currentTimeMillis();
        for (TopicMonitor monitor : theMonitors.values()) {
            try {
                monitor.check(now);
            }
            catch (RuntimeException ex) {
                // One topic must not stop the checks of the others.
                LOG.warn("Failed to check removal policy of topic " + monitor.getTopic().getPath(), ex);
            }
        }
    }

    private void sampleSessions() {
        for (TopicMonitor monitor : theMonitors.values()) {
            for (SessionsMonitor sessionsMonitor : monitor.getSessionsMonitors()) {
                sessionsMonitor.sample();
            }
        }
    }

    /**
     * Monitors the removal condition of a topic.
     */
    @ThreadSafe
    protected abstract class TopicMonitor {

        private final BasicTopic theTopic;
        private final TopicRemovalPolicy.Condition theCondition;
        private final List<SessionsMonitor> theSessionsMonitors;

        /**
         * Constructor.
         *
         * @param topic the topic
         * @param condition the removal condition
         * @param sessionsMonitors the monitors of the 'no session has'
         *        criteria of the condition
         */
        protected TopicMonitor(
            BasicTopic topic,
            TopicRemovalPolicy.Condition condition,
            List<SessionsMonitor> sessionsMonitors) {
            theTopic = topic;
            theCondition = condition;
            theSessionsMonitors = sessionsMonitors;
        }

        /**
         * @return the topic
         */
        public final BasicTopic getTopic() {
            return theTopic;
        }

        /**
         * @return the removal condition
         */
        protected final TopicRemovalPolicy.Condition getCondition() {
            return theCondition;
        }

        /**
         * @return the monitors of the 'no session has' criteria
         */
        protected final List<SessionsMonitor> getSessionsMonitors() {
            return theSessionsMonitors;
        }

        /**
         * @param currentTime the current time
         * @return true if the condition is satisfied on this server
         */
        public boolean isSatisfied(long currentTime) {
            return theCondition.isSatisfied(theTopic.getTopicRemovalMonitor(), theSessionsMonitors, currentTime);
        }

        /**
         * Checks the condition and acts on it.
         *
         * @param currentTime the current time
         */
        protected abstract void check(long currentTime);

        /**
         * Answers a query of the removal state of the topic from another
         * server.
         *
         * @return a future of the removal state
         */
        public CompletableFuture<TopicRemovalStateResponse> queryRemovalState() {
            return queryDownstreamRemovalState();
        }

        /**
         * The removal state of the topic on this server and the servers
         * downstream of it: unsatisfied if a session of a 'no session has'
         * criterion is here, else satisfied with the count of subscriptions.
         *
         * @return a future of the removal state
         */
        protected final CompletableFuture<TopicRemovalStateResponse> queryDownstreamRemovalState() {
            final long now = currentTimeMillis();
            for (SessionsMonitor monitor : theSessionsMonitors) {
                if (!monitor.isSatisfied(now)) {
                    return CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED);
                }
            }
            final int local = theTopic.getTopicRemovalMonitor().getCurrentNumberOfSubscribers();
            if (!theSessionCounts.hasRemoteServerSession()) {
                return CompletableFuture.completedFuture(new TopicRemovalStateResponse(local));
            }
            return theTopicRemovalDownstreamChecks.query(theTopic).thenApply(
                r -> r.isSatisfied() ?
                    new TopicRemovalStateResponse(r.getSubscriptionCount() + local) :
                    TopicRemovalStateResponse.UNSATISFIED);
        }
    }

    /**
     * A topic monitor that removes the topics of the policy when its
     * condition is satisfied on this server.
     */
    @ThreadSafe
    protected class RemovalTopicMonitor extends TopicMonitor {

        private final InternalTopicSelector theRemoveSelector;
        private final AtomicBoolean isRemoving = new AtomicBoolean();

        /**
         * Constructor.
         *
         * @param topic the topic
         * @param condition the removal condition
         * @param sessionsMonitors the monitors of the 'no session has'
         *        criteria of the condition
         * @param removeSelector the selector of the topics to remove, or null
         *        to remove the topic
         */
        protected RemovalTopicMonitor(
            BasicTopic topic,
            TopicRemovalPolicy.Condition condition,
            List<SessionsMonitor> sessionsMonitors,
            InternalTopicSelector removeSelector) {
            super(topic, condition, sessionsMonitors);
            theRemoveSelector = removeSelector;
        }

        @Override
        protected void check(long currentTime) {
            if (isSatisfied(currentTime)) {
                remove();
            }
        }

        /**
         * Removes the topics of the policy, once.
         */
        protected final void remove() {
            final TopicRemovalServices services = theTopicRemovalServices;
            if (services == null) {
                LOG.warn("Topic {} not removed: no topic removal services", getTopic().getPath());
                return;
            }
            if (!isRemoving.compareAndSet(false, true)) {
                return;
            }
            // The policy has done its work: the monitor goes whether or not the topic is among
            // the topics removed.
            theMonitors.remove(getTopic().getTopicId(), this);

            final InternalTopicSelector selector = theRemoveSelector != null ?
                theRemoveSelector :
                theTopicSelectorParser.topicPathToSelector(getTopic().getPath());

            services.removeTopics(
                AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL,
                selector,
                new CommandService.ServiceCallback<Integer>() {
                    @Override
                    public void respond(Integer removed) {
                        LOG.debug("Removal policy of topic {} removed {} topics",
                            getTopic().getPath(), removed);
                    }

                    @Override
                    public void fail(ErrorReason errorReason, String description) {
                        LOG.warn("Removal policy of topic {} failed to remove {}: {} {}",
                            getTopic().getPath(), selector, errorReason, description);
                    }
                });
        }
    }

    /**
     * A topic monitor that, when the condition is satisfied on this server,
     * also checks the subscriptions and sessions of the servers downstream
     * before removing the topics of the policy.
     */
    @ThreadSafe
    protected class RemovalWithRemoteChecksTopicMonitor extends RemovalTopicMonitor {

        private final AtomicBoolean isChecking = new AtomicBoolean();

        /**
         * Constructor.
         *
         * @param topic the topic
         * @param condition the removal condition
         * @param sessionsMonitors the monitors of the 'no session has'
         *        criteria of the condition
         * @param removeSelector the selector of the topics to remove, or null
         *        to remove the topic
         */
        protected RemovalWithRemoteChecksTopicMonitor(
            BasicTopic topic,
            TopicRemovalPolicy.Condition condition,
            List<SessionsMonitor> sessionsMonitors,
            InternalTopicSelector removeSelector) {
            super(topic, condition, sessionsMonitors, removeSelector);
        }

        @Override
        protected void check(long currentTime) {
            if (!isSatisfied(currentTime) || !isChecking.compareAndSet(false, true)) {
                return;
            }
            final BasicTopic topic = getTopic();
            theTopicRemovalDownstreamChecks.precheck(topic)
                .thenCompose(state -> state.isUnsatisfied() ?
                    CompletableFuture.completedFuture(TopicRemovalStateResponse.UNSATISFIED) :
                    remoteChecks(topic, state))
                .whenComplete((response, ex) -> {
                    isChecking.set(false);
                    if (ex != null) {
                        LOG.warn("Remote removal checks of topic " + topic.getPath() + " failed", ex);
                    }
                    else if (response.isSatisfied() && isSatisfiedWithRemote(response)) {
                        remove();
                    }
                });
        }

        /**
         * Evaluates the condition again, with the subscriptions of other
         * servers added to those of this server.
         */
        private boolean isSatisfiedWithRemote(TopicRemovalStateResponse response) {
            final long now = currentTimeMillis();
            final TopicRemovalMonitor local = getTopic().getTopicRemovalMonitor();
            final TopicRemovalMonitor withRemote = new TopicRemovalMonitor() {
                @Override
                public boolean isUpdateCriteriaSatisfied(long currentTime) {
                    return local.isUpdateCriteriaSatisfied(currentTime);
                }

                @Override
                public boolean isSubscriptionCriteriaSatisfied(long currentTime) {
                    return local.isSubscriptionCriteriaSatisfied(currentTime) &&
                        getCurrentNumberOfSubscribers() < getSubscriptionsLessThanNumber();
                }

                @Override
                public void onUpdate() {
                    local.onUpdate();
                }

                @Override
                public void changeSubscriberCount(int delta) {
                    local.changeSubscriberCount(delta);
                }

                @Override
                public int getCurrentNumberOfSubscribers() {
                    return local.getCurrentNumberOfSubscribers() + response.getSubscriptionCount();
                }

                @Override
                public int getSubscriptionsLessThanNumber() {
                    return local.getSubscriptionsLessThanNumber();
                }
            };
            return isSatisfied(now) && getCondition().isSatisfied(withRemote, getSessionsMonitors(), now);
        }

        /**
         * Queries the removal state of the topic on other servers.
         *
         * @param topic the topic
         * @param hasUnknownDownstreamState tells the multiplexers whose
         *        downstream state is unknown and must be queried
         * @return a future of the combined removal state
         */
        protected CompletableFuture<TopicRemovalStateResponse> remoteChecks(
            BasicTopic topic,
            Predicate<ServerMultiplexer> hasUnknownDownstreamState) {
            return theTopicRemovalDownstreamChecks.query(topic, hasUnknownDownstreamState);
        }
    }

    /**
     * A topic monitor for a topic that came from another server: it tells
     * that server when the removal state of the topic here changes, and the
     * topic is removed from there.
     */
    @ThreadSafe
    private final class OriginTopicMonitor extends TopicMonitor {

        private final RemoteTopicOrigin theOrigin;

        /**
         * The last state told to the origin; null until the first check.
         */
        private volatile Boolean theLastState;

        private OriginTopicMonitor(
            BasicTopic topic,
            TopicRemovalPolicy.Condition condition,
            List<SessionsMonitor> sessionsMonitors,
            RemoteTopicOrigin origin) {
            super(topic, condition, sessionsMonitors);
            theOrigin = origin;
        }

        @Override
        protected void check(long currentTime) {
            final boolean satisfied = isSatisfied(currentTime);
            if (!Boolean.valueOf(satisfied).equals(theLastState)) {
                theLastState = satisfied;
                theOrigin.notifyTopicRemovalState(getTopic().getPath(), satisfied);
            }
        }
    }
}
