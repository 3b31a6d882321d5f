/*
 * Applies a message published over MQTT to the topic at the given path, either updating an
 * existing topic or creating one. When the topic tree has a Topic at the path, update checks that
 * the current principal holds UPDATE_TOPIC on the path or is authorised by the topic itself. It
 * then picks the topic's value data type, converts the raw payload into CBOR bytes and sets them.
 * When there is no Topic, autoCreateAndSet picks a JSON, string or binary topic from the MQTT
 * payload format and asks TopicServices to add it under a NoTopic constraint, with the converted
 * bytes as its value. A creation that has already failed on that constraint means another topic
 * got there first, so the publish is retried against it.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraints.NoTopic;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.binary.impl.BinaryImpl;
import com.dortaria.diffusion.datatype.primitive.impl.CborCodec;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * Implementation of {@link MQTTTopicUpdateServices}.
 */
public final class MQTTTopicUpdateServicesImpl implements MQTTTopicUpdateServices {

    /**
     * Used only for payload conversion warnings, each given the topic type, the path and the
     * problem text.
     */
    private static final Logger LOG = I18nLogger.getLogger(MQTTTopicUpdateServicesImpl.class);

    /**
     * The single permission that update checks against the topic path; holding it lets a caller
     * update even when the topic itself does not authorise the principal.
     */
    private static final ImmutableEnumSet<PathPermission> UPDATE_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    /**
     * Specifications for auto-created topics, chosen by payload format: JSON for JSON payloads,
     * STRING for UTF8 payloads and BINARY for any other format.
     */
    private static final TopicSpecification BINARY_TOPIC_SPECIFICATION =
            new TopicSpecificationImpl(TopicType.BINARY);
    private static final TopicSpecification JSON_TOPIC_SPECIFICATION =
            new TopicSpecificationImpl(TopicType.JSON);
    private static final TopicSpecification STRING_TOPIC_SPECIFICATION =
            new TopicSpecificationImpl(TopicType.STRING);

    /**
     * topicServices creates missing topics, dataTypes supplies the JSON codec, topicTree finds
     * existing topics and authorisation checks path permissions.
     */
    private final TopicServices topicServices;
    private final DataTypes dataTypes;
    private final TopicTree topicTree;
    private final Authorisation authorisation;

    /**
     * Constructor.
     *
     * @param topicServices for auto-creation.
     * @param dataTypes for JSON decoding.
     * @param topicTree for topic lookup
     * @param authorisation for topic access security checks.
     */
    public MQTTTopicUpdateServicesImpl(
            TopicServices topicServices,
            DataTypes dataTypes,
            TopicTree topicTree,
            Authorisation authorisation) {
        this.topicServices = topicServices;
        this.dataTypes = dataTypes;
        this.topicTree = topicTree;
        this.authorisation = authorisation;
    }

    /**
     * Looks the path up first and updates when a Topic is there, otherwise tries to create one.
     * The retry on UnsatisfiedConstraintException happens only if the creation stage has already
     * failed when checked here; a stage that fails later is returned as it is. Each retry repeats
     * the lookup, so a topic added in between is then updated.
     */
    @Override
    public CompletionStage<?> applyMQTTPublish(
            String topicName,
            MQTTPayloadFormat payloadFormat,
            byte[] payload) {
        // Returns null both when nothing is at the path and when the node there is not a Topic, so
        // both cases go to auto-creation.
        final Topic topic = topicTree.findTopic(topicName);
        if (topic != null) {
            return update(topic, payload);
        }
        else {
            final CompletionStage<?> addAndSetResult = autoCreateAndSet(topicName, payloadFormat, payload);
            final CompletableFuture<?> cf = addAndSetResult.toCompletableFuture();
            if (cf.isCompletedExceptionally()) {
                try {
                    // join rethrows the failure wrapped in CompletionException, which exposes the
                    // cause; any other cause falls through and the failed stage is returned
                    // unchanged.
                    cf.join();
                }
                catch (CompletionException e) {
                    // The topic appeared in the meantime, so publish to it instead
                    if (e.getCause() instanceof UnsatisfiedConstraintException) {
                        return applyMQTTPublish(topicName, payloadFormat, payload);
                    }
                }
            }
            return addAndSetResult;
        }
    }

    /**
     * Auto-creating topic if not found on publish.
     */
    private CompletionStage<?> autoCreateAndSet(
            String path,
            MQTTPayloadFormat payloadFormat,
            byte[] payload) {
        // The payload is converted before the topic is added, so a JSON payload that fails to
        // parse yields an IncompatibleTopicException and no topic is created.
        try {
            final IBytes cborPayload;
            final TopicSpecification specification;
            // The format alone decides the topic type here. For example, a JSON payload {"a":1}
            // makes a JSON topic, while any format other than JSON or UTF8 stores the bytes
            // unchanged on a binary topic.
            switch (payloadFormat) {
            case JSON:
                try {
                    cborPayload = toJSON(payload);
                }
                catch (InvalidDataException e) {
                    final String problem = e.getMessage();
                    LOG.warn("MQTT_PUBLISH_PAYLOAD_CONVERSION_FAILED", "JSON", path, problem);
                    return CompletableFutures.failedFuture(new IncompatibleTopicException(problem));
                }
                specification = JSON_TOPIC_SPECIFICATION;
                break;
            case UTF8:
                cborPayload = toString(payload);
                specification = STRING_TOPIC_SPECIFICATION;
                break;
            default:
                // Unspecified
                cborPayload = toBinary(payload);
                specification = BINARY_TOPIC_SPECIFICATION;
                break;
            }

            // NoTopic makes creation conditional on the path being free; applyMQTTPublish treats
            // an UnsatisfiedConstraintException failure as the topic having appeared.
            return topicServices.addTopicAsync(
                    path,
                    OperationType.APPLICATION,
                    specification,
                    NoTopic.get(),
                    cborPayload);
        }
        catch (AccessDeniedException e) {
            // An access denial raised while requesting creation is returned as a failed stage, the
            // same way update reports one.
            return CompletableFutures.failedFuture(e);
        }
    }

