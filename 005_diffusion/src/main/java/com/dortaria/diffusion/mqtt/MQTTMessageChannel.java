/*
 * Decodes MQTT control packets arriving on a network channel into calls on the session's MQTT
 * listener, and encodes queued outbound MQTT messages into write buffers. Input enters through
 * handleInput, which runs processBuffer under the session security context. processBuffer loops
 * over processOnePacket, which reads the fixed header, enforces the inbound size limit and passes
 * the body to a handler chosen by packet type. A protocol violation becomes an mqttDisconnect with
 * a reason code plus a close ReadControl, so parsing stops at the first bad packet. Output goes
 * through doSendMessages, which drops messages larger than the client's maximum packet size and
 * packs as many of the rest as fit into one buffer before calling writeBuffer.
 */
package com.dortaria.diffusion.mqtt;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;
import static com.dortaria.diffusion.message.MessageChannelListener.SendResult.MESSAGES_PENDING;
import static com.dortaria.diffusion.message.MessageChannelListener.SendResult.QUEUE_DRAINED;
import static com.dortaria.diffusion.mqtt.DisconnectReason.MALFORMED_PACKET;
import static com.dortaria.diffusion.mqtt.DisconnectReason.PACKET_TOO_LARGE;
import static com.dortaria.diffusion.mqtt.DisconnectReason.PROTOCOL_ERROR;
import static com.dortaria.diffusion.mqtt.DisconnectReason.QOS_NOT_SUPPORTED;
import static com.dortaria.diffusion.mqtt.DisconnectReason.RETAIN_NOT_SUPPORTED;
import static com.dortaria.diffusion.mqtt.DisconnectReason.SHARED_SUBSCRIPTIONS_NOT_SUPPORTED;
import static com.dortaria.diffusion.mqtt.DisconnectReason.SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED;
import static com.dortaria.diffusion.mqtt.DisconnectReason.TOPIC_ALIAS_INVALID;
import static com.dortaria.diffusion.mqtt.MQTTPacketType.PUBLISH;
import static com.dortaria.diffusion.mqtt.MQTTPacketType.SUBSCRIBE;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageChannelListener.SendResult;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MQTTListener;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ReadChannelHandlerMessageChannel;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * MQTT channel.
 *
 */
public class MQTTMessageChannel extends ReadChannelHandlerMessageChannel {

    private static final Logger LOG = I18nLogger.getLogger(MQTTMessageChannel.class);
    /**
     * Outbound limit checked by canSend: a queued message whose mqttSize exceeds it is discarded
     * rather than sent.
     */
    private final int clientMaximumPacketSize;
    /**
     * Inbound limit compared with the whole packet length, fixed header included; a larger packet
     * gets a PACKET_TOO_LARGE disconnect.
     */
    private final int maximumMessageSize;

    /**
     * Constructor.
     */
    public MQTTMessageChannel(
        final NetworkChannel channel,
        final ConnectionInfo connectionInfo,
        final int outputBufferSize,
        final int clientMaximumPacketSize,
        final int maximumMessageSize,
        final MessageChannelMultiplexerClient multiplexerClient,
        final ServerSessionMessageChannelListener listener) {

        super(
            channel,
            connectionInfo,
            outputBufferSize,
            multiplexerClient,
            listener);

        this.clientMaximumPacketSize = clientMaximumPacketSize;
        this.maximumMessageSize = maximumMessageSize;
    }

    /**
     * @return the listener as an MQTT listener, if it is one, otherwise a null-object
     */
    private MQTTListener mqttListener() {
        // Any listener type may be installed, so a non-MQTT one is replaced by NULL_LISTENER and
        // callers never need a null or type check.
        final MessageChannelListener listener = getListener();
        return listener instanceof MQTTListener
            ? (MQTTListener) listener
            : MQTTListener.NULL_LISTENER;
    }

    @Override
    public final ReadControl handleInput(final ByteBuffer in) throws IOException {
        // Try-with-resources restores the previous authentication when processing ends, whether it
        // returns normally or throws.
        try (RestoreAuthentication restore = mqttListener().withSessionSecurityContext()) {
            return processBuffer(in, 0);
        }
    }

