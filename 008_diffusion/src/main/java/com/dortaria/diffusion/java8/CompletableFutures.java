package com.dortaria.diffusion.java8;

import java.util.concurrent.CompletableFuture;

/**
 * Utilities for {@link CompletableFuture}s.
 */
public final class CompletableFutures {

    private CompletableFutures() {
    }

    /**
     * @param ex the exception
     * @return a future that is already completed exceptionally with the
     *         exception
     */
    public static <T> CompletableFuture<T> failedFuture(Throwable ex) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        result.completeExceptionally(ex);
        return result;
    }
}
