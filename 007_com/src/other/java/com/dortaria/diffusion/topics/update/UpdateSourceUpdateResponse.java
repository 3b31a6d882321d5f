package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;

import net.jcip.annotations.Immutable;

/**
 * Represents responses from update sources as they relate to update sources.
 */
@Immutable
public enum UpdateSourceUpdateResponse {

    /**
     * The topic update was successful; something was done as a result of
     * it.
     */
    SUCCESS(null),

    /**
     * The topic update was <em>not</em> successful as the update was deemed to
     * be between two incompatible topic types (or a format that is not
     * compatible with the pre-existing type of topic).
     */
    INCOMPATIBLE_UPDATE(TopicUpdateControl.INCOMPATIBLE_UPDATE),

    /**
     * The topic update was <em>not</em> successful as the update could not be
     * applied to the existing topic data (for instance when a partial update
     * is applied to an otherwise empty topic, or other issues with a formatting
     * of the update).
     */
    UPDATE_FAILED(TopicUpdateControl.UPDATE_FAILED),

    /**
     * The topic update was <em>not</em> successful as the topic updater
     * identifier supplied was not valid (for instance a fabricated updater ID
     * was used and has not been added to a client, or was not added by the
     * client making the request within the specified context).
     */
    INVALID_UPDATER(TopicUpdateControl.INVALID_UPDATER),

    /**
     * The topic update was <em>not</em> successful as no such topic exists
     * at the time the update is validated at the server (e.g. the topic may
     * have been remove immediately before this update was sent).
     */
    MISSING_TOPIC(TopicUpdateControl.MISSING_TOPIC),

    /**
     * A topic update could <em>not</em> be accepted as a potential presence of
     * an exclusive updater in another context prevents it.
     *
     * <p>This error might also be used to indicate the absence of an
     * intended exclusive registration for a particular client session ID.</p>
     */
    EXCLUSIVE_UPDATER_CONFLICT(TopicUpdateControl.EXCLUSIVE_UPDATER_CONFLICT),

    /**
     * An exception occurred related to a topic update attempt.
     */
    INVALID_ADDRESS(TopicUpdateControl.INVALID_ADDRESS),

    /**
     * A topic update could <em>not</em> be accepted because a target set
     * contained two or more equivalent addresses (e.g. two session IDs
     * of the same session).
     */
    DUPLICATES(TopicUpdateControl.DUPLICATES),

    /**
     * A topic update could <em>not</em> be accepted because a target set
     * contained delta-style updates on topics with no prior value
     * information.
     */
    DELTA_WITHOUT_VALUE(TopicUpdateControl.DELTA_WITHOUT_VALUE),

    /**
     * The topic update could not be applied because the cluster was going
     * through a re-partitioning operation between certain nodes when
     * the update was received.  This might typically occur when cluster
     * node failovers are taking place but would be a very rare occurrence
     * and only likely to occur at a time of severe operational stress on
     * the Diffusion server environment.
     *
     * <p>As the cause of this update problem is not a client issue; often
     * it is possible for the same update to be later attempted.  This update
     * would not have had any effect at the server (the topic affected would
     * not have received updated content as a result).
     */
    CLUSTER_REPARTITION(ErrorReason.CLUSTER_REPARTITION),

    /**
     * The topic update could not be applied because the cluster was not
     * in a fit state to apply this update.  Diffusion cluster configurations
     * are responsible for setting the target state of a node in the cluster.
     * In certain cluster topologies, a given node may be expected to accept
     * updates while in another topology (with which it is intended to
     * run in tandem) it may be expected to remain non-operational
     * (and refuse updates).
     */
    INCOMPATIBLE_STATE(ErrorReason.INCOMPATIBLE_STATE);

    /**
     * This is null only for SUCCESS; every other constant carries a non-null reason.
     */
    final private ErrorReason reason;


    /**
     * Most constants take their reason from TopicUpdateControl. The two cluster constants take
     * theirs directly from ErrorReason.
     */
    UpdateSourceUpdateResponse(ErrorReason reason) {
        this.reason = reason;
    }

    /**
     * @return {@code false} if, and only if, this instance describes
     *  successful responses
     */
    public boolean isError() {
        // This tests identity with SUCCESS rather than a null reason. The two agree because
        // SUCCESS is the only constant built with null.
        return this != SUCCESS;
    }

    /**
     * If this instance describes unsuccessful updates then this method
     * returns an appropriate error reason to describe to a client;
     * {@code null} is returned for successful cases.
     *
     * @return  An appropriate update error code for sending as a response
     *          to update requests
     */
    public ErrorReason getError() {
        // This returns null for SUCCESS, so callers that send the reason to a client should check
        // isError() first.
        return reason;
    }
}
