/*
 * Decides whether downstream multiplexers allow a topic to be removed, across the multiplexers
 * held by the MultiplexerManager. precheck collects one precheck result per multiplexer and, on
 * the background pool, folds them into a DownstreamTopicRemovalState. That state is either
 * unsatisfied, or a predicate that matches the multiplexers whose answer was UNKNOWN. query passes
 * such a predicate to mapAsync together with the per-state query. It then flattens the futures
 * that come back and merges them into one TopicRemovalStateResponse, whose subscription count is
 * the sum of the parts.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState.MultiplexerDownstreamTopicRemovalState;
import com.dortaria.diffusion.threads.ServerThreadPools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

/**
 * Implementation of downstream checks.
 */
public final class TopicRemovalDownstreamChecksImpl
        implements TopicRemovalDownstreamChecks {

    /**
     * Shared result for when any multiplexer reports UNSATISFIED; its test matches no multiplexer.
     */
    private static final DownstreamTopicRemovalState
            UNSATISFIED_REMOVAL_STATE = new DownstreamTopicRemovalState() {
                @Override
                public boolean test(ServerMultiplexer t) {
                    return false;
                }

                @Override
                public boolean isUnsatisfied() {
                    return true;
                }
            };

    private final MultiplexerManager theMultiplexerManager;
    private final ScheduledExecutorService theExecutor;

    /**
     * Constructor.
     *
     * @param serverThreadPools on which work is done
     * @param multiplexerManager to query downstream multiplexers
     */
    public TopicRemovalDownstreamChecksImpl(
            ServerThreadPools serverThreadPools,
            MultiplexerManager multiplexerManager) {

        theMultiplexerManager = multiplexerManager;
        // The combining steps in precheck and query run on this background pool, not on the thread
        // that completes mapAsync's future.
        theExecutor = serverThreadPools.getBackgroundThreadPool();
    }

    @Override
    public CompletableFuture<DownstreamTopicRemovalState> precheck(
            BasicTopic topic) {

        return theMultiplexerManager
                .mapAsync(state -> state.precheckDownstreamTopicRemoval(topic))
                .thenApplyAsync(this::combinePrecheckResponses, theExecutor);
    }

    /**
     * Each result is paired with the multiplexer at the same position in multiplexers(), so the
     * results must come in that list's order and be no longer than it.
     */
    private DownstreamTopicRemovalState combinePrecheckResponses(
            List<MultiplexerDownstreamTopicRemovalState> results) {

        List<ServerMultiplexer> unknownMultiplexers = new ArrayList<>(
                results.size());
        List<ServerMultiplexer> multiplexers = theMultiplexerManager.
                multiplexers();
        // The index moves on for every result except UNSATISFIED, which returns at once, so it
        // stays aligned. For results [SATISFIED, UNKNOWN], the first step moves i to 1 and the
        // second adds multiplexers().get(1).
        int i = 0;
        for (MultiplexerDownstreamTopicRemovalState s : results) {
            // The first UNSATISFIED ends the scan, and any UNKNOWN multiplexers already collected
            // are dropped.
            if (s == MultiplexerDownstreamTopicRemovalState.UNSATISFIED) {
                return UNSATISFIED_REMOVAL_STATE;
            }
            else if (s == MultiplexerDownstreamTopicRemovalState.UNKNOWN) {
                unknownMultiplexers.add(multiplexers.get(i++));
            }
            else {
                i++;
            }
        }
        // If no result was UNKNOWN, or results is empty, this predicate matches nothing.
        return new DownstreamTopicRemovalState() {
            @Override
            public boolean test(ServerMultiplexer t) {
                // A linear search of the list by equals for each test.
                return unknownMultiplexers.contains(t);
            }

            @Override
            public boolean isUnsatisfied() {
                return false;
            }
        };
    }

    @Override
    public CompletableFuture<TopicRemovalStateResponse> query(
            BasicTopic topic,
            Predicate<ServerMultiplexer> hasUnknownDownstreamState) {

        // Each queried multiplexer produces a list of futures, giving a list of lists that is
        // flattened below.
        return theMultiplexerManager
                .mapAsync(
                        state -> state.queryDownstreamTopicRemoval(topic),
                        hasUnknownDownstreamState)
                .thenComposeAsync(
                        this::combineTopicRemovalStateResponses,
                        theExecutor);
    }

    private CompletableFuture<TopicRemovalStateResponse>
            combineTopicRemovalStateResponses(
                    List<List<CompletableFuture<TopicRemovalStateResponse>>> futureLists) {

        // The cast is unchecked because Java cannot create an array of a generic type.
        @SuppressWarnings("unchecked")
        CompletableFuture<TopicRemovalStateResponse>[] responses = futureLists
                .stream()
                .flatMap(Collection::stream)
                .toArray(CompletableFuture[]::new);
        return combineTopicRemovalStateResponses(responses);
    }

    /**
     * Combine multiple query reponses futures into a single future which will
     * be complete when all the futures are complete, and will produce an
     * aggregate response. If all the reponses are satisfied then the resulting
     * aggregate response will be satisfied.
     *
     * @param futures responses to combine
     * @return aggregated topic removal state
     */
    public static CompletableFuture<TopicRemovalStateResponse>
            combineTopicRemovalStateResponses(
                    CompletableFuture<TopicRemovalStateResponse>[] futures) {

        // With nothing to wait for, for example when the predicate matched no multiplexer, the
        // result is satisfied with no subscriptions.
        if (futures.length == 0) {
            return CompletableFuture.completedFuture(
                    TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
        // allOf completes exceptionally if any one future fails, and handle turns that into
        // UNSATISFIED instead of passing the exception on.
        return CompletableFuture.allOf(futures).handle((ignored, e) -> {
            if (e != null) {
                return TopicRemovalStateResponse.UNSATISFIED;
            }
            else {
                int subscriptionCount = 0;
                for (CompletableFuture<TopicRemovalStateResponse> future
                        : futures) {
                    // At this point allOf has completed normally, so every future is done and
                    // getNow returns its real value rather than the null default.
                    TopicRemovalStateResponse futureResult = future
                            .getNow(null);
                    // One unsatisfied response makes the whole aggregate unsatisfied, and the
                    // remaining responses are not examined.
                    if (!futureResult.isSatisfied()) {
                        return TopicRemovalStateResponse.UNSATISFIED;
                    }
                    else {
                        subscriptionCount += futureResult
                                .getSubscriptionCount();
                    }
                }
                // For example, two satisfied responses with counts 2 and 3 give a response with
                // count 5.
                return new TopicRemovalStateResponse(subscriptionCount);
            }
        });
    }

}
