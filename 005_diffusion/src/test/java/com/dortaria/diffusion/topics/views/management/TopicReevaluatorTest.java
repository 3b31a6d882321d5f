package com.dortaria.diffusion.topics.views.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static com.dortaria.diffusion.Stubs.stub;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.topics.views.ReferenceSource;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Test;

/**
 * The queue of topics to evaluate again against a view, run by the test in place of the pool.
 */
class TopicReevaluatorTest {

    @Test
    void aRequestForATopicAlreadyQueuedBehindAFailedRunIsNotQueuedAgain() {
        final Queue<Runnable> submitted = new ArrayDeque<>();
        final int[] evaluations = {0};
        // The first evaluation cannot complete, so its request stays at the head of the queue.
        final TopicReevaluator reevaluator = new TopicReevaluator(
            stub(TopicViewServices.class, Map.of("tryReevaluateTopicAgainstTopicView",
                (Answer) args -> ++evaluations[0] > 1)),
            stub(ScheduledExecutorService.class, Map.of("submit", (Answer) args -> {
                submitted.add((Runnable) args[0]);
                return stub(ScheduledFuture.class, Map.of());
            })));
        final ReferenceSource topic = stub(ReferenceSource.class, Map.of());

        reevaluator.queueRequest(topic, "v", null);
        submitted.remove().run();
        reevaluator.queueRequest(topic, "v", null);
        while (!submitted.isEmpty()) {
            submitted.remove().run();
        }

        assertEquals(2, evaluations[0]);
    }
}
