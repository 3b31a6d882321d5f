/*
 * Replays a list of persistence records into topic services whose removal finishes later than the
 * add that follows it, and checks that the topic added again is still there. The stubbed add gives
 * back the topic already held at a path rather than a new one, and the stubbed removal deletes by
 * object identity after a delay. So if the restorer lets the second add go ahead while the removal
 * is still pending, that removal deletes the very object the second add returned, and the path
 * ends up empty.
 */
package com.dortaria.diffusion.persistence.restore;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Records that remove a topic and add one at the same path again, the removal still running.
 */
class PersistenceRestorerImplTest {

    @Test
    void aTopicAddedAgainAfterItsRemovalIsRestored() throws Exception {
        final DataTypes dataTypes = new DataTypesImpl();
        final InternalTopicSpecificationFactoryImpl specifications =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
        // Both stubs share this map: adds fill it by path, and removals search its values for the
        // topic object passed in.
        final Map<String, UniversalTopic> topics = new ConcurrentHashMap<>();
        // The removal answer matches with ==, not by path, and runs on a delayed executor. Its
        // future therefore completes 200 ms after the call, and only then is the topic gone.
        final TopicServices services = stub(TopicServices.class, Map.of(
            "addTopicAsync", (Answer) a -> {
                // An add at the path of a topic that is still there gives that topic
                final UniversalTopic topic = topics.computeIfAbsent((String) a[0], path ->
                    stub(UniversalTopic.class, Map.of()));
                // Every add reports CREATED, even when it hands back a topic that was already in
                // the map.
                return CompletableFuture.completedFuture(Pair.of(topic, TopicControl.AddTopicResult.CREATED));
            },
            "removeTopicAsync", (Answer) a ->
                CompletableFuture.supplyAsync(() -> topics.values().removeIf(t -> t == a[0]),
                    CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS))));
        // In order: a specification, an add of "a", its removal, then a second add of "a" that
        // differs from the first add only in its second numeric field.
        final List<PersistenceRecord> records = List.of(
            new TopicSpecificationRecord(OperationType.APPLICATION, TopicState.APPLICATION, 1, 1,
                specifications.newInternalTopicSpecification(TopicType.STRING, Map.of())),
            new AddTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 1, 1, 1, 1, "a"),
            new RemoveTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 1, 1),
            new AddTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 1, 2, 1, 1, "a"));

        // restore walks the in-memory iterator in list order against the stubbed services, so the
        // second add is replayed while the 200 ms removal may still be pending.
        new PersistenceRestorerImpl(OperationType.FILE_RECOVERY).restore(services, new InMemoryPersistenceIterator(records));

        // The key is missing only if the delayed removal ran after the second add and removed that
        // same shared object.
        assertTrue(topics.containsKey("a"), "the topic added again is missing");
    }
}
