package com.dortaria.diffusion.util.concurrent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.CompletableFuture;

/**
 * Miscellaneous concurrency utilities
 */
public final class ConcurrencyUtilities {

    /** Instance of completed future */
    private static final CompletableFuture<Object> COMPLETED =
            CompletableFuture.completedFuture(null);

    /**
     * Can't instantiate
     */
    private ConcurrencyUtilities() {
    }

    /**
     * Create a {@link CompletableFuture} which is already completed, with a null value
     *
     * @return a completed future (non-null)
     */
    @SuppressFBWarnings(
        value = "MS_EXPOSE_REP",
        justification = "Already completed - Safe to return shared instance")
    public static <U> CompletableFuture<U> nullCompletedFuture() {
        // The cast is sound because the shared future already holds null, which is a valid value
        // for any U, and completing an already completed future has no effect.
        @SuppressWarnings("unchecked")
        CompletableFuture<U> result = (CompletableFuture<U>) COMPLETED;
        return result;
    }
}
