package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;


/**
 * Add and set topic server command service.
 *
 */
public final class StreamAddAndSetTopicService
    extends AbstractCommandService<
        AddAndSetTopicRequest,
        UpdateStreamAddTopicResponse,
        SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final TopicTypeToDataType typeToDataType;

    /**
     * Constructor.
     *
     * @param topicServices              provides fast topic operations
     * @param topicRemovalPolicyServices provides validated topic removal policy services
     * @param typeToDataType             provides mapping from topic type to data type
     */
    public StreamAddAndSetTopicService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices,
        TopicTypeToDataType typeToDataType) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.typeToDataType = typeToDataType;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        AddAndSetTopicRequest request,
        CommandService.ServiceCallback<UpdateStreamAddTopicResponse> callback) {
        String path = request.getPath();
        try {
            // The prepared specification, not the one in the request, is validated and added. It
            // is derived from the path, the requested specification and the requesting session's
            // id.
            TopicSpecification specification =
                topicRemovalPolicyServices.prepareSpecification(
                    path,
                    request.getTopicSpecification(),
                    session.getSessionId());
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // A missing property yields null, which parseBoolean treats as false. Any text other
            // than "true", ignoring case, also leaves value checking off.
            String validate =
                specification.getProperties().get("VALIDATE_VALUES");
            if (Boolean.parseBoolean(validate)) {
                // A time series topic's value is checked against its event value type, as
                // AddAndSetTopicService checks it.
                DataType<?> dataType =
                    typeToDataType.get(
                        specification.getType() == TopicType.TIME_SERIES ?
                            DataTypesImpl.toTopicType(
                                specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE")) :
                            request.getTopicSpecification().getType());
                // Checking happens before the topic is added, so a rejected value leaves no topic
                // behind.
                dataType.validate(request.getValue());
            }

            // An argument that the add rejects fails its future, and is invalid data too.
            callback.bind(
                topicServices.addTopicAndCreateUpdateStream(
                    path,
                    specification,
                    request.getConstraint(),
                    request.getValue())
                    .exceptionally(TopicServices::invalidDataIfArgumentRejected));
        }
        catch (InvalidDataException e) {
            // A value rejected by the check above is reported as INVALID_DATA.
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
        }
        catch (TopicAddSpecificationException e) {
            callback.fail(e.toErrorReason(), e.getMessage());
        }
        catch (IllegalArgumentException ex) {
            // Any IllegalArgumentException from preparing, validating or adding is reported as
            // invalid data with its message. Other unchecked exceptions are not caught here.
            callback.fail(ErrorReason.INVALID_DATA, ex.getMessage());
        }
    }
}
