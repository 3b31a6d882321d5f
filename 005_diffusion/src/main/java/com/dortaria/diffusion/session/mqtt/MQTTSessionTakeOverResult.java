package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Conflicting sessions found and taken over following request by new arrival.
 *
 */
@Immutable
public final class MQTTSessionTakeOverResult {
    /**
     * The list is kept as passed in, so later changes to it by the caller show through this
     * object.
     */
    private final List<InternalSessionId> conflictingSessions;

    /**
     * Constructor.
     *
     * @param conflictingSessions Sessions with matching MQTT client IDs
     */
    public MQTTSessionTakeOverResult(List<InternalSessionId> conflictingSessions) {
        this.conflictingSessions = conflictingSessions;
    }

    /**
     * @return Sessions with matching MQTT client IDs
     */
    public List<InternalSessionId> getConflictingSessions() {
        return conflictingSessions;
    }

    @Override
    public int hashCode() {
        // The List contract makes the hash depend on element order as well as content.
        return conflictingSessions.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MQTTSessionTakeOverResult)) {
            return false;
        }

        MQTTSessionTakeOverResult other = (MQTTSessionTakeOverResult) o;
        // Equality is order-sensitive. The same sessions in a different order are not equal.
        return conflictingSessions.equals(other.conflictingSessions);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + conflictingSessions + ")";
    }
}
