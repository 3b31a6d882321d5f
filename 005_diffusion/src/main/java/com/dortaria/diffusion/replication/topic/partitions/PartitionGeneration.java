package com.dortaria.diffusion.replication.topic.partitions;

import net.jcip.annotations.Immutable;

/**
 * Information about a partition generation.
 */
@Immutable
public final class PartitionGeneration {

    private final int partition;
    private final int generation;
    /**
     * This flag is part of equality, so one partition and generation before and after file
     * recovery are unequal values.
     */
    private final boolean fileRecoveryComplete;

    /**
     * Constructor.
     * @param partition the partition number.
     * @param generation the generation number.
     * @param fileRecoveryComplete whether file recovery is complete for the partition
     */
    public PartitionGeneration(
        final int partition,
        final int generation,
        final boolean fileRecoveryComplete) {

        this.partition = partition;
        this.generation = generation;
        this.fileRecoveryComplete = fileRecoveryComplete;
    }

    /**
     * @return the ID of the partition.
     */
    public int getPartition() {
        return partition;
    }

    /**
     * @return the generation of this partition.
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return {@code true} if file recovery is complete for the partition.
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    /**
     * Create a copy of this instance and set {@link #isFileRecoveryComplete()} to {@code true}.
     * @return the new instance.
     */
    public PartitionGeneration withFileRecoveryComplete() {
        // Returns a new instance and leaves this one unchanged; called when the flag is already
        // true, it gives an equal copy.
        return new PartitionGeneration(partition, generation, true);
    }

    @Override
    public int hashCode() {
        // Example: partition 3, generation 7, false gives (3 * 31 + 7) * 31 + 1237 = 4337.
        int result = partition;
        result = 31 * result + generation;
        result = 31 * result + Boolean.hashCode(fileRecoveryComplete);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PartitionGeneration)) {
            return false;
        }

        final PartitionGeneration other = (PartitionGeneration) o;

        return partition == other.partition &&
                generation == other.generation &&
                fileRecoveryComplete == other.fileRecoveryComplete;
    }

    @Override
    public String toString() {
        // For example "PartitionGeneration[3, 7, true]".
        return getClass().getSimpleName() + '['
            + partition + ", " + generation + ", " + fileRecoveryComplete + ']';
    }
}