    /**
     * Process the given buffer of bytes,
     * also given an overhead to add to the logging of received bytes.
     *
     * @return the {@link ReadControl} for further processing.
     */
    public ReadControl processBuffer(final ByteBuffer in, final int overhead) throws IOException {
        // start marks where this call's bytes begin; lastComplete advances only past whole
        // packets, so the logged byte count covers complete packets only.
        final int start = in.position();
        int lastComplete = start;
        int messageCount = 0;
        int billedMessageCount = 0;

        final MessageChannelListener listener = getListener();

        try {
            while (in.hasRemaining()) {
                final ReadControl packetResult = processOnePacket(in);
                // A partial or close result returns at once; the finally block still logs the
                // packets already handled in this call.
                if (packetResult != READ_CONTROL.complete()) {
                    return packetResult;
                }
                final int end = in.position();
                ++messageCount;
                // Cost is billed per packet from its own byte length: a packet spanning positions
                // 0 to 40 adds Message.billedCostCalculation(40).
                billedMessageCount += Message.billedCostCalculation(end - lastComplete);
                lastComplete = end;
            }
        }
        finally {
            // Logging is in finally so it also happens on partial, close or an IOException.
            logReceived(
                listener,
                messageCount,
                billedMessageCount,
                (lastComplete - start) + overhead,
                in);
        }

        return READ_CONTROL.complete();
    }


    /**
     * Read and process one MQTT packet.
     *
     * @return the {@link ReadControl} for further processing.
     */
    private ReadControl processOnePacket(final ByteBuffer in) throws IOException {
        try {
            final int start = in.position();
            final byte header;
            final MQTTPacketType packetType;
            final int end;
            try {
                header = in.get();
                packetType = MQTTPacketType.fromByte(header);
                // The remaining length counts the bytes after the fixed header, so end is an
                // absolute position: header at 0 and a one-byte length of 10 leave the position at
                // 2, giving end 12 and length 12.
                final int remainingLength = MQTTCodec.readVariableByteInteger(in);
                end = in.position() + remainingLength;
                final int length = end - start;
                // The size is checked before availability, so an oversized packet is rejected at
                // once instead of waiting for its bytes to arrive.
                if (length > maximumMessageSize) {
                    LOG.debug(
                        "MQTT packet of {} bytes exceeds maximum message size ({}), disconnecting {}",
                        length,
                        maximumMessageSize,
                        this);
                    mqttListener().mqttDisconnect(PACKET_TOO_LARGE);
                    return READ_CONTROL.close();
                }
                // The body is not fully buffered: the packet is moved to the front of the buffer
                // by compacting from its start, so the next read appends to it.
                if (end > in.limit()) {
                    in.position(start);
                    in.compact();
                    return READ_CONTROL.partial();
                }
            }
            catch (final BufferUnderflowException e) {
                // Not enough bytes for the fixed header.
                // Reset the buffer and report a partial packet
                in.position(start);
                // Compacting from the packet start keeps the header bytes so the whole packet is
                // parsed again once more data arrives.
                in.compact();
                return READ_CONTROL.partial();
            }

            // From here the whole packet lies in the buffer, and the handler reads from just after
            // the fixed header up to end.
            return processPacketBody(in, header, packetType, end);
        }
        catch (final MQTTMalformedPacketException e) {
            LOG.debug("Failed to parse MQTT message for {}", this, e);
            mqttListener().mqttDisconnect(MALFORMED_PACKET);
            return READ_CONTROL.close();
        }
    }

