package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionStage;

/**
 * Implementation of {@link CommandService} that adds a topic and then sets its value.
 *
 */
public final class AddAndSetTopicService extends AbstractCommandService<AddAndSetTopicRequest, TopicControl.AddTopicResult, SessionDescription> {

    private final TopicServices topicServices;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final TopicTypeToDataType typeToDataType;

    /**
     * Constructor.
     *
     * @param topicServices topic services
     * @param topicRemovalPolicyServices topic removal policy services
     * @param typeToDataType type to data type
     */
    public AddAndSetTopicService(TopicServices topicServices, TopicRemovalPolicyServices topicRemovalPolicyServices, TopicTypeToDataType typeToDataType) {
        this.topicServices = topicServices;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.typeToDataType = typeToDataType;
    }

    @Override
    protected void safeOnRequest(SessionDescription session, AddAndSetTopicRequest request, final CommandService.ServiceCallback<TopicControl.AddTopicResult> callback) {
        final String path = request.getPath();
        try {
            // The specification is prepared for this session before validation, so the property
            // checks below see the prepared properties rather than the raw request ones.
            final TopicSpecification specification = topicRemovalPolicyServices.prepareSpecification(path, request.getTopicSpecification(), session.getSessionId());
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // Values are validated only when VALIDATE_VALUES parses as true. Boolean.parseBoolean
            // gives false for null or any text other than "true" in any case, so an absent
            // property skips validation.
            final String validate = specification.getProperties().get("VALIDATE_VALUES");
            if (Boolean.parseBoolean(validate)) {
                validateValue(specification, request.getValue());
            }

            // Only the second element of the pair from addTopicAsync reaches the client. Failures
            // of this future are reported through bind, not through the catch blocks below.
            // An argument that the add rejects fails its future, and is invalid data too.
            final CompletionStage<TopicControl.AddTopicResult> resultFuture = topicServices.addTopicAsync(path, OperationType.APPLICATION, specification, request.getConstraint(), request.getValue())
                .thenApply(Pair::getSecond)
                .exceptionally(TopicServices::invalidDataIfArgumentRejected);
            callback.bind(resultFuture);
        } catch (final InvalidDataException e) {
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
        } catch (final TopicAddSpecificationException e) {
            callback.fail(e.toErrorReason(), e.getMessage());
        } catch (final IllegalArgumentException ex) {
            callback.fail(ErrorReason.INVALID_DATA, ex.getMessage());
        }
    }

    /**
     * @throws InvalidDataException if {@code value} is not of the topic type.
     */
    private void validateValue(TopicSpecification spec, IBytes value) throws InvalidDataException {
        TopicType topicType;
        // A time series topic is checked against its event value type, named by
        // TIME_SERIES_EVENT_VALUE_TYPE, not against the time series type itself.
        if (spec.getType() == TopicType.TIME_SERIES) {
            final String eventTypeName = spec.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");
            topicType = DataTypesImpl.toTopicType(eventTypeName);
        } else {
            topicType = spec.getType();
        }

        final DataType<?> dataType = typeToDataType.get(topicType);
        validateValue(dataType, value);
    }

    /**
     * Validate a raw value using a specific data type.
     *
     * @param <V> The value type to which the data type applies.
     *
     * @param dataType the data type to use.
     * @param binaryValue the value to validate.
     *
     * @throws InvalidDataException if the value is not valid for the type.
     */
    private static <V> void validateValue(DataType<V> dataType, IBytes binaryValue) throws InvalidDataException {
        // An InvalidDataException thrown here is reported to the client by safeOnRequest as
        // INVALID_DATA.
        dataType.validate(binaryValue);
    }
}
