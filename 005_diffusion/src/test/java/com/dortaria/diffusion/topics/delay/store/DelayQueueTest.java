/*
 * Builds a delay store over stubbed directories, timeout supervisor and drain, and takes its queue
 * for a 2000 ms delay. It then runs the scheduled timeout tasks by hand instead of waiting. The
 * drain's flush queues a second removal on the same queue while the first is being drained. The
 * test checks that this second removal gets a read of its own and reaches the drain after its
 * delay.
 */
package com.dortaria.diffusion.topics.delay.store;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeout.TimeoutTask;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The delay store's queue, as the server makes it, read through the timeouts it schedules; the
 * drain is a stand-in.
 */
class DelayQueueTest {

    @Test
    void aRemovalThatTheDrainsFlushQueuesIsReadAfterItsDelay(@TempDir Path home) throws Exception {
        // Appended to from within the stub callbacks while tasks run, hence copy-on-write lists.
        final List<TimeoutTask> scheduled = new CopyOnWriteArrayList<>();
        final List<Object> removed = new CopyOnWriteArrayList<>();
        // The flush callback must reach a queue that exists only after the drain has been used to
        // build the store.
        final AtomicReference<DelayQueueConsumer> queue = new AtomicReference<>();
        // As a view of a delayed view with the same delay removes its topic when the first one goes
        final DelayQueueDrain drain = stub(DelayQueueDrain.class, Map.of(
            "remove", (Answer) args -> removed.add(args[0]),
            "flush", (Answer) args -> {
                // Fires only while exactly removal 1 has been drained, so it queues removal 2 once
                // and does not repeat on the later flush.
                if (removed.equals(List.of(1))) {
                    queue.get().remove(2);
                }
                return null;
            }));
        // Created up front under the home that the stubbed Directories returns for every
        // persistence lookup.
        Files.createDirectories(home.resolve("delay_store"));
        // The supervisor stub records each task and returns null, so nothing runs until the test
        // calls onTimeout.
        final DelayStoreImpl store = new DelayStoreImpl(
            stub(Directories.class, Map.of("resolvePersistenceDirectory", home)),
            stub(TimeoutSupervisor.class, Map.of("scheduleTimeout", (Answer) args -> {
                scheduled.add((TimeoutTask) args[0]);
                return null;
            })),
            new ThreadSafeBufferPool(1, 1, 16, 0, "test"),
            drain);
        queue.set(store.delayQueueFor(2000));

        // Queuing removal 1 schedules one read task.
        queue.get().remove(1);
        // 10 s ahead is well past the 2000 ms delay.
        final long later = System.currentTimeMillis() + 10_000;
        // Running the read drains removal 1; its flush then queues removal 2 on the same queue.
        scheduled.remove(0).onTimeout(later);
        assertEquals(List.of(1), removed);
        assertEquals(1, scheduled.size(), "a read is scheduled for the removal the flush queued");
        // A further 10 s on, the second read finds removal 2 past its delay as well.
        scheduled.remove(0).onTimeout(later + 10_000);
        assertEquals(List.of(1, 2), removed);
    }
}
