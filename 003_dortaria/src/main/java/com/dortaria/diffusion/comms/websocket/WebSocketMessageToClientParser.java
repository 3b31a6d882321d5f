/*
 * Decodes a single WebSocket frame held in a ByteBuffer into a client-side message. It reads the
 * leading type byte, reduces it to a standard type for the switch, builds the matching message,
 * then stores the raw byte back on the result. Topic-bearing types wrap the buffer in a
 * WebSocketTopicMessage together with the shared alias map, while small control types are decoded
 * as text by the private helpers. Failures inside the switch surface as a MessageChannelException
 * with PROTOCOL_ERROR, and callers must pass frames one at a time because parseMessages always
 * throws.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.CancelFragmentedMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.CredentialsRejectedMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.DeltaMessageAck;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicLoadMessageAck;
import com.dortaria.diffusion.message.TopicStatusMessage;
import com.dortaria.diffusion.message.WebSocketTopicMessage;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Parser which is able to read bytes from a WebSocket converting them to Message objects.
 */
public class WebSocketMessageToClientParser implements MessageParser {

    /**
     * Shared by every WebSocketTopicMessage built here, so an alias is resolved with the same map
     * whichever frame it appears in.
     */
    private final TopicAliasMap theTopicAliasMap;

    /**
     * Constructor.
     *
     * @param topicAliasMap The map used to resolve topic aliases when they are encountered in incoming messages.
     */
    public WebSocketMessageToClientParser(TopicAliasMap topicAliasMap) {
        this.theTopicAliasMap = topicAliasMap;
    }

    /**
     * Not supported by this parser.
     *
     * @throws MessageChannelException always
     */
    @Override
    public List<ChannelMessage> parseMessages(Object source) throws MessageChannelException {
        throw new MessageChannelException(
            "Unsupported method",
            MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    @Override
    public ChannelMessage parseMessage(Object source) throws MessageChannelException {
        MessageImpl message = null;
        // The cast, the rewind and the type-byte read sit outside the try, so a non-ByteBuffer
        // source or an empty buffer fails with its own runtime exception rather than a
        // MessageChannelException.
        ByteBuffer buffer = (ByteBuffer) source;
        // Rewinds so the type byte is read whatever position the buffer was left at; after get()
        // the buffer is at position 1, where the helpers and WebSocketTopicMessage read the rest.
        buffer.position(0);
        byte rawType = buffer.get();
        // Only the standard type drives the switch; rawType, with whatever bits
        // getStandardMessageType removed, is still what the topic messages and setMessageType
        // receive.
        byte messageType = FragmentedMessageHelper.getStandardMessageType(rawType);
        try {
            switch (messageType) {
            case 20:
                message = new TopicLoadMessage(new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            case 21:
                message = new DeltaMessage(new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            case 30:
                message = new TopicLoadMessageAck(new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            case 31:
                message = new DeltaMessageAck(new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            case 34:
                message = new FetchReplyMessage(new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            case 27:
                // The body of the buffer is not read for this type.
                message = new CredentialsRejectedMessage(new Credentials("", ""));
                break;
            case 32:
                message = createAckMessage(buffer);
                break;
            case 24:
                message = createServerPingMessage(buffer);
                break;
            case 25:
                message = createClientPingMessage(buffer);
                break;
            case 28:
                message = new AbortNotificationMessage();
                break;
            case 29:
                message = new CloseRequestMessage();
                break;
            case 48:
                message = createCancelFragmentedMessage(buffer);
                break;
            case 35:
                message = createTopicStatusMessage(buffer);
                break;
            case 40:
                message = new CommandLoadMessage(new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            case 41:
                message = new CommandNotificationMessage(
                        new WebSocketTopicMessage(rawType, buffer, theTopicAliasMap));
                break;
            default:
                // Thrown inside the try, so an unknown type is wrapped and reported as a protocol
                // error like any other construction failure.
                throw new DiffusionException("Unrecognised message type " + messageType);
            }
        } catch (Exception ex) {
            throw new MessageChannelException(
                    "Unable to parse Web Socket message from buffer",
                    ex,
                    MessageChannelClosedReason.PROTOCOL_ERROR);
        }
        // Stores the raw byte rather than the standard type, so the message keeps the exact type
        // byte that arrived.
        message.setMessageType(rawType);
        return message;
    }


    private static CancelFragmentedMessage createCancelFragmentedMessage(ByteBuffer buffer) throws MessageException {
        // Decodes the bytes after the type byte with the platform default charset and drops the
        // last character as a terminator, so a body of "abc" plus one terminator yields "abc"; an
        // empty body makes substring throw, which parseMessage wraps.
        String correlationId = new String(MessageUtils.getRemaining(buffer));
        return new CancelFragmentedMessage(correlationId.substring(0, correlationId.length() -1));
    }

    private static AckMessage createAckMessage(ByteBuffer buffer) throws MessageException {
        String ackID = new String(MessageUtils.getRemaining(buffer));
        return new AckMessage(ackID.substring(0, ackID.length() - 1));
    }

    private static ServerPingMessageImpl createServerPingMessage(ByteBuffer buffer) throws MessageException {
        String data = new String(MessageUtils.getRemaining(buffer));
        // Expects two delimited fields: a long followed by an int whose final character is
        // dropped, so "123", delimiter, "45" and a terminator give 123 and 45; a missing field or
        // non-numeric text throws and is wrapped by the caller.
        String[] headers = data.split(Message.FIELD_DELIMITER_STRING);
        return new ServerPingMessageImpl(
                Long.parseLong(headers[0]),
                Integer.parseInt(headers[1].substring(0, headers[1].length() - 1)));
    }

    private static ClientPingMessageImpl createClientPingMessage(ByteBuffer buffer) throws MessageException {
        String data = new String(MessageUtils.getRemaining(buffer));
        // The whole body minus its final character must parse as one long.
        return new ClientPingMessageImpl(Long.parseLong(data.substring(0, data.length() - 1)));
    }

    private static TopicStatusMessage createTopicStatusMessage(ByteBuffer buffer) throws MessageException {

        String data = new String(MessageUtils.getRemaining(buffer));

        String[] headers = data.split(Message.FIELD_DELIMITER_STRING);

        // Only the text before the first "!" is used as the topic name, so "a/b!x" gives "a/b".
        String[] topicData = headers[0].split("!");

        TopicStatus status = null;

        // Any second field other than the REMOVED code, after trimming, is treated as ACTIVE, and
        // a missing second field throws.
        if (TopicStatus.REMOVED.getCode().equals(headers[1].trim())) {
            status = TopicStatus.REMOVED;
        } else {
            status = TopicStatus.ACTIVE;
        }

        TopicStatusMessage topicStatusMessage = new TopicStatusMessage(topicData[0], status);

        return topicStatusMessage;
    }
}
