package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * Base class for the result of a command that is broadcast to all partitions
 * of the cluster: each result holds the number of partitions it covers.
 *
 */
@Immutable
public abstract class AbstractBroadcastToAllPartitionsResult {

    private final int partitions;

    /**
     * Constructor.
     *
     * @param partitions the number of partitions covered by the result
     */
    protected AbstractBroadcastToAllPartitionsResult(int partitions) {
        this.partitions = partitions;
    }

    /**
     * @return the number of partitions covered by the result
     */
    public int getPartitions() {
        return partitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractBroadcastToAllPartitionsResult that = (AbstractBroadcastToAllPartitionsResult) o;
        return partitions == that.partitions;
    }

    @Override
    public int hashCode() {
        return partitions;
    }
}
