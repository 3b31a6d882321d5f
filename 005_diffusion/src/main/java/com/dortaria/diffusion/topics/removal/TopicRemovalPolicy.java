package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactoryException;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * The removal policy of a topic: the condition that must be satisfied for
 * the topic to be removed and, optionally, the selector of the topics to
 * remove when it is.
 */
@Immutable
public final class TopicRemovalPolicy implements TopicRemovalPolicyFactory.Policy {

    private final Condition theCondition;
    private final InternalTopicSelector theSelector;

    /**
     * Constructor.
     *
     * @param condition the condition for removal
     * @param selector the selector of the topics to remove, or null to
     *        remove the topic that has the policy
     */
    public TopicRemovalPolicy(Condition condition, InternalTopicSelector selector) {
        theCondition = condition;
        theSelector = selector;
    }

    /**
     * @return the condition for removal
     */
    public Condition getCondition() {
        return theCondition;
    }

    /**
     * @return the selector of the topics to remove, or null to remove the
     *         topic that has the policy
     */
    public InternalTopicSelector getSelector() {
        return theSelector;
    }

    /**
     * @return the subscriptions less than criterion of the policy, or null
     */
    public SubscriptionsLessThan getSubscriptionsLessThan() {
        final SubscriptionsLessThan[] result = new SubscriptionsLessThan[1];
        theCondition.forEachCriterion(c -> {
            if (c instanceof SubscriptionsLessThan) {
                result[0] = (SubscriptionsLessThan) c;
            }
        });
        return result[0];
    }

    /**
     * @return the no updates criterion of the policy, or null
     */
    public NoUpdates getNoUpdates() {
        final NoUpdates[] result = new NoUpdates[1];
        theCondition.forEachCriterion(c -> {
            if (c instanceof NoUpdates) {
                result[0] = (NoUpdates) c;
            }
        });
        return result[0];
    }

    @Override
    public String toString() {
        return "when " + theCondition +
            (theSelector == null ? "" : " remove '" + theSelector.getExpression() + "'");
    }

    /**
     * A condition of a removal policy: a single criterion or a combination
     * of conditions.
     */
    public abstract static class Condition implements TopicRemovalPolicyFactory.PolicyCondition {

        /**
         * @return true if the condition also depends on the sessions and
         *         subscriptions of other servers
         */
        public abstract boolean needsRemoteMonitoring();

        /**
         * Evaluates the condition locally.
         *
         * @param removalMonitor the removal monitor of the topic
         * @param sessionsMonitors the sessions monitors of the topic's
         *        'no session has' criteria
         * @param currentTime the current time
         * @return true if the condition is satisfied
         */
        public abstract boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime);

