package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A TopicMessageFormat that converts topic messages to MQTT PUBLISH packets.
 */
@Immutable
public final class MQTTTopicMessageFormat implements TopicMessageFormat {
    private static final Logger LOG = I18nLogger.getLogger(MQTTTopicMessageFormat.class);

    @Override
    public Type getType() {
        return Type.MQTT;
    }

    @Override
    public TopicMessage apply(TopicMessage original) {
        MessageMultiplexerTopic mt = original.getTopic();
        // For any message type other than 4 the original is not converted; the topic's latest
        // value is rendered through this format instead.
        if (original.getMessageType() != 4) {
            return mt.getLoadMessages().latestValue().messageFor(this);
        } else {
            byte[] value = original.getValueOrDelta();
            InternalTopicSpecification<?> topicSpecification = mt.getTopicSpecification();
            // JSON, INT64 and DOUBLE share the JSON path, so their packets carry the
            // application/json content type.
            switch (topicSpecification.getType()) {
            case JSON:
                return createJsonTopicMessage(mt, value, topicSpecification.getDataType());
            case INT64:
                return createJsonTopicMessage(mt, value, topicSpecification.getDataType());
            case DOUBLE:
                return createJsonTopicMessage(mt, value, topicSpecification.getDataType());
            case STRING:
                return createUTF8TopicMessage(mt, value, topicSpecification.getDataType());
            case BINARY:
                // MQTT payload format for BINARY is an opaque byte string.
                return createBinaryTopicMessage(mt, value);
            case TIME_SERIES:
                // Only the event's value is published; the other event fields are dropped.
                byte[] eventValue = timeSeriesValue(value);
                DataType<?> valueDataType = topicSpecification.getTimeSeriesValueDataType();
                switch (valueDataType.getTypeName()) {
                    case "binary":
                        // byte [] becomes binary
                        return createBinaryTopicMessage(mt, eventValue);
                    case "string":
                        // string is UTF-8 encoded
                        return createUTF8TopicMessage(mt, eventValue, valueDataType);
                    default:
                        // json, int64, double are UTF-8 encoded
                        return createJsonTopicMessage(mt, eventValue, valueDataType);
                }

            default:
                // A topic type with no MQTT mapping fails hard rather than publishing an empty
                // payload.
                throw new AssertionError(mt);
            }
        }
    }

    /**
     * Converts the stored value to UTF-8 text; throws InvalidDataException if the value cannot be
     * read that way.
     */
    private static byte[] jsonStringBytes(byte[] rawValue, DataType<?> dataType) {
        return dataType.readAs(MQTTUTF8.class, rawValue).toByteArrayInternal();
    }

    private static TopicMessage createUTF8TopicMessage(MessageMultiplexerTopic mt, byte[] rawValue,
            DataType<?> dataType) {
        // String is UTF-8 encoded.
        byte[] cborValue = rawValue;
        // The raw value stays as the message's stored value; only the payload is the converted
        // text.
        try {
            byte[] jsonString = jsonStringBytes(rawValue, dataType);
            return createTopicMessage(mt, cborValue, jsonString, true, null);
        } catch (InvalidDataException e) {
            // If the value could not be converted, use it as bytes instead.
            if (LOG.isWarnEnabled()) {
                LOG.warn("MQTT_UTF8_CONVERSION_FAILED", mt.getTopicSpecification().getType(), mt.getPath());
            }
            // The fallback is a binary packet with no format indicator, so clients receive the raw
            // bytes.
            return createBinaryTopicMessage(mt, cborValue);
        }
    }

    private static TopicMessage createJsonTopicMessage(MessageMultiplexerTopic mt, byte[] rawValue,
            DataType<?> dataType) {
        // JSON is UTF-8 encoded.
        byte[] cborValue = rawValue;
        try {
            byte[] jsonString = jsonStringBytes(rawValue, dataType);
            return createTopicMessage(mt, cborValue, jsonString, true, "application/json");
        } catch (InvalidDataException e) {
            // If the value could not be converted, use it as bytes instead.
            if (LOG.isWarnEnabled()) {
                LOG.warn("MQTT_UTF8_CONVERSION_FAILED", mt.getTopicSpecification().getType(), mt.getPath());
            }
            return createBinaryTopicMessage(mt, cborValue);
        }
    }

    private static TopicMessage createBinaryTopicMessage(MessageMultiplexerTopic mt, byte[] cborValue) {
        return createTopicMessage(mt, cborValue, cborValue, false, null);
    }

    /**
     * Builds a complete PUBLISH packet: fixed header, topic name, properties, then payload. No
     * packet identifier is written.
     */
    private static TopicMessage createTopicMessage(MessageMultiplexerTopic mt, byte[] cborValue, byte[] payloadValue,
            boolean isUtf8, String contentType) {
        String path = mt.getPath();
        int pathLength = MQTTCodec.stringLength(path);
        // The content type property is emitted only when its encoded length is nonzero. The +3
        // covers the identifier byte and the 2-byte length prefix.
        int contentTypeLength = contentType != null ? MQTTCodec.stringLength(contentType) : 0;

        // The property length is written before the properties, so it is calculated in advance.
        int propertyLength =
            (isUtf8 ? 2 : 0) // Format is only emitted if it is a UTF-8 packet
            + (contentTypeLength > 0 ? contentTypeLength + 3 : 0) // Content type is only emitted if present.
            ;

        // Variable header is topic and properties, followed by the payload.
        int remainingLength = 2 + pathLength + MQTTCodec.variableByteIntegerLength(propertyLength) + propertyLength
                + payloadValue.length; // payload

        // Sized exactly, and bb.array() returns the whole backing array. An undercount throws
        // BufferOverflowException; an overcount leaves trailing zero bytes in the packet. Example:
        // the stringLength of "a/b" is 3 and of "application/json" is 16. With UTF-8 and a 10-byte
        // payload, propertyLength = 2 + 19 = 21, remainingLength = 2 + 3 + 1 + 21 + 10 = 37, and
        // the buffer is 1 + 1 + 37 = 39.
        ByteBuffer bb =
            ByteBuffer.allocate(1
                                    + MQTTCodec.variableByteIntegerLength(remainingLength)
                                    + remainingLength);

        bb.put(MQTTPacketType.PUBLISH.toByte());
        MQTTCodec.writeVariableByteInteger(bb, remainingLength);

        MQTTCodec.writeString(bb, pathLength, path);
        MQTTCodec.writeVariableByteInteger(bb, propertyLength); // property length.
        // Properties must be written exactly as counted in propertyLength.
        if (isUtf8) {
            bb.put(Property.PAYLOAD_FORMAT_INDICATOR.toByte());
            // Value 1 marks the payload as UTF-8 text.
            bb.put((byte) 0x01);
        }
        if (contentTypeLength > 0) {
            bb.put(Property.CONTENT_TYPE.toByte());
            MQTTCodec.writeString(bb, contentTypeLength, contentType);
        }
        bb.put(payloadValue);

        return TopicMessage.create((byte) 36, mt, cborValue, bb.array());
    }

    private static byte[] timeSeriesValue(byte[] eventBytes) {
        // eventBytes is a time series event; extract just its value as an array of bytes.
        return TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(eventBytes).value().toByteArrayInternal();
    }

    /**
     * Every call throws, so callers must never request a delta from this format.
     */
    @Override
    public TopicMessage createDeltaMessage(MessageMultiplexerTopic topic, IBytes delta) {
        // There is no concept of a delta message in MQTT
        throw new UnsupportedOperationException();
    }
}
