package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;


/**
 * Service for adding a topic and creating an update stream for it.
 *
 */
public final class StreamAddTopicService
    extends
    AbstractCommandService<
        UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse,
        SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;

    /**
     * Constructor.
     *
     * @param topicServices              provides fast topic operations
     * @param topicRemovalPolicyServices provides validated topic removal policy services
     */
    public StreamAddTopicService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        UpdateStreamAddTopicRequest request,
        CommandService.ServiceCallback<UpdateStreamAddTopicResponse> callback) {
        String path = request.getPath();
        try {
            // The prepared specification, not the requested one, is what gets validated and added;
            // it depends on the requesting session's id.
            TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                    path,
                    request.getTopicSpecification(),
                    session.getSessionId());
            TopicServices.validateTopicPropertiesForAdd(
                specification.getProperties());

            // No initial value is supplied, so only the topic and its update stream are created.
            // An argument that the add rejects fails its future, and is invalid data too.
            callback.bind(
                topicServices.addTopicAndCreateUpdateStream(
                    path,
                    specification,
                    request.getConstraint(),
                    null)
                    .exceptionally(TopicServices::invalidDataIfArgumentRejected));
        }
        catch (TopicAddSpecificationException e) {
            // The exception supplies its own error reason, so specification failures keep their
            // specific cause.
            callback.fail(e.toErrorReason(), e.getMessage());
        }
        catch (IllegalArgumentException ex) {
            // IllegalArgumentException from any of the steps above is reported as invalid data.
            callback.fail(ErrorReason.INVALID_DATA, ex.getMessage());
        }
    }
}