    /**
     * Process packet body.
     *
     * @return the {@link ReadControl} for further processing.
     */
    private ReadControl processPacketBody(
        final ByteBuffer in,
        final byte header,
        final MQTTPacketType packetType,
        final int end) throws MQTTMalformedPacketException {

        try {
            switch (packetType) {
            case DISCONNECT:
                processDisconnect(in, end);
                break;
            case PINGREQ:
                processPing(in, end);
                break;
            case SUBSCRIBE:
                processSubscribe(in, end);
                break;
            case UNSUBSCRIBE:
                processUnsubscribe(in, end);
                break;
            case PUBLISH:
                // Only PUBLISH uses the low nibble, which holds its DUP, QoS and RETAIN flags; for
                // the other types fromByte has already checked it against the expected reserved
                // bits.
                processPublish(in, header & 0x0f, end);
                break;
            default:
                /*
                 * Other packet types have no business being sent by MQTT clients.
                 */
                throw new DisconnectException(
                        PROTOCOL_ERROR,
                        "Unsupported packet type " + packetType);
            }
            return READ_CONTROL.complete();
        }
        catch (final BufferUnderflowException e) {
            /*
             * A field of the packet extended beyond the available bytes.
             */
            LOG.debug("Failed to read packet within declared remaining length for {}", this);
            // The declared remaining length fitted in the buffer, so running out of bytes here
            // means a field inside the packet claimed more than the packet holds.
            mqttListener().mqttDisconnect(MALFORMED_PACKET);
            return READ_CONTROL.close();
        }
        catch (final DisconnectException e) {
            LOG.debug("Failed to handle MQTT message for {}", this, e);
            // Each handler's rule violation carries its own reason code, which becomes the reason
            // sent with the disconnect.
            mqttListener().mqttDisconnect(e.getReason());
            return READ_CONTROL.close();
        }
    }

    /**
     * Called by each handler after reading every field; reading fewer or more bytes than the
     * declared remaining length makes the packet malformed.
     */
    private static void checkRemainingLength(final ByteBuffer in, final int end) throws MQTTMalformedPacketException {
        if (in.position() != end) {
            throw new MQTTMalformedPacketException("Incorrect remaining length");
        }
    }

    private void processDisconnect(final ByteBuffer in, final int end) throws MQTTMalformedPacketException {
        /*
         * Read disconnect reason if present.
         */
        final byte disconnectCode;
        // Remaining length 0 gives code 0; length 1 gives just the reason code; anything longer
        // also has a property length, and those properties are skipped unread.
        if (end > in.position()) {
            disconnectCode = in.get();
            // A remaining length of one means no property length was sent: no properties.
            final int propertiesLength = end > in.position() ? MQTTCodec.readVariableByteInteger(in) : 0;
            skip(in, propertiesLength);
        }
        else {
            disconnectCode = 0;
        }
        checkRemainingLength(in, end);
        LOG.debug("MQTT DISCONNECT {}", disconnectCode);
        // The channel closes with REMOTE_CLOSE_REQUESTED whatever reason code the client sent.
        close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
    }

    private void processPing(final ByteBuffer in, final int end) throws MQTTMalformedPacketException {
        // PINGREQ has no body, so the position must already equal end.
        checkRemainingLength(in, end);
        LOG.debug("MQTT PING");
        mqttListener().mqttPing();
    }

    private void processPublish(
        final ByteBuffer in, final int lowNibble, final int end) throws DisconnectException, MQTTMalformedPacketException {

        // QoS sits in bits 1 and 2 of the low nibble: a nibble of 0x3 gives (0x2 >> 1) = 1 with
        // RETAIN set, and 0x6 gives 3, which is malformed.
        final int qos = (lowNibble & 0x6) >> 1;
        if (qos == 3) {
            throw new MQTTMalformedPacketException("Bad QoS");
        }
        // QoS 2 is well formed but refused with its own reason code, so only QoS 0 and 1 go on.
        if (qos > 1) {
            throw new DisconnectException(QOS_NOT_SUPPORTED);
        }

        final boolean retain = anySet(lowNibble, 0x1);
        if (retain) {
            throw new DisconnectException(RETAIN_NOT_SUPPORTED);
        }

        final String topicName = MQTTCodec.readString(in);
        // A packet identifier is only present at QoS 1; QoS 0 packets report 0.
        final short packetIdentifier = qos == 1 ? in.getShort() : 0;
        final MQTTPayloadFormat payloadFormat = processPublishProperties(in);
        // The payload is everything from the end of the properties to end; if the properties ran
        // past end the payload is empty and the length check below rejects the packet.
        final byte[] payload = new byte[Math.max(0, end - in.position())];
        in.get(payload);

        checkRemainingLength(in, end);
        LOG.debug(
            "MQTT PUBLISH {} {} {} bytes",
            topicName,
            packetIdentifier,
            payload.length);

        mqttListener().mqttPublish(topicName, qos, packetIdentifier, payloadFormat, payload);
    }

