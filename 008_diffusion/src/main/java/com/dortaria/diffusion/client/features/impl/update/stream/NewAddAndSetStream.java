package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

/**
 * An update stream that adds its topic if it does not exist, before the
 * stream exists at the server.
 *
 * @param <T> the value type
 */
final class NewAddAndSetStream<T> extends AbstractNewStream<T> {

    private final ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService;
    private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService;
    private final String path;
    private final TopicSpecification specification;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param streamAddTopicService adds the topic and creates the stream
     * @param streamAddAndSetTopicService adds the topic, creates the stream and sets the first value
     * @param validateService validates the stream
     * @param setService sets full values
     * @param updateService sets values as deltas where smaller
     * @param path the path of the topic
     * @param specification the specification of the topic
     * @param dataType the data type of the values
     * @param constraint the constraint the topic must satisfy
     * @param toDeltaOrValueBytes computes a delta or a full value from the old and new values
     * @param stream the stream this is a state of
     */
    NewAddAndSetStream(
        ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService,
        ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        String path,
        TopicSpecification specification,
        DataType<T> dataType,
        UpdateConstraint constraint,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {

        super(validateService, setService, updateService, dataType, toDeltaOrValueBytes, stream);
        this.streamAddTopicService = streamAddTopicService;
        this.streamAddAndSetTopicService = streamAddAndSetTopicService;
        this.path = path;
        this.specification = specification;
        this.constraint = constraint;
    }

    @Override
    CompletableFuture<UpdateStreamAddTopicResponse> sendCreateAndSet(IBytes valueBytes) {
        return streamAddAndSetTopicService.sendCommand(
            new AddAndSetTopicRequest(path, specification, valueBytes, constraint));
    }

    @Override
    CompletableFuture<UpdateStreamAddTopicResponse> sendCreate() {
        return streamAddTopicService.sendCommand(new UpdateStreamAddTopicRequest(path, specification, constraint));
    }

    /**
     * Tells whether the server added the topic.
     */
    @Override
    TopicCreationResult creationResult(CreateUpdateStreamResponse response) {
        return ((UpdateStreamAddTopicResponse) response).getCreationResult();
    }
}
