/*
 * Tests that TopicManagerImpl.updatePotentialSessionPaths broadcasts an event through the
 * multiplexer manager. That event has the multiplexer re-evaluate its subscriptions with a path
 * filter covering the named branch. The stubbed broadcast runs the event at once on a single
 * recording multiplexer state, so the filter can be checked in the same thread right after the
 * call.
 */
package com.dortaria.diffusion.sessiontrees;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.collections.PathFilter;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A branch mapping table put for a session tree branch has each multiplexer re-evaluate the
 * subscriptions under that branch, so that sessions subscribed to its session paths follow the
 * new table.
 */
class BranchMappingChangeTest {

    @Test
    void puttingATableReevaluatesTheSubscriptionsUnderItsBranch() throws Exception {
        final List<PathFilter> reevaluated = new ArrayList<>();
        final ServerMultiplexerState multiplexer = stub(ServerMultiplexerState.class, Map.of(
            "reevaluateSubscriptions", (Answer) args -> reevaluated.add((PathFilter) args[0]) ? null : null));
        final TopicContext context = stub(TopicContext.class, Map.of(
            "getTopicTree", new TopicTreeImpl(),
            "getMultiplexerManager", stub(MultiplexerManager.class, Map.of("broadcast", (Answer) args -> {
                ((BroadcastMultiplexerEvent) args[0]).handleEvent(multiplexer);
                return null;
            }))));
        // The manager gets only the context, a topic view evaluation, thread pools and a branch
        // mapping query; the call under test runs with every other argument null.
        final TopicManagerImpl topics = new TopicManagerImpl(context, null, null, null, null, null, null, null, null,
            null, stub(TopicViewEvaluation.class, Map.of()), null, stub(CommonThreadPools.class, Map.of()), null,
            stub(BranchMappingQuery.class, Map.of()));

        // An empty list of session paths still causes a re-evaluation for the branch.
        topics.updatePotentialSessionPaths("view", List.of());

        assertEquals(1, reevaluated.size());
        // The filter matches the branch itself and paths below it (view, view/x) but not a path in
        // another branch (src/x).
        assertEquals(List.of(true, true, false),
            List.of(reevaluated.get(0).test("view"), reevaluated.get(0).test("view/x"), reevaluated.get(0).test("src/x")));
    }
}
