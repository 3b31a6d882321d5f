package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

/**
 * A function performed on a partition.
 *
 * @see PartitionOwners#forPartition(int, PartitionFunction)
 * @param <R> the return type.
 * @param <E> the type of {@link Exception} thrown.
 */
@FunctionalInterface
public interface PartitionFunction<R, E extends Exception> {

    /**
     * Performs the {@link PartitionFunction}.
     *
     * @param generation the {@link PartitionGeneration}.
     * @param isOwner the current node owns the partition.
     * @return the result of the function.
     * @throws E the {@link Exception} if a failure occurs.
     */
    R apply(PartitionGeneration generation, boolean isOwner) throws E;

}
