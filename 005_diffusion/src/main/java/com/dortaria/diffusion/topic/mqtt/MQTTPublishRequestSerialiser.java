/*
 * Turns an MQTT publish request into a stream and back. readUnchecked repeats write's steps one
 * for one, because the fields are read one after another from the stream. Changing the order on
 * only one side would misread the format byte and every field after it.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MQTTPublishRequest}: the topic name, the payload format, then the
 * payload.
 */
@Immutable
@CommandSerialiser(spec = "mqtt-publish-request", valueType = MQTTPublishRequest.class)
public final class MQTTPublishRequestSerialiser extends AbstractSerialiser<MQTTPublishRequest> {

    @Override
    public void write(OutputStream out, MQTTPublishRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicName());
        EncodedDataCodec.writeByte(out, value.getPayloadFormat());
        EncodedDataCodec.writeByteArray(out, value.getPayload());
    }

    @Override
    protected MQTTPublishRequest readUnchecked(InputStream in) throws IOException {
        // Kept as locals so the topic name is clearly read before the format byte, and the payload
        // is read last.
        final String topicName = EncodedDataCodec.readString(in);
        final byte payloadFormat = EncodedDataCodec.readByte(in);
        return new MQTTPublishRequest(topicName, payloadFormat, EncodedDataCodec.readByteArray(in));
    }
}
