package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Specifies the implementation of start conditions and defines the constraints relating to each of them. Start
 * conditions can be arranged so that each time a condition is created given the same parameters the same start
 * condition is returned. All returned start conditions are tracked and can later be satisfied when it suits client
 * code. Initially all conditions are unsatisfied until they are marked as satisfied using a completion.
 *
 * @see
 *  #fanoutReady(String, String)
 * @see
 *  #remoteTopicViewReady(String)
 */
@ThreadSafe
public final class ReadinessConditionsImpl
    implements
        ReadinessConditions {

    private static final Logger LOG = I18nLogger.getLogger(ReadinessConditionsImpl.class);

    /**
     * The type keys the outer map, so equal descriptions of different kinds never share a
     * condition.
     */
    private enum ConditionType {
        FANOUT_LINK,
        REMOTE_TOPIC_VIEW,
        CLUSTER_CONFIGURATION_RESTORED,
        REPLICATED_TOPICS_RESTORED,
        PERSISTED_TOPICS_RESTORED
    }

    /**
     * Maps type to description to condition. The formatted description is the identity, so equal
     * parameters always yield the same instance.
     */
    @GuardedBy("typeToIdentityToCondition")
    private final Map<ConditionType, Map<String, Condition>> typeToIdentityToCondition = new HashMap<>();

    /**
     * Construct a new start condition provider.
     */
    public ReadinessConditionsImpl() {
        // Creates the three fixed conditions at construction. Because later lookups return these
        // same instances, each completion is logged once.
        clusterConfigurationRestored()
        .future()
        .thenRun(() -> LOG.info("READINESS_REPLICATED_CONFIGURATION_RESTORED"));
        replicatedTopicsRestored()
        .future()
        .thenRun(() -> LOG.info("READINIESS_REPLICATED_TOPICS_RESTORED"));
        persistedTopicsRestored()
        .future()
        .thenRun(() -> LOG.info("PERSISTENCE_RESTORE_COMPLETE"));
    }

    /**
     * Both lookups run under the lock, so concurrent callers always get one instance per key. The
     * identity becomes the condition's description.
     */
    private Condition ready(ConditionType event, String identity) {
        synchronized (typeToIdentityToCondition) {
            return
                typeToIdentityToCondition
                .computeIfAbsent(event, e -> new HashMap<>())
                .computeIfAbsent(identity, ConditionImpl::new);
        }
    }

    @Override
    public Condition fanoutReady(String connection, String link) {
        return
            ready(
                ConditionType.FANOUT_LINK,
                String.format(
                    "the fanout link '%s' for fanout connection '%s' is ready",
                    link,
                    connection)
            );
    }

    @Override
    public Condition remoteTopicViewReady(String name) {
        return
            ready(
                ConditionType.REMOTE_TOPIC_VIEW,
                String.format("the remote topic view '%s' is ready", name)
            );
    }

    @Override
    public Condition clusterConfigurationRestored() {
        return
            ready(
                ConditionType.CLUSTER_CONFIGURATION_RESTORED,
                String.format(
                    "the server has restored shared configuration from the cluster")
            );
    }

    @Override
    public Condition replicatedTopicsRestored() {
        return
            ready(
                ConditionType.REPLICATED_TOPICS_RESTORED,
                String.format(
                    "the server has completed recovery of topics from the cluster")
            );
    }

    @Override
    public Condition persistedTopicsRestored() {
        return
            ready(
                ConditionType.PERSISTED_TOPICS_RESTORED,
                String.format(
                    "the server has completed recovery of topics from file persistence")
            );
    }

    @ThreadSafe
    private static class ConditionImpl implements Condition {
        /**
         * Never completed here. It completes only through complete() or a caller completing the
         * returned future.
         */
        private final CompletableFuture<Void> future = new CompletableFuture<>();
        private final String description;

        ConditionImpl(String description) {
            this.description = description;
        }

        @Override
        public CompletableFuture<Void> future() {
            return future;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
