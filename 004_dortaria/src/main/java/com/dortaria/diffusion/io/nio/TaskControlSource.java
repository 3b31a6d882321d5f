package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

/**
 * Source of interface on which a task can be completed.
 *
 * @param <C> the result type that is used to identify the task is asynchronous
 * @param <H> the node handler type
 *
 */
interface TaskControlSource<C, H> {

    /**
     * Switch instruction.
     *
     * @param handler to switch the completion to
     * @return completion result
     */
    C switchHandler(H handler);

    /**
     * Suspended switch handler.
     *
     * @param handler handler continuation
     * @return completion result
     */
    C suspendedSwitchHandler(CompletableFuture<? extends H> handler);

    /**
     * Partial, call again but not immediately, instruction.
     *
     * @return completion result
     */
    C partial();

    /**
     * End task.
     *
     * @return completion result
     */
    C complete();

    /**
     * Suspended completion.
     *
     * @param completed continuation
     * @return completion result
     */
    C suspendedComplete(CompletableFuture<?> completed);

    /**
     * Close connection.
     *
     * @return completion result
     */
    C close();

}
