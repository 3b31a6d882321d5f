package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

/**
 * An update stream to an existing topic, before the stream exists at the
 * server.
 *
 * @param <T> the value type
 */
final class NewStream<T> extends AbstractNewStream<T> {

    private final ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createStreamService;
    private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse>
        createStreamAndSetService;
    private final String path;
    private final TopicType topicType;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param createStreamService creates the stream
     * @param createStreamAndSetService creates the stream and sets the first value
     * @param validateService validates the stream
     * @param setService sets full values
     * @param updateService sets values as deltas where smaller
     * @param path the path of the topic
     * @param topicType the type of the topic
     * @param dataType the data type of the values
     * @param constraint the constraint the topic must satisfy
     * @param toDeltaOrValueBytes computes a delta or a full value from the old and new values
     * @param stream the stream this is a state of
     */
    NewStream(
        ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createStreamService,
        ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createStreamAndSetService,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        String path,
        TopicType topicType,
        DataType<T> dataType,
        UpdateConstraint constraint,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {

        super(validateService, setService, updateService, dataType, toDeltaOrValueBytes, stream);
        this.createStreamService = createStreamService;
        this.createStreamAndSetService = createStreamAndSetService;
        this.path = path;
        this.topicType = topicType;
        this.constraint = constraint;
    }

    @Override
    CompletableFuture<CreateUpdateStreamResponse> sendCreateAndSet(IBytes valueBytes) {
        return createStreamAndSetService.sendCommand(
            new CreateUpdateStreamAndSetRequest(path, topicType, valueBytes, constraint));
    }

    @Override
    CompletableFuture<CreateUpdateStreamResponse> sendCreate() {
        return createStreamService.sendCommand(new CreateUpdateStreamRequest(path, topicType, constraint));
    }

    /**
     * The topic of this stream must exist already.
     */
    @Override
    TopicCreationResult creationResult(CreateUpdateStreamResponse response) {
        return TopicCreationResult.EXISTS;
    }
}
