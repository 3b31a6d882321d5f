package com.dortaria.diffusion.replication.partitions;

/**
 * An update of a partition, made with its current generation and the
 * number of the update within that generation.
 *
 * @see PartitionOwners#update(int, PartitionUpdate)
 * @param <R> the result type.
 * @param <E> the type of {@link Exception} thrown.
 */
@FunctionalInterface
public interface PartitionUpdate<R, E extends Exception> {

    /**
     * Performs the update.
     *
     * @param generation the partition generation.
     * @param update the number of this update within the generation.
     * @return the result of the update.
     * @throws E if the update fails.
     */
    R apply(int generation, int update) throws E;
}
