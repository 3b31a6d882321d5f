package com.dortaria.diffusion.command.commands.routing;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result from broadcasting topic removal for owned topics only
 *
 */
@Immutable
public final class OwnedTopicRemovalServiceResult extends AbstractBroadcastToAllPartitionsResult {

    private final int removals;

    /**
     * Constructor
     * @param partitions Number of partitions on which this command was run
     * @param removals Number of removals
     */
    public OwnedTopicRemovalServiceResult(
        int partitions,
        int removals) {

        super(partitions);
        this.removals = removals;
    }

    /**
     * @return Number of removals run on this service
     */
    public int getRemovals() {
        return removals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The partition count is compared by the superclass, so two results with equal removals
        // but different partition counts are unequal.
        if (!super.equals(o)) return false;
        OwnedTopicRemovalServiceResult that = (OwnedTopicRemovalServiceResult) o;

        return removals == that.removals;
    }

    @Override
    public int hashCode() {
        // The superclass hash is combined with removals so that hashCode stays consistent with
        // equals.
        return Objects.hash(super.hashCode(), removals);
    }

    @Override
    public String toString() {
        return "OwnedTopicRemovalServiceResult{" +
            "partitions=" + getPartitions() +
            ", removals=" + removals +
            '}';
    }
}