    private MQTTPayloadFormat processPublishProperties(final ByteBuffer in)
        throws MQTTMalformedPacketException, DisconnectException {

        // end here is where the property block stops, distinct from the packet end held by the
        // caller.
        final int propertiesLength = MQTTCodec.readVariableByteInteger(in);
        final int end = in.position() + propertiesLength;
        MQTTPayloadFormat rawPayloadFormat = null;
        String contentType = null;
        // Each property is an identifier byte followed by a value; ignored properties are skipped
        // with a warning and any property not listed ends the connection.
        while (in.position() < end) {
            final Property property = Property.fromByte(in.get());
            switch (property) {
            case CORRELATION_DATA:
            case MESSAGE_EXPIRY_INTERVAL:
            case RESPONSE_TOPIC:
            case USER_PROPERTY:
                skipProperty(PUBLISH, in, property);
                break;
            case PAYLOAD_FORMAT_INDICATOR:
                // A second payload format indicator or content type is a protocol error, detected
                // because the variable is no longer null.
                if (rawPayloadFormat != null) {
                    throw new RepeatedPropertyKeyException(property);
                }
                rawPayloadFormat = MQTTPayloadFormat.fromMQTTByte(in.get());
                break;
            case CONTENT_TYPE:
                if (contentType != null) {
                    throw new RepeatedPropertyKeyException(property);
                }
                contentType = MQTTCodec.readString(in);
                break;
            case TOPIC_ALIAS:
                throw new DisconnectException(
                    TOPIC_ALIAS_INVALID,
                    "Client provided topic alias but Topic Alias Maximum is 0");
            case SUBSCRIPTION_IDENTIFIER:
                throw new DisconnectException(
                    PROTOCOL_ERROR,
                    "A PUBLISH packet sent from a Client to a Server MUST NOT contain a Subscription Identifier.");
            default:
                throw new UnsupportedPropertyException(property);
            }
        }
        // A property whose value crosses the declared block end leaves the position past end and
        // is rejected here.
        if (in.position() != end) {
            throw new MQTTMalformedPacketException("Incorrect properties length");
        }

        // A JSON content type overrides the indicator: indicator 1 with content type
        // application/json still yields JSON.
        if ("application/json".equals(contentType)) {
            return MQTTPayloadFormat.JSON;
        }

        return rawPayloadFormat != null ? rawPayloadFormat : MQTTPayloadFormat.UNSPECIFIED;
    }

    private void processSubscribe(final ByteBuffer in, final int end) throws DisconnectException, MQTTMalformedPacketException {
        // A SUBSCRIBE body is a packet identifier, a property block, then one or more pairs of
        // topic filter and options byte.
        final short packetIdentifier = in.getShort();
        processSubscribeProperties(in);
        final List<String> topicFilters = new ArrayList<>();

        // The do-while reads at least one filter before comparing the position with end.
        do {
            topicFilters.add(MQTTCodec.readString(in));

            final byte options = in.get();
            // Mask 0xc0 selects bits 6 and 7 of the options byte.
            if (anySet(options, 0xc0)) {
                /*
                 * "It is a Protocol Error to set any of the bit 6-7 in the Subscription Options of
                 * the SUBSCRIBE packet to a non-zero value."
                 */
                throw new MQTTMalformedPacketException("Invalid subscription options: " + (options & 0xff));
            }
            // Bit 2 (value 4) is No Local and mask 56 covers bits 3 to 5, the retain options; both
            // are accepted but have no effect here.
            if (anySet(options, 4) && LOG.isInfoEnabled()) {
                LOG.info("MQTT_IGNORING_NO_LOCAL", getChannel());
            }
            if (anySet(options, 56) && LOG.isDebugEnabled()) {
                LOG.debug("Ignoring Retain options in MQTT subscription from {}", getChannel());
            }
        } while (in.position() < end);

        checkRemainingLength(in, end);
        LOG.debug("MQTT SUBSCRIBE {} {}", packetIdentifier, topicFilters);
        try {
            mqttListener().mqttSubscribe(packetIdentifier, topicFilters);
        }
        catch (final MQTTSharedSubscriptionsUnsupportedException e) {
            throw new DisconnectException(SHARED_SUBSCRIPTIONS_NOT_SUPPORTED);
        }
    }

