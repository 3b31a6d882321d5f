package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerSessionMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Generic interface for a mediator that receives events and delivers them to a stateful object in a defined order.
 * Mediators allow multiple threads to publish events reliably by imposing a single ordering on them. Object state
 * transformations are then carried out on a single thread.
 * <p>
 * Internally a queue of {@link MultiplexerEvent}s is used. Events will be executed by the single multiplexer thread in
 * the order they are "dispatched" to the queue.
 * <p>
 * By sharing object state via the mediator the object does not need to use synchronisation.
 */
public interface ServerMultiplexer extends Multiplexer {

    /**
     * Evaluate a function on the multiplexer's state in the multiplexer thread and return future.
     *
     * @param function - a function to be called on the multiplexer's own thread
     * @return a CompletableFuture
     */
    <R> CompletableFuture<R> evaluateAsync(Function<? super ServerMultiplexerState, ? extends R> function);

    /**
     * Evaluate a function on the sessions state in the multiplexer thread and block waiting until the
     * evaluation returns.
     *
     * @param function - a function to be called on the multiplexer's own thread
     * @return value returned by calling function on the sessions state
     * @throws MultiplexerBlockedException if Multiplexer throws blocking
     * @throws MultiplexerStoppedException if Multiplexer is stopped
     */
    <R> R evaluate(Function<? super ServerMultiplexerState, ? extends R> function)
        throws MultiplexerBlockedException, MultiplexerStoppedException;

    /**
     * @param connectorConfig for the connector.
     * @return the session class statistics.
     */
    SessionClassStatistics.MultiplexerSessionClassStatistics getSessionClassStatistics(SessionConfig connectorConfig);

    /**
     * @return the metrics for the given session.
     */
    MultiplexerSessionMetrics multiplexerSessionMetricsFor(SessionMetrics sessionMetrics);
}