        /**
         * Calls an action for each criterion of the condition.
         *
         * @param action the action
         */
        public abstract void forEachCriterion(Consumer<Condition> action);
    }

    /**
     * A criterion, with no part of another condition.
     */
    private abstract static class Criterion extends Condition {

        @Override
        public final void forEachCriterion(Consumer<Condition> action) {
            action.accept(this);
        }
    }

    /**
     * Satisfied when the time is after a given time.
     */
    @Immutable
    public static final class TimeAfter extends Criterion {
        private final long theTime;

        private TimeAfter(long time) {
            theTime = time;
        }

        @Override
        public boolean needsRemoteMonitoring() {
            return false;
        }

        @Override
        public boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime) {
            return currentTime > theTime;
        }

        @Override
        public String toString() {
            return "time after " + theTime;
        }
    }

    /**
     * Satisfied when a topic has had fewer subscriptions than a number for a
     * period, after a period.
     */
    @Immutable
    public static final class SubscriptionsLessThan extends Criterion {
        private final int theNumber;
        private final boolean isLocal;
        private final long theForMillis;
        private final long theAfterMillis;

        private SubscriptionsLessThan(int number, boolean local, long forMillis, long afterMillis) {
            theNumber = number;
            isLocal = local;
            theForMillis = forMillis;
            theAfterMillis = afterMillis;
        }

        /**
         * @return the number of subscriptions the topic must have less than
         */
        public int getNumber() {
            return theNumber;
        }

        /**
         * @return the period in milliseconds for which there must be fewer
         */
        public long getForMillis() {
            return theForMillis;
        }

        /**
         * @return the period in milliseconds after which the criterion is
         *         checked
         */
        public long getAfterMillis() {
            return theAfterMillis;
        }

        @Override
        public boolean needsRemoteMonitoring() {
            return !isLocal;
        }

        @Override
        public boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime) {
            return removalMonitor.isSubscriptionCriteriaSatisfied(currentTime);
        }

        @Override
        public String toString() {
            return (isLocal ? "local " : "") + "subscriptions < " + theNumber +
                " for " + theForMillis / 1000 + "s after " + theAfterMillis / 1000 + "s";
        }
    }

    /**
     * Satisfied when a topic has had no updates for a period, after a
     * period.
     */
    @Immutable
    public static final class NoUpdates extends Criterion {
        private final long theForMillis;
        private final long theAfterMillis;

        private NoUpdates(long forMillis, long afterMillis) {
            theForMillis = forMillis;
            theAfterMillis = afterMillis;
        }

        /**
         * @return the period in milliseconds for which there must be no
         *         updates
         */
        public long getForMillis() {
            return theForMillis;
        }

        /**
         * @return the period in milliseconds after which the criterion is
         *         checked
         */
        public long getAfterMillis() {
            return theAfterMillis;
        }

        @Override
        public boolean needsRemoteMonitoring() {
            return false;
        }

        @Override
        public boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime) {
            return removalMonitor.isUpdateCriteriaSatisfied(currentTime);
        }

        @Override
        public String toString() {
            return "no updates for " + theForMillis / 1000 + "s after " + theAfterMillis / 1000 + "s";
        }
    }

    /**
     * Satisfied when no session that matches a session filter has existed
     * for a period, after a period.
     */
    @Immutable
    public static final class NoSessionHas extends Criterion {
        private final String theSessionCriteria;
        private final boolean isLocal;
        private final long theForMillis;
        private final long theAfterMillis;

        private NoSessionHas(String sessionCriteria, boolean local, long forMillis, long afterMillis) {
            theSessionCriteria = sessionCriteria;
            isLocal = local;
            theForMillis = forMillis;
            theAfterMillis = afterMillis;
        }

        /**
         * @return the session filter
         */
        public String getSessionCriteria() {
            return theSessionCriteria;
        }

        /**
         * @return the period in milliseconds for which there must be no
         *         matching session
         */
        public long getForMillis() {
            return theForMillis;
        }

        /**
         * @return the period in milliseconds after which the criterion is
         *         checked
         */
        public long getAfterMillis() {
            return theAfterMillis;
        }

        @Override
        public boolean needsRemoteMonitoring() {
            return !isLocal;
        }

        @Override
        public boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime) {
            for (SessionsMonitor monitor : sessionsMonitors) {
                if (monitor.getCondition() == this) {
                    return monitor.isSatisfied(currentTime);
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "no " + (isLocal ? "local " : "") + "session has '" + theSessionCriteria +
                "' for " + theForMillis / 1000 + "s after " + theAfterMillis / 1000 + "s";
        }
    }

    /**
     * Satisfied when both of two conditions are.
     */
    @Immutable
    private static final class And extends Condition {
        private final Condition theLeft;
        private final Condition theRight;

        private And(Condition left, Condition right) {
            theLeft = left;
            theRight = right;
        }

        @Override
        public boolean needsRemoteMonitoring() {
            return theLeft.needsRemoteMonitoring() || theRight.needsRemoteMonitoring();
        }

        @Override
        public boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime) {
            return theLeft.isSatisfied(removalMonitor, sessionsMonitors, currentTime) &&
                theRight.isSatisfied(removalMonitor, sessionsMonitors, currentTime);
        }

        @Override
        public void forEachCriterion(Consumer<Condition> action) {
            theLeft.forEachCriterion(action);
            theRight.forEachCriterion(action);
        }

        @Override
        public String toString() {
            return "(" + theLeft + " and " + theRight + ")";
        }
    }

    /**
     * Satisfied when either of two conditions is.
     */
    @Immutable
    private static final class Or extends Condition {
        private final Condition theLeft;
        private final Condition theRight;

        private Or(Condition left, Condition right) {
            theLeft = left;
            theRight = right;
        }

        @Override
        public boolean needsRemoteMonitoring() {
            return theLeft.needsRemoteMonitoring() || theRight.needsRemoteMonitoring();
        }

        @Override
        public boolean isSatisfied(
            TopicRemovalMonitor removalMonitor,
            List<SessionsMonitor> sessionsMonitors,
            long currentTime) {
            return theLeft.isSatisfied(removalMonitor, sessionsMonitors, currentTime) ||
                theRight.isSatisfied(removalMonitor, sessionsMonitors, currentTime);
        }

        @Override
        public void forEachCriterion(Consumer<Condition> action) {
            theLeft.forEachCriterion(action);
            theRight.forEachCriterion(action);
        }

        @Override
        public String toString() {
            return "(" + theLeft + " or " + theRight + ")";
        }
    }

    /**
     * Creates removal policies for the parser of the removal policy DSL.
     */
    @Immutable
    public static final class Factory implements TopicRemovalPolicyFactory<TopicRemovalPolicy, Condition> {

        private final ServerTopicSelectorParser theSelectorParser;

        /**
         * Constructor.
         *
         * @param selectorParser parses the remove selectors of policies
         */
        public Factory(ServerTopicSelectorParser selectorParser) {
            theSelectorParser = selectorParser;
        }

        @Override
        public TopicRemovalPolicy policy(Condition policyCondition, String removeSelector)
            throws TopicRemovalPolicyFactoryException {
            if (removeSelector == null) {
                return new TopicRemovalPolicy(policyCondition, null);
            }
            try {
                return new TopicRemovalPolicy(policyCondition, theSelectorParser.parse(removeSelector));
            }
            catch (IllegalArgumentException ex) {
                throw new TopicRemovalPolicyFactoryException(
                    "Invalid remove selector '" + removeSelector + "': " + ex.getMessage());
            }
        }

        @Override
        public Condition timeAfter(long time) {
            return new TimeAfter(time);
        }

        @Override
        public Condition timeAfter(String timeExpression) throws TopicRemovalPolicyFactoryException {
            try {
                return new TimeAfter(ZonedDateTime.parse(
                    timeExpression, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
            }
            catch (DateTimeParseException ex) {
                throw new TopicRemovalPolicyFactoryException(
                    "Invalid date '" + timeExpression + "': " + ex.getMessage());
            }
        }

        @Override
        public Condition subscriptionsLessThan(
            int threshold,
            boolean local,
            int forPeriodSecs,
            int afterPeriodSecs) {
            return new SubscriptionsLessThan(threshold, local, forPeriodSecs * 1000L, afterPeriodSecs * 1000L);
        }

        @Override
        public Condition noUpdates(int forPeriodSecs, int afterPeriodSecs) {
            return new NoUpdates(forPeriodSecs * 1000L, afterPeriodSecs * 1000L);
        }

        @Override
        public Condition noSessionHas(
            String sessionCriteria,
            boolean local,
            int forPeriodSecs,
            int afterPeriodSecs) {
            return new NoSessionHas(sessionCriteria, local, forPeriodSecs * 1000L, afterPeriodSecs * 1000L);
        }

        @Override
        public Condition and(Condition left, Condition right) {
            return new And(left, right);
        }

        @Override
        public Condition or(Condition left, Condition right) {
            return new Or(left, right);
        }
    }
}
