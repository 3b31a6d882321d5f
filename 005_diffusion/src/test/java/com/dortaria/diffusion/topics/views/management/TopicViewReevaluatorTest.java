/*
 * Checks that TopicViewReevaluator evaluates a view again when reevaluateViews names it while its
 * own evaluation is still running. A real TopicViewStore holds one parsed view named "v". The
 * services stub counts calls to tryReevaluateTopicViewForAdds and, on the first call, asks for "v"
 * again from inside it. Work handed to schedule is collected in a queue and run by the test until
 * none is left, so a request that is dropped rather than scheduled shows up as a count of one.
 */
package com.dortaria.diffusion.topics.views.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static com.dortaria.diffusion.Stubs.stub;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Test;

/**
 * The delayed evaluation of topic views for added paths, run by the test in place of the
 * background pool.
 */
class TopicViewReevaluatorTest {

    /**
     * A field rather than a local because the services answer is built before the reevaluator
     * exists and must call back into it.
     */
    private TopicViewReevaluator reevaluator;

    @Test
    void aViewAskedForDuringItsEvaluationIsEvaluatedAgain() throws Exception {
        final DataTypesImpl dataTypes = new DataTypesImpl();
        final TopicViewStore store = new TopicViewStore();
        // The store is given a real parsed view whose name, "v", is the one every request in the
        // test uses.
        store.putView(new TopicViewParserImpl(new ServerTopicSelectorParserImpl(new SimpleCache<>()),
            new TimeSeriesRangeParserImpl(), dataTypes, new JSONPatcherImpl(new CborIndexCacheImpl(), dataTypes))
            .parse("v", "map ?xs// to xp/<path(1)>"));
        final Queue<Runnable> scheduled = new ArrayDeque<>();
        final int[] evaluations = {0};
        // The first evaluation meets a path freed meanwhile, which asks for the view again.
        reevaluator = new TopicViewReevaluator(stub(TopicViewServices.class, Map.of("tryReevaluateTopicViewForAdds",
            (Answer) args -> {
                // The increment runs on every call, but only the first, where the count reaches 1,
                // asks again, so the re-request cannot repeat itself without end.
                if (++evaluations[0] == 1) {
                    reevaluator.reevaluateViews(Set.of("v"));
                }
                // Returns true on every call, so the expected count does not depend on how a false
                // result would be handled.
                return true;
            })), store, stub(ServerThreadPools.class, Map.of("getBackgroundThreadPool",
            stub(ScheduledExecutorService.class, Map.of("schedule", (Answer) args -> {
                // The delay arguments are ignored and the task is only queued, so it runs when the
                // test loop reaches it, after the outer reevaluateViews call has returned.
                scheduled.add((Runnable) args[0]);
                return stub(ScheduledFuture.class, Map.of());
            })))));

        reevaluator.reevaluateViews(Set.of("v"));
        // The queue is checked after each task, so a task scheduled while an earlier one runs is
        // picked up too.
        while (!scheduled.isEmpty()) {
            scheduled.remove().run();
        }

        // Two evaluations: the original request and the one made during the first evaluation; one
        // would mean the second request was lost.
        assertEquals(2, evaluations[0]);
    }
}
