package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletableFuture;

/**
 * A {@link CompletableFuture} that also carries an action to be completed after the future has been notified of a
 * completion.
 *
 */
public final class AfterActionCompletableFuture<R> extends CompletableFuture<R> {
    /**
     * This class only holds the action and never runs it. Whoever completes the future must run
     * it.
     */
    private final Runnable afterAction;

    /**
     * Constructor.
     */
    public AfterActionCompletableFuture(Runnable afterAction) {
        this.afterAction = afterAction;
    }

    public Runnable getAfterAction() {
        return afterAction;
    }
}