    /**
     * Checks access, then topic kind, then converts the payload; any failed check returns a failed
     * stage before setAsync is reached, so a rejected publish leaves the value unchanged.
     */
    private CompletionStage<?> update(Topic topic, byte[] payload) {
        final AuthenticatedPrincipal caller = CurrentPrincipal.currentPrincipal();
        final boolean hasUpdateAccess = authorisation.hasPathAccess(caller, UPDATE_PERMISSIONS, topic.getPath());
        // Access is granted if either check passes: the path permission or the topic's own
        // authorisation of the caller.
        if (!hasUpdateAccess && !topic.isPrincipalAuthorised(caller)) {
            return CompletableFutures.failedFuture(new AccessDeniedException());
        }

        // setAsync is reached through UniversalTopic, so any other kind of Topic is refused, with
        // its type in the message.
        if (!(topic instanceof UniversalTopic)) {
            return CompletableFutures.failedFuture(
                    new IncompatibleTopicException(
                            "Can't publish MQTT payload to topic of type " + topic.getTopicType()));
        }
        final UniversalTopic universalTopic = (UniversalTopic) topic;

        final DataType<?> dataType;
        // For a time series topic the payload is converted to its value data type, not to the data
        // type from its specification.
        if (universalTopic instanceof TimeSeriesTopic) {
            dataType = ((TimeSeriesTopic) universalTopic).getValueDataType();
        }
        else {
            dataType = universalTopic.getTopicSpecification().getDataType();
        }

        final IBytes bytes;
        try {
            bytes = convertMQTTPayload(dataType, payload);
        }
        catch (InvalidDataException | IllegalArgumentException e) {
            // Skips gathering the log arguments when warnings are off.
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        "MQTT_PUBLISH_PAYLOAD_CONVERSION_FAILED",
                        topic.getTopicType(),
                        topic.getPath(),
                        e.getMessage());
            }
            return CompletableFutures.failedFuture(
                    new IncompatibleTopicException(
                            "Failed to convert MQTT payload for topic of type "
                                    + topic.getTopicType()));
        }

        return universalTopic.setAsync(OperationType.APPLICATION, bytes);
    }

    /**
     * Convert a message published over MQTT to a binary that Diffusion can store on an existing topic.
     *
     * <p>The MQTT payload is decoded based on the topic's data type and converted from UTF8 or raw
     * binary to a CBOR binary.
     */
    /* package */ IBytes convertMQTTPayload(
            DataType<?> dataType,
            byte[] mqttPayload) {
        // Dispatches on the data type's name. For example, for int64 the payload text 42 is parsed
        // to 42L and encoded as a CBOR integer. Names other than the five listed throw
        // IllegalArgumentException, which update turns into an IncompatibleTopicException.
        switch (dataType.getTypeName()) {
        case "binary":
            return toBinary(mqttPayload);
        case "string":
            return toString(mqttPayload);
        case "double":
            return toDouble(mqttPayload);
        case "int64":
            return toInt64(mqttPayload);
        case "json":
            return toJSON(mqttPayload);
        default:
            throw new IllegalArgumentException("Can't convert MQTT payload to " + dataType);
        }
    }

    /**
     * Binary is already in the right form, so just return it.
     */
    private static IBytes toBinary(byte[] mqttPayload) {
        // The whole array from offset 0 is wrapped as a binary value; an empty payload gives an
        // empty binary.
        return IBytes.toIBytes(new BinaryImpl(mqttPayload, 0, mqttPayload.length));
    }

    private static IBytes toString(byte[] mqttPayload) {
        // Diffusion only stores native Java "String" which is encoded in CBOR as UTF8 anyway.
        final String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        return encode(out -> CborCodec.encodeString(out, s));
    }

    private static IBytes toDouble(byte[] mqttPayload) {
        final String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        // Accepts any text Double.parseDouble accepts, such as 3.5, 1e3 or NaN, and the parser
        // trims surrounding whitespace; an empty payload throws NumberFormatException.
        final double v = Double.parseDouble(s);
        return encode(out -> CborCodec.encodeDouble(out, v));
    }

    private static IBytes toInt64(byte[] mqttPayload) {
        final String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        // Long.parseLong takes decimal text with an optional sign and no whitespace or decimal
        // point, so 42 works but 42.0, or 42 followed by a newline, throws NumberFormatException.
        final long v = Long.parseLong(s);
        return encode(out -> CborCodec.encodeInteger(out, v));
    }

    private IBytes toJSON(byte[] mqttPayload) {
        // The bytes are decoded as UTF-8 text before JSON parsing, so the payload must be UTF-8
        // encoded JSON.
        final String s = CharsetUtils.bytesUTF8ToString(mqttPayload);
        return IBytes.toIBytes(dataTypes.json().fromJsonString(s));
    }

    /**
     * Encode a value to CBOR bytes immediately.
     */
    private static IBytes encode(
            final LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<IBytesOutputStream, IOException> encoder) {
        // Each of the string, double and int64 helpers passes a lambda that writes a single CBOR
        // value into this stream.
        final IBytesOutputStream stream = IBytesOutputStreamImpl.forThread();
        try {
            encoder.accept(stream);
        }
        catch (IOException e) {
            // Should never happen since it's memory only.
            throw new AssertionError(e);
        }
        return ArrayIBytes.toArrayIBytes(stream.toIBytes());
    }
}
