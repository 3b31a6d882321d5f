/*
 * Tests how TopicRecoveryLogger sequences its asynchronous steps. Each test builds a logger over
 * dynamic proxies whose answers depend only on the called method's name. It holds one of their
 * futures open, completes the futures by hand in a fixed order, and checks which thread, or what
 * order, the logger's follow-on work ran in. The partition owners proxy applies the update it is
 * passed with the values 1 and 0, so the logger's own update code reaches the proxied partition
 * log.
 */
package com.dortaria.diffusion.replication.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionUpdate;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The partition log appends of replicated topics complete on Hazelcast's response threads, which
 * may make no remote call: what follows a logged change (such as the next append) runs elsewhere.
 */
class TopicRecoveryLoggerTest {

    @Test
    void whatFollowsALoggedUpdateDoesNotRunOnTheThreadThatCompletedTheAppend() throws Exception {
        // Left pending so the test chooses the thread that completes it; the partition log proxy
        // returns this same future for every call.
        final CompletableFuture<PartitionLog.AppendResult> append = new CompletableFuture<>();
        // No cluster topic specifications are given, the path function gives 7 for any path, and
        // the file logger completes at once, so the append is the only step left open.
        final TopicRecoveryLogger logger = new TopicRecoveryLogger(
            null,
            proxy(PartitionOwners.class, (m, a) -> ((PartitionUpdate<?, ?>) a[1]).apply(1, 0)),
            proxy(PartitionLogOperations.class, (m, a) -> append),
            path -> 7,
            proxy(FileLogger.class, (m, a) -> CompletableFuture.completedFuture(null)));
        final BasicTopic topic = topic();

        // Records the thread that runs the first stage chained after the logged update; if the
        // logger let its completion run inline, this would be the thread that completed the
        // append.
        final CompletableFuture<Thread> next = logger
            .updateValueAsync(OperationType.APPLICATION, topic, IBytes.toIBytes(new byte[] {1}), () -> { })
            .thenApply(x -> Thread.currentThread()).toCompletableFuture();
        // Completes the append on its own thread, hz.response-0; join makes sure the completion
        // has happened before the check.
        final Thread response = new Thread(() -> append.complete(PartitionLog.AppendResult.SUCCESS), "hz.response-0");
        response.start();
        response.join();

        // The five-second limit makes the test fail rather than hang if the continuation never
        // runs.
        assertNotSame(response, next.get(5, TimeUnit.SECONDS));
    }

    @Test
    void aRemovalCompletesOnceItsBeforeActionHasRunAfterThePartitionsEarlierAfterActions() throws Exception {
        // An earlier update's after action (its publication) has not run when the removal is logged
        final CompletableFuture<Object> earlierAfterActions = new CompletableFuture<>();
        // Set by the partition owners proxy to a stage that completes once the removal's append
        // has, giving the test something to wait on.
        final AtomicReference<CompletionStage<?>> appended = new AtomicReference<>();
        // Kept pending so the file-logging step finishes only when the test says.
        final CompletableFuture<Object> fileLogged = new CompletableFuture<>();
        // Every call to the Hazelcast proxy returns a partition service proxy, and every call to
        // that returns the set {1, 2}.
        final TopicRecoveryLogger logger = new TopicRecoveryLogger(
            new ClusterTopicSpecifications(proxy(HazelcastInstance.class, (m, a) ->
                proxy(PartitionService.class, (n, b) -> Set.of(1, 2)))),
            proxy(PartitionOwners.class, (m, a) -> {
                // The action passed as the second argument runs only after the earlier after
                // actions complete, as if an earlier update were still waiting to publish.
                if (m.equals("executeInAfterActionOrder")) {
                    return earlierAfterActions.thenRun((Runnable) a[1]);
                }
                // Any other call is taken as a partition update and applied with the values 1 and
                // 0, so the logger's append runs against the always-successful log proxy.
                final CompletionStage<?> append = (CompletionStage<?>) ((PartitionUpdate<?, ?>) a[1]).apply(1, 0);
                appended.set(append.thenRun(() -> { }));
                return append;
            }),
            proxy(PartitionLogOperations.class, (m, a) -> CompletableFuture.completedFuture(PartitionLog.AppendResult.SUCCESS)),
            path -> 1,
            proxy(FileLogger.class, (m, a) -> fileLogged));
        // Thread-safe because the before action and the completion stage may run on whichever
        // thread completes the futures.
        final List<String> events = new CopyOnWriteArrayList<>();

        final CompletableFuture<?> removed = logger
            .removeTopicAsync(OperationType.APPLICATION, topic(), () -> events.add("unpublished"))
            .thenRun(() -> events.add("removal completed")).toCompletableFuture();
        // Waits for the append before releasing the file logger and then the earlier after
        // actions, so the steps are released in a known order.
        appended.get().toCompletableFuture().get(5, TimeUnit.SECONDS);
        fileLogged.complete(null);
        // Completing this is what lets the removal's before action run and record unpublished.
        earlierAfterActions.complete(null);
        removed.get(5, TimeUnit.SECONDS);

        // The removal must not complete before its before action has run, so unpublished comes
        // first.
        assertEquals(List.of("unpublished", "removal completed"), events);
    }

    /** A replicated topic added by a session. */
    private static BasicTopic topic() {
        // Answers by method name: a replicated topic in state APPLICATION at path rep/a with id 1
        // and a string topic specification with no properties; every other method returns null.
        return proxy(BasicTopic.class, (m, a) ->
            m.equals("isReplicated") ? true : m.equals("getTopicState") ? TopicState.APPLICATION :
            m.equals("getPath") ? "rep/a" : m.equals("getTopicId") ? 1 :
            m.equals("getTopicSpecification") ? new InternalTopicSpecificationFactoryImpl(new DataTypesImpl(),
                new TopicTypeToDataType(new DataTypesImpl())).newInternalTopicSpecification(TopicType.STRING, Map.of()) : null);
    }

    /**
     * Lets a proxy answer from the method name and arguments alone, and throw checked exceptions.
     */
    private interface Handler {
        Object handle(String method, Object[] args) throws Exception;
    }

    /**
     * Every method of the proxy, overloads sharing a name included, goes to the handler; a null
     * answer for a method with a primitive return type makes the proxy throw NullPointerException.
     */
    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> handler.handle(method.getName(), args)));
    }
}
