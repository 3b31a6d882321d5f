package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.io.IOUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base class for topic value and delta messages sent to the client.
 *
 * <p>This type cannot be directly instantiated; it uses the
 * {@link #create(byte encoding, MessageMultiplexerTopic topic, byte[] valueOrDelta, byte[] body)} method to select
 * the appropriate subclass based on the topic specification.
 *
 */
@MultiplexerOnly
public class TopicMessage implements MQTTMessage {

    /**
     * Topic ID value used when no topic ID is known.
     */
    public static final int UNKNOWN_TOPIC_ID = -1;

    /**
     * The topic ID is written as one 4-byte int by putInt and writeIntBigEndian, so this is its
     * cost in the frame.
     */
    private static final int TOPIC_ID_SERIALISATION_COST = 4;

    /**
     * The message type and encoding byte
     */
    private final byte typeAndEncoding;

    /**
     * The topic this message is about
     */
    private final MessageMultiplexerTopic topic;

    /**
     * The bytes with the new value, or delta
     */
    private final byte[] valueOrDelta;

    /**
     * All the bytes that represent this message
     */
    private final byte[] body;

    /**
     * Create a topic message. The actual type of the message will depend on the
     * priority specified in the topic's specification.
     *
     * @param typeAndEncoding the type and encoding of the message
     * @param topic the topic
     * @param valueOrDelta The bytes with the value or delta
     * @param body All the bytes that represent this message
     * @return The created message
     */
    public static TopicMessage create(
        final byte typeAndEncoding,
        final MessageMultiplexerTopic topic,
        final byte[] valueOrDelta,
        final byte[] body) {

        // Only HIGH and LOW get a subclass, and any other priority gives a plain TopicMessage. The
        // subclass type is the priority marker, so this choice is made from the topic's
        // specification every time.
        final InternalTopicSpecification.TopicPriority priority = topic.getTopicSpecification().getTopicPriority();
        if (priority == InternalTopicSpecification.TopicPriority.HIGH) {
            return new HighPriorityTopicMessage(typeAndEncoding, topic, valueOrDelta, body);
        }
        if (priority == InternalTopicSpecification.TopicPriority.LOW) {
            return new LowPriorityTopicMessage(typeAndEncoding, topic, valueOrDelta, body);
        }
        return new TopicMessage(typeAndEncoding, topic, valueOrDelta, body);
    }

    /**
     * Protected constructor.
     */
    protected TopicMessage(
        final byte typeAndEncoding,
        final MessageMultiplexerTopic topic,
        final byte[] valueOrDelta,
        final byte[] body) {

        this.typeAndEncoding = typeAndEncoding;
        this.topic = topic;
        this.valueOrDelta = valueOrDelta;
        this.body = body;
    }

    private static int headerLength(String topicPath) {
        // One byte is added for the terminator written after the path. For example, path "a/b"
        // encodes to 3 bytes, giving 4.
        return FastEncoder.utf8Length(topicPath) + 1;
    }

    /**
     * @return The message type..
     */
    public final byte getMessageType() {
        // Only bits 0 and 2 of the combined byte are kept. For example, 0x17 gives 0x05.
        return (byte) (typeAndEncoding & 0x05);
    }

    /**
     * @return The topic being updated.
     */
    public final MessageMultiplexerTopic getTopic() {
        return topic;
    }

    /**
     * @return A copy of this message for another topic.
     */
    public final TopicMessage duplicate(final MessageMultiplexerTopic topicParam) {
        // Going through create means the copy takes its priority from topicParam's specification.
        // The value and body arrays are shared with this message, not copied.
        return create(typeAndEncoding, topicParam, valueOrDelta, body);
    }

    /**
     * @return Get value or delta.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public final byte[] getValueOrDelta() {
        return valueOrDelta;
    }

    @Override
    public final int bodySize() {
        // This reports the value or delta length, not the length of the full body.
        return valueOrDelta.length;
    }

    @Override
    public final int size(ConnectionInfo connectionInfo) {
        assertNotMqtt();
        // The header part follows the same protocol test as write: 4 bytes for the topic ID from
        // v10, otherwise the path plus terminator.
        return (useProtocol10Format(connectionInfo) ? TOPIC_ID_SERIALISATION_COST : headerLength(topic.getPath()))
            + body.length;
    }

    private static boolean useProtocol10Format(ConnectionInfo connectionInfo) {
        return connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_10_VERSION);
    }

    /**
     * OR-ing 0x10 sets one flag bit without touching the others. For example, 0x05 becomes 0x15.
     * typeAndEncoding itself stays unchanged for v10 and later.
     */
    private byte protocol4TypeAndEncoding() {
        // Set bit 5 for protocols before v10
        return (byte) (typeAndEncoding | 0x10);
    }

    @Override
    public final void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        assertNotMqtt();

        if (useProtocol10Format(connectionInfo)) {
            buffer.put(typeAndEncoding); // From protocol v10 onwards the message type can be written as it is
            // With protocol v10 (and later), the topic ID is written instead of the topic path
            buffer.putInt(topic.getTopicId());
        } else {
            buffer.put(protocol4TypeAndEncoding()); // Before protocol v10, set bit 5
            // <= protocol v9> writeTopicPath
            FastEncoder.utf8Encode(topic.getPath(), buffer);
            // This is the path terminator that headerLength counts as its extra byte.
            buffer.put((byte) 1);
        }

        buffer.put(body);
        // Statistics are reported only after every byte has been put. If the buffer overflows,
        // nothing is reported.
        topic.onWriteMessage(valueOrDelta.length, body.length);
    }

    @Override
    public final void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        assertNotMqtt();

        // The order differs by version: from v12 the length comes before the type byte, and for
        // v10 and v11 it comes after. The length covers the topic ID and body, not the type byte.
        // For example, a 10-byte body gives 14.
        if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            IOUtils.writeIntBigEndian(out, body.length + TOPIC_ID_SERIALISATION_COST);
            out.write(typeAndEncoding); // From protocol v12 onwards the length is written before the message type
            IOUtils.writeIntBigEndian(out, topic.getTopicId());
        } else if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_10_VERSION)) {
            out.write(typeAndEncoding); // From protocol v10 onwards the message type can be written as it is
            IOUtils.writeIntBigEndian(out, body.length + TOPIC_ID_SERIALISATION_COST);
            IOUtils.writeIntBigEndian(out, topic.getTopicId());
        }
        else {
            out.write(protocol4TypeAndEncoding()); // Before protocol v10, set bit 5
            // Before v10 the length covers the encoded path, its terminator and the body.
            IOUtils.writeIntBigEndian(out, body.length + headerLength(topic.getPath()));
            FastEncoder.utf8Encode(topic.getPath(), out); // With <= protocol v9, the topic path is sent
            out.write((byte) 1);
        }

        out.write(body);

        topic.onWriteMessage(valueOrDelta.length, body.length);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder(100);
        builder.append(MessageTypes.getMessageTypeName(getMessageType()));
        builder.append(" topic=");
        builder.append(topic);
        builder.append(" length=");
        builder.append(valueOrDelta.length);
        return builder.toString();
    }

    /**
     * Subclass for high priority topic messages.
     */
    public static final class HighPriorityTopicMessage extends TopicMessage {

        private HighPriorityTopicMessage(
            final byte typeAndEncoding,
            final MessageMultiplexerTopic topic,
            final byte[] valueOrDelta,
            final byte[] body) {

            super(typeAndEncoding, topic, valueOrDelta, body);
        }

    }

    /**
     * Subclass for low priority topic messages.
     */
    public static final class LowPriorityTopicMessage extends TopicMessage {

        private LowPriorityTopicMessage(
            final byte typeAndEncoding,
            final MessageMultiplexerTopic topic,
            final byte[] valueOrDelta,
            final byte[] body) {

            super(typeAndEncoding, topic, valueOrDelta, body);
        }

    }

    @Override
    public int mqttSize() {
        assertIsMqtt();

        return body.length;
    }

    @Override
    public void mqttWrite(ByteBuffer out) {
        assertIsMqtt();

        out.put(body);
        // As in write, the value or delta length is passed first and the body length second.
        topic.onWriteMessage(valueOrDelta.length, body.length);
    }

    private void assertIsMqtt() {
        // These checks run only when assertions are enabled. Without them, a call on the wrong
        // kind of message is not caught here.
        assert isMqtt() : this + " typeAndEncoding=" + typeAndEncoding;
    }

    private void assertNotMqtt() {
        assert !isMqtt() : this + " typeAndEncoding=" + typeAndEncoding;
    }

    private boolean isMqtt() {
        // A message counts as MQTT only when the whole combined byte equals this value, not when a
        // single bit is set.
        return typeAndEncoding == 36;
    }
}