    private void processSubscribeProperties(final ByteBuffer in) throws MQTTMalformedPacketException, DisconnectException {
        final int propertiesLength = MQTTCodec.readVariableByteInteger(in);
        final int end = in.position() + propertiesLength;
        // Only user properties are accepted, and they are skipped; any other property,
        // subscription identifiers included, ends the connection.
        while (in.position() < end) {
            final Property property = Property.fromByte(in.get());
            switch (property) {
            case USER_PROPERTY:
                skipProperty(SUBSCRIBE, in, property);
                break;
            case SUBSCRIPTION_IDENTIFIER:
                throw new DisconnectException(SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED);
            default:
                throw new UnsupportedPropertyException(property);
            }
        }
        // Catches a user property whose value ran past the declared property block.
        if (in.position() != end) {
            throw new MQTTMalformedPacketException("Incorrect properties length");
        }

    }

    /**
     * Logs a warning naming the property and packet type, then property.skip moves the buffer past
     * that property's value.
     */
    private void skipProperty(final MQTTPacketType packetType, final ByteBuffer in, final Property property) throws MQTTMalformedPacketException {
        if (LOG.isWarnEnabled()) {
            LOG.warn("MQTT_IGNORING_PROPERTY", property, packetType, getChannel());
        }
        property.skip(in);
    }

    private void processUnsubscribe(final ByteBuffer in, final int end) throws DisconnectException, MQTTMalformedPacketException {
        final short packetIdentifier = in.getShort();
        // UNSUBSCRIBE properties are not parsed: the whole block is skipped by its declared
        // length.
        final int propertiesLength = MQTTCodec.readVariableByteInteger(in);
        skip(in, propertiesLength);
        final List<String> topicFilters = new ArrayList<>();

        // The rest of the packet is a list of topic filter strings; the do-while reads at least
        // one.
        do {
            topicFilters.add(MQTTCodec.readString(in));
        } while (in.position() < end);

        checkRemainingLength(in, end);
        LOG.debug("MQTT UNSUBSCRIBE {} {}", packetIdentifier, topicFilters);
        mqttListener().mqttUnsubscribe(packetIdentifier, topicFilters);
    }

    /**
     * Moving the position past the limit makes ByteBuffer.position throw IllegalArgumentException,
     * which is reported as a malformed packet, e.g. a property length of 50 with 10 bytes left.
     */
    private static void skip(final ByteBuffer in, final int n) throws MQTTMalformedPacketException {
        try {
            in.position(in.position() + n);
        }
        catch (IllegalArgumentException e) {
            throw new MQTTMalformedPacketException("Malformed packet");
        }
    }

    @Override
    protected void doSendMessages(
        final MultiplexerState state, final Message firstMessage,final MessageChannelFeeder feeder,
        final long now, final MultiplexerExecutor partialWriteExecutor) {

        Message m = firstMessage;
        // Leading messages that canSend rejects are dropped one by one by peeking at the next and
        // removing it; if the queue empties, the write is marked complete and no buffer is taken.
        while (!canSend(m)) {
            m = feeder.peekMessage();
            if (m == null) {
                LOG.trace("Nothing to write");
                writeBufferComplete();
                return;
            }
            removePolled(feeder, m);
        }
        // canSend has confirmed m is an MQTTMessage, so the cast holds.
        doSendMessages(state, (MQTTMessage) m, feeder, now, partialWriteExecutor);
    }

