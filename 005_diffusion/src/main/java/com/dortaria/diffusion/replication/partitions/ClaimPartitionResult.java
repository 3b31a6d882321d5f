package com.dortaria.diffusion.replication.partitions;

import net.jcip.annotations.Immutable;

/**
 * Result of claiming a partition.
 *
 */
@Immutable
public final class ClaimPartitionResult {
    private final int newGeneration;
    private final boolean fileRecoveryComplete;

    /**
     * Constructor.
     *
     * @param newGeneration the new generation id
     * @param fileRecoveryComplete flag that indicates that file recovery is
     *        complete for the new generation
     */
    public ClaimPartitionResult(int newGeneration, boolean fileRecoveryComplete) {
        this.newGeneration = newGeneration;
        this.fileRecoveryComplete = fileRecoveryComplete;
    }

    /**
     * The new generation id.
     *
     * @return the new generation id
     */
    public int getNewGeneration() {
        return newGeneration;
    }

    /**
     * Indicates that file recovery is complete for the new generation.
     *
     * @return {@code true} if file recovery is complete
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals. For example, generation 2 with true gives 31 * 2 + 1231
        // = 1293.
        return 31 * newGeneration + Boolean.hashCode(fileRecoveryComplete);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ClaimPartitionResult)) {
            return false;
        }

        final ClaimPartitionResult other = (ClaimPartitionResult) o;
        return newGeneration == other.newGeneration &&
               fileRecoveryComplete == other.fileRecoveryComplete;
    }

    @Override
    public String toString() {
        // For example, generation 2 with complete recovery prints "ClaimPartitionResult[2, true]".
        return getClass().getSimpleName() +
               "[" + newGeneration + ", " + fileRecoveryComplete + "]";
    }
}
