/*
 * Checks that an update stream sends its second value as a binary delta from the first, even when
 * that value is set while the stream's creation is still pending. Two stubbed services stand
 * behind the UpdateStreamBuilder. The first answers creation with a future that the test completes
 * later, and the second records each request it receives. The test sets two JSON values, completes
 * creation, and then applies the recorded update as a delta to the first value.
 */
package com.dortaria.diffusion.client;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.impl.update.stream.UpdateStreamBuilder;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * A session's update stream sends its later values as deltas from the value it last sent.
 */
class UpdateStreamTest {

    private final DataTypes dataTypes = Diffusion.dataTypes();

    @Test
    @SuppressWarnings("rawtypes")
    void aValueSetBeforeTheFirstSetCompletesIsSentAsADeltaFromTheFirstValue() {
        final CompletableFuture<CreateUpdateStreamResponse> created = new CompletableFuture<>();
        final List<UpdateStreamRequest> deltas = new ArrayList<>();
        // The first service answers the stream's creation with created, which stays pending until
        // both values are set. The second service records every later request and answers it at
        // once with a completed future.
        final UpdateStream<JSON> stream = new UpdateStreamBuilder(
            null,
            stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> created)),
            null, null, null, null,
            stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
                deltas.add((UpdateStreamRequest) args[0]);
                return CompletableFuture.completedFuture(null);
            })),
            new TopicTypeToDataType(dataTypes), dataTypes)
            .build("j", JSON.class);
        // The two values share a name and most of the note, and differ in qty and in the note's
        // ending.
        final JSON first = dataTypes.json().fromJsonString("{\"name\":\"alice\",\"qty\":1,\"note\":\"the same note\"}");
        final JSON second =
            dataTypes.json().fromJsonString("{\"name\":\"alice\",\"qty\":2,\"note\":\"the same note and more\"}");

        stream.set(first);
        stream.set(second);
        // Creation completes only after the second set, so the value set in the meantime must
        // still be sent as a delta from first.
        created.complete(new CreateUpdateStreamResponse(new UpdateStreamId(1, 1), true, false));

        final DeltaType<JSON, BinaryDelta> deltaType = dataTypes.json().binaryDeltaType();
        // Applying the first recorded update as a binary delta to first must rebuild second
        // exactly.
        assertEquals(second, deltaType.apply(first, deltaType.readDelta(deltas.get(0).getUpdate())));
    }
}
