/*
 * Checks that RemoteServerSubscriptionQueueImpl keeps processing queued requests after a handler
 * call throws. The handler throws for topic "a" and counts down a latch for "b". The queue runs
 * its work on a real single-thread scheduled executor, and the test waits up to five seconds for
 * the latch.
 */
package com.dortaria.diffusion.servers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The queue of (un)subscribe requests to a remote server.
 */
class RemoteServerSubscriptionQueueImplTest {

    @Test
    void aRequestQueuedAfterOneWhoseHandlerFailedStillRuns() throws Exception {
        final CountDownLatch unsubscribedB = new CountDownLatch(1);
        // subscribeView is empty because only unsubscribe is used here.
        final RemoteServerSubscriptionHandler handler = new RemoteServerSubscriptionHandler() {
            @Override
            public void subscribeView(TopicViewModel view) {
            }

            @Override
            public void unsubscribe(List<String> topics) {
                if (topics.contains("a")) {
                    throw new IllegalStateException("session closed");
                }
                unsubscribedB.countDown();
            }
        };
        // A real executor, so requests run off the test thread and the test must wait on the
        // latch.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            final RemoteServerSubscriptionQueueImpl queue = new RemoteServerSubscriptionQueueImpl(handler, executor);

            // This request fails inside the handler; the next one must still run.
            queue.unsubscribe(List.of("a"));
            queue.unsubscribe(List.of("b"));

            // await returns false on timeout, so a stalled queue fails the assertion instead of
            // hanging the build.
            assertTrue(unsubscribedB.await(5, TimeUnit.SECONDS));
        }
        finally {
            // Stops the executor's thread even when the assertion fails.
            executor.shutdownNow();
        }
    }
}
