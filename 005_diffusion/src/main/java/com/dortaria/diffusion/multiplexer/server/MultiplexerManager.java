package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.multiplexer.MultiplexerSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Interface to the set of server multiplexers.
 *
 */
public interface MultiplexerManager extends MultiplexerSource<ServerMultiplexer> {

    /**
     * Broadcast the given event to all multiplexers.
     *
     * @param event Event to be sent to all multiplexers
     */
    void broadcast(BroadcastMultiplexerEvent event);

    /**
     * Maps the given multiplexer states with the mapping function into a completable future,
     * returning the complete mapped future as a list of results.
     *
     * @param <R> the result type for this map operation
     * @param transform function to transform the multiplexer states
     * @param filter filter to be applied on multiplexers to avoid applying transform to
     * all multiplexer states
     * @return a completable future of the map operation, returned as a list
     */
    <R> CompletableFuture<List<R>> mapAsync(
        Function<? super ServerMultiplexerState,? extends R> transform,
        Predicate<ServerMultiplexer> filter
    );

    /**
     * Maps the given multiplexer states into a completable future, returning the complete mapped future
     * as a list of results.
     *
     * @param <R> the result type for this map operation
     * @param transform function to transform the multiplexer states
     * @return a completable future of the map operation, returned as a list
     */
    default <R> CompletableFuture<List<R>> mapAsync(
        Function<? super ServerMultiplexerState,? extends R> transform
    ) {
        // This filter accepts every multiplexer, so the transform is applied to every multiplexer
        // state and the list holds one result per multiplexer.
        return mapAsync(transform, m -> true);
    }

    /**
     * Maps the given multiplexer states with the mapping function, blocking until the
     * state map is complete.
     *
     * @param <R> the result type for this map operation
     * @param transform function to transform the multiplexer states
     * @return a list of the map operation
     * @throws MultiplexerBlockedException if the multiplexers are too busy to evaluate the request
     */
    <R> List<R> map(Function<? super ServerMultiplexerState,? extends R> transform) throws MultiplexerBlockedException;

    /**
     * Retrieves all multiplexers.
     *
     * @return all multiplexers
     */
    List<ServerMultiplexer> multiplexers();
}
