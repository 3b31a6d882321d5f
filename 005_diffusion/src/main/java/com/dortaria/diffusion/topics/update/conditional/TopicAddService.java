/*
 * Handles a request to add a topic that has a specification but no value. The removal-policy
 * services may first rewrite the specification's REMOVAL property. Its properties are then
 * validated, and the topic is added asynchronously as an application operation. The callback is
 * bound to the add's future, mapped to the second element of its result pair. Specification errors
 * and rejected arguments fail the callback directly instead.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.utils.tuple.Pair;


/**
 * Implementation of {@link CommandService} that adds a topic with a specification and no value.
 *
 */
public final class TopicAddService extends AbstractCommandService<TopicAddRequest, TopicControl.AddTopicResult, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;

    /**
     * Constructor.
     *
     * @param topicServices topic services
     * @param topicRemovalPolicyServices topic removal policy services
     */
    public TopicAddService(TopicServices topicServices, TopicRemovalPolicyServices topicRemovalPolicyServices) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
    }

    @Override
    protected void safeOnRequest(SessionDescription session, TopicAddRequest request, CommandService.ServiceCallback<TopicControl.AddTopicResult> callback) {
        final String path = request.getTopicPath();
        try {
            // Preparing runs before validation, so the properties that are validated and added are
            // the normalised ones, with any "this session closes" clause already tied to this
            // session.
            final TopicSpecification specification = topicRemovalPolicyServices.prepareSpecification(path, request.getTopicSpecification(), session.getSessionId());
            // Rejects properties with IllegalArgumentException, which the last catch reports as
            // invalid data.
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // An argument that the add rejects fails its future, and is invalid data too.
            callback.bind(topicServices.addTopicAsync(path, OperationType.APPLICATION, specification).thenApply(Pair::getSecond)
                .exceptionally(TopicServices::invalidDataIfArgumentRejected));
        } catch (final TopicAddSpecificationException e) {
            // The exception supplies its own error reason, so a bad removal policy is reported
            // with the reason it chose.
            callback.fail(e.toErrorReason(), e.getMessage());
        } catch (final IllegalArgumentException ex) {
            callback.fail(ErrorReason.INVALID_DATA, ex.getMessage());
        }
    }
}
