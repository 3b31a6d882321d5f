/*
 * Turns one inbound byte buffer into a typed message object. parseMessage reads the type byte
 * through the inherited getMessageType, which also enforces header length and maximum size. It
 * reduces that byte with FragmentedMessageHelper and passes the whole buffer to the constructor of
 * the matching message class, adding the topic alias map or the time source where that class takes
 * one. Any failure, including an unknown type, reaches the caller as a MessageChannelException
 * with PROTOCOL_ERROR, and the list-returning form is refused outright.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CancelFragmentedMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageAck;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicStatusMessage;
import com.dortaria.diffusion.time.TimeSource;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Parser for messages sent to a client.
 *
 */
public class TCPMessageToClientParser extends TCPMessageParser {
    /**
     * Shared by every topic-related message this parser builds, so they all resolve against the
     * same map.
     */
    private final TopicAliasMap theTopicAliasMap;
    /**
     * Given only to the two ping message types.
     */
    private final TimeSource timeSource;

    /**
     * Constructor.
     *
     * @param timeSource
     * @param topicAliasMap
     */
    public TCPMessageToClientParser(
            TimeSource timeSource,
            TopicAliasMap topicAliasMap) {
        this.timeSource = timeSource;
        theTopicAliasMap = topicAliasMap;
    }

    @Override
    public List<ChannelMessage> parseMessages(Object source)
            throws MessageChannelException {
        // Batch parsing is refused, so callers must feed one message buffer at a time through
        // parseMessage.
        throw new MessageChannelException("Unsupported method",
                MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    @Override
    public ChannelMessage parseMessage(Object source)
            throws MessageChannelException {
        try {
            // A source that is not a ByteBuffer raises ClassCastException here, which the catch
            // below turns into a protocol error like any other failure.
            final ByteBuffer buffer = (ByteBuffer) source;

            // This throws for a buffer shorter than the static header or one whose declared length
            // is over the maximum, so no constructor below sees such input.
            final byte rawType = getMessageType(buffer);
            // The branches below compare only against the standard type returned here, never the
            // raw byte, so raw values that reduce to the same standard type take the same branch.
            final byte messageType = FragmentedMessageHelper.getStandardMessageType(rawType);
            // Dispatch on the standard wire message type code
            if (messageType == 21) {
                return new DeltaMessage(buffer, theTopicAliasMap);
            }
            else if (messageType == 20) {
                return new TopicLoadMessage(buffer, theTopicAliasMap);
            }
            else if (messageType == 36) {
                return new CommandMessage(buffer, theTopicAliasMap);
            }
            else if (messageType == 41) {
                return new CommandNotificationMessage(buffer, theTopicAliasMap);
            }
            else if (messageType == 40) {
                return new CommandLoadMessage(buffer, theTopicAliasMap);
            }
            else if (messageType == 34) {
                return new FetchReplyMessage(buffer, theTopicAliasMap);
            }
            else if (messageType == 35) {
                return new TopicStatusMessage(buffer);
            }
            else if (messageType == 24) {
                return new ServerPingMessageImpl(buffer, timeSource);
            }
            else if (messageType == 25) {
                return new ClientPingMessageImpl(buffer, timeSource);
            }
            else if (messageType == 31) {
                return new DeltaMessageAck(buffer, theTopicAliasMap);
            }
            else if (messageType == 30) {
                return new TopicLoadMessageAck(buffer, theTopicAliasMap);
            }
            else if (messageType == 32) {
                return new AckMessage(buffer);
            }
            else if (messageType == 28) {
                // This type and the close request below are built without reading the buffer, so
                // any bytes after the header are ignored.
                return new AbortNotificationMessage();
            }
            else if (messageType == 27) {
                return new CredentialsRejectedMessage(buffer);
            }
            else if (messageType == 29) {
                return new CloseRequestMessage();
            } else if (messageType == 48) {
                return new CancelFragmentedMessage(buffer);
            }
            else {
                // This exception is itself caught by the catch below and rewrapped, so callers see
                // the generic parse message with this one as its cause.
                throw new MessageChannelException(
                    "Unrecognised message type " + messageType,
                    MessageChannelClosedReason.PROTOCOL_ERROR);
            }
        }
        catch (final Exception ex) {
            // Catching Exception wraps constructor failures, cast failures and header-check
            // failures alike, always with PROTOCOL_ERROR as the close reason.
            throw new MessageChannelException(
                "Unable to parse Client message from input buffer",
                ex,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