    private void doSendMessages(
        final MultiplexerState state, final MQTTMessage firstMessage,final MessageChannelFeeder feeder,
        final long now, final MultiplexerExecutor partialWriteExecutor) {

        final int firstMessageSize = firstMessage.mqttSize();

        // The buffer is at least the configured output size but grows to fit the first message, so
        // the first message always fits.
        final ByteBuffer outputBuffer = getChannel().bufferForWriting(
            state.getDirectByteBufferPool(),
            Math.max(getOutputBufferSize(), frameSize(firstMessageSize, false)));

        writeMessage(firstMessage, firstMessageSize, outputBuffer);

        MessageLogger.appendMessage(firstMessage);

        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        final SendResult resultType;

        // Each pass peeks at the next queued message; unsendable ones are removed and skipped, and
        // the loop ends when the queue is empty or the next message does not fit.
        for (;;) {
            final Message message = feeder.peekMessage();
            if (message == null) {
                resultType = QUEUE_DRAINED;
                break;
            }
            if (!canSend(message)) {
                removePolled(feeder, message);
                continue;
            }
            final MQTTMessage mqttMessage = (MQTTMessage) message;

            final int messageSize = mqttMessage.mqttSize();
            if (frameSize(messageSize, false) > outputBuffer.remaining()) {
                // The message that did not fit was only peeked, so it stays queued for the next
                // write.
                resultType = MESSAGES_PENDING;
                break;
            }

            // A message is removed from the feeder only once it is known to fit, so nothing is
            // lost when the buffer fills.
            removePolled(feeder, mqttMessage);

            writeMessage(mqttMessage, messageSize, outputBuffer);

            MessageLogger.appendMessage(message);
            ++messageCount;
            billedMessageCount += message.billedCost();
        }

        // Flipped so writeBuffer reads from the start of the bytes just written.
        outputBuffer.flip();

        MessageLogger.logMessages(feeder, messageCount);

        // resultType tells writeBuffer whether more messages are waiting or the queue was drained.
        writeBuffer(state, outputBuffer, feeder, resultType, messageCount, billedMessageCount, now, partialWriteExecutor);
    }

    /**
     * Any message that is not an MQTTMessage raises an AssertionError rather than returning false.
     */
    private boolean canSend(final Message message) {
        if (message instanceof MQTTMessage) {
            final int mqttSize = ((MQTTMessage) message).mqttSize();
            if (mqttSize > clientMaximumPacketSize) {
                LOG.debug(
                    "Discarding {} byte message because {} has maximum packet size of {} bytes",
                    mqttSize,
                    this,
                    clientMaximumPacketSize);
                return false;
            }
            return true;
        }
        throw new AssertionError("Unexpected message:" + message);
    }

    /**
     * Return the amount of space taken in the buffer by a message.
     *
     * @param messageSize The size of the (unframed) message
     * @param forceNewFrame Ignored by this implementation.
     *
     * @return frame size in bytes
     */
    protected int frameSize(final int messageSize, final boolean forceNewFrame) {
      // No framing is added here, so the space taken equals the message size; the method is
      // protected so a subclass can add framing bytes.
      return messageSize;
    }

    /**
     * write a message to the byte buffer
     *
     * @param message The message to write
     * @param messageSize The size of the (unframed) message
     * @param buffer The ByteBuffer to write to
     */
    protected void writeMessage(final MQTTMessage message, final int messageSize, final ByteBuffer buffer) {
      // The message writes its own encoding; messageSize is not needed by this implementation.
      message.mqttWrite(buffer);
    }

    /**
     * Carries the reason code that processPacketBody passes to mqttDisconnect before closing.
     */
    private static class DisconnectException extends CheckedDiffusionException {
        private final DisconnectReason reason;

        DisconnectException(final DisconnectReason reason) {
            super("DISCONNECT " + reason);
            this.reason = reason;
        }
        DisconnectException(final DisconnectReason reason, final String message) {
            super("DISCONNECT " + reason + ": " + message);
            this.reason = reason;
        }
        public DisconnectReason getReason() {
            return reason;
        }
    }

    /**
     * Raised when a single-valued PUBLISH property appears twice; the reason is always
     * PROTOCOL_ERROR.
     */
    private static final class RepeatedPropertyKeyException extends DisconnectException {
        RepeatedPropertyKeyException(final Property key) {
            super(PROTOCOL_ERROR, key + " appears more than once");
        }
    }

    /**
     * Raised for a property not allowed in the packet being parsed, again with PROTOCOL_ERROR.
     */
    private static final class UnsupportedPropertyException extends DisconnectException {
        UnsupportedPropertyException(final Property key) {
            super(PROTOCOL_ERROR, key + " unexpected");
        }
    }

    /**
     * True if any bit of flags is set in b: anySet(0xc4, 0xc0) is true and anySet(0x04, 0xc0) is
     * false.
     */
    private static boolean anySet(final int b, final int flags) {
        return (b & flags) != 0;
    }
}
