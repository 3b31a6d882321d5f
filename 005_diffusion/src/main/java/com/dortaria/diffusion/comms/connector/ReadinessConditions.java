package com.dortaria.diffusion.comms.connector;

import java.util.concurrent.CompletableFuture;

/**
 * A broker for readiness conditions.
 */
public interface ReadinessConditions {

    /**
     * Condition for a fanout link to be fully ready.
     *
     * @param connection the fanout connection name
     * @param link the fanout link name
     * @return the readiness condition
     */
    Condition fanoutReady(String connection, String link);

    /**
     * Condition for a remote topic view to be fully ready.
     *
     * @param name the name of the topic view
     * @return the readiness condition
     */
    Condition remoteTopicViewReady(String name);

    /**
     * Condition for a replicated cluster configuration to have been restored.
     *
     * @return the readiness condition
     */
    Condition clusterConfigurationRestored();

    /**
     * Condition for replicated topics to have been restored.
     *
     * @return the readiness condition
     */
    Condition replicatedTopicsRestored();

    /**
     * Condition for persistence state to have been restored.
     *
     * @return the readiness condition
     */
    Condition persistedTopicsRestored();

    /**
     * Interface for a readiness condition.
     */
    interface Condition {

        /**
         * Get the future which is completed when the condition is satisfied.
         *
         * @return a completable future which completes when the condition has been satisfied.
         */
        CompletableFuture<Void> future();

        /**
         * Satisfies the condition.
         *
         * @see #future()
         */
        default void complete() {
            // Completes with null because the type is Void. Completing an already satisfied
            // condition has no further effect, so repeated calls are harmless.
            future().complete(null);
        }
    }
}
