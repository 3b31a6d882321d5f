/*
 * Turns one WebSocket payload, held in a ByteBuffer, into one client-side message object.
 * parseMessage reads the leading type byte, maps it through FragmentedMessageHelper and dispatches
 * on the result. Topic-bearing types wrap a WebSocketTopicMessage built over the rest of the
 * buffer with the shared alias map, while the ping, ack, status and cancel types decode the
 * remaining bytes as UTF-8 text in private helpers. A DiffusionException raised during dispatch
 * becomes a protocol-error MessageChannelException, and parseMessages always throws.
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
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A MessageParser that parses Web Socket messages sent to a client.
 *
 */
public class WebSocketMessageToClientParser implements MessageParser {

    /**
     * One SystemTime shared by all parser instances and handed to every ping message built here.
     */
    private static final TimeSource TIME = new SystemTime();
    /**
     * Passed to every WebSocketTopicMessage this parser builds, so that aliased topic messages can
     * be resolved.
     */
    private final TopicAliasMap theTopicAliasMap;

    /**
     * Create a parser.
     *
     * @param topicAliasMap A TopicAliasMap to handle parsing of aliased
     *                      messages
     */
    public WebSocketMessageToClientParser(TopicAliasMap topicAliasMap) {

        theTopicAliasMap = topicAliasMap;
    }

    @Override
    public List<ChannelMessage> parseMessages(Object thePayload)
            throws MessageChannelException {

        // Batch parsing is not offered: every call fails with a protocol-error
        // MessageChannelException, so frames must go through parseMessage one at a time.
        throw new MessageChannelException("Unsupported method",
                MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    @Override
    public ChannelMessage parseMessage(Object thePayload)
            throws MessageChannelException {

        // Every case below either assigns this or throws, so it is never null when setMessageType
        // is reached.
        MessageImpl message =
            null;

        // The payload must be a ByteBuffer; any other object fails the cast with a
        // ClassCastException, which the catch below does not convert.
        ByteBuffer buffer = (ByteBuffer) thePayload;
        // Rewinding makes parsing start at the type byte whatever the caller read before, and it
        // moves the caller's buffer position. After the get below, the position sits just past the
        // type byte, which is where the wrapped messages and the helpers start reading.
        buffer.position(0);

        final byte messageType = buffer.get();
        // The switch uses this mapped value, but the raw byte is what WebSocketTopicMessage
        // receives.
        final byte standardType =
                FragmentedMessageHelper.getStandardMessageType(messageType);

        try {

            switch (standardType) {
                case 20:

                    message =
                        new TopicLoadMessage(new WebSocketTopicMessage(messageType,
                                buffer, theTopicAliasMap));
                    break;

                case 21:

                    message =
                        new DeltaMessage(new WebSocketTopicMessage(messageType,
                                buffer, theTopicAliasMap));
                    break;

                case 24:
                    message = createServerPingMessage(buffer);
                    break;

                case 25:
                    message = createClientPingMessage(buffer);
                    break;

                case 27:

                    // Nothing after the type byte is read for this type.
                    message =
                        new CredentialsRejectedMessage(
                                new Credentials("", ""));
                    break;

                case 28:
                    message =
                        new AbortNotificationMessage();
                    break;

                case 29:
                    message =
                        new CloseRequestMessage();
                    break;

                case 30:

                    message =
                        new TopicLoadMessageAck(
                                new WebSocketTopicMessage(messageType, buffer,
                                        theTopicAliasMap));
                    break;

                case 31:

                    message =
                        new DeltaMessageAck(new WebSocketTopicMessage(
                                messageType, buffer, theTopicAliasMap));
                    break;

                case 32:
                    message = createAckMessage(buffer);
                    break;

                case 34:

                    message =
                        new FetchReplyMessage(new WebSocketTopicMessage(
                                messageType, buffer, theTopicAliasMap));
                    break;

                case 35:
                    message = createTopicStatusMessage(buffer);
                    break;

                case 40:

                    message =
                        new CommandLoadMessage(new WebSocketTopicMessage(
                                messageType, buffer, theTopicAliasMap));
                    break;

                case 41:

                    message =
                        new CommandNotificationMessage(new WebSocketTopicMessage(
                                messageType, buffer, theTopicAliasMap));
                    break;

                case 48:
                    message = createCancelFragmentedMessage(buffer);
                    break;

                default:
                    // Unknown types are raised as DiffusionException so that the catch below
                    // reports them the same way as any other parse failure.
                    throw new DiffusionException("Unrecognised message type "
                        + standardType);
            }

        } catch (DiffusionException ex) {

            // Only DiffusionException is converted here; unchecked failures from the helpers, such
            // as NumberFormatException or index errors, propagate unchanged.
            throw new MessageChannelException(
                "Unable to parse Web Socket message from buffer", ex,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }

        // Stores the raw type byte read at the start, not the mapped value used for dispatch.
        message.setMessageType(messageType);

        return message;
    }

    private static CancelFragmentedMessage createCancelFragmentedMessage(
            ByteBuffer buffer) throws MessageException {

        // Decodes every remaining byte as UTF-8 and drops the final character, so the text abc
        // plus one trailing character gives the id abc. An empty remainder makes substring throw
        // StringIndexOutOfBoundsException.
        String correlationId =
            UTF8Utils.bytesUTF8ToString(MessageUtils.getRemaining(buffer));
        return new CancelFragmentedMessage(correlationId.substring(0,
                correlationId.length() - 1));
    }

    private static AckMessage createAckMessage(ByteBuffer buffer) {


        // Uses the same rule as the correlation id: the last decoded character is dropped, and an
        // empty remainder throws.
        String ackID =
            UTF8Utils.bytesUTF8ToString(MessageUtils.getRemaining(buffer));

        return new AckMessage(ackID.substring(0, ackID.length() - 1));

    }

    private static ServerPingMessageImpl createServerPingMessage(
            ByteBuffer buffer) throws MessageException {

        String data =
            UTF8Utils.bytesUTF8ToString(MessageUtils.getRemaining(buffer));

        // String.split treats the delimiter as a regular expression, and at least two fields are
        // needed or headers[1] throws ArrayIndexOutOfBoundsException.
        String[] headers = data.split(Message.FIELD_DELIMITER_STRING);

        // The first field is parsed as a long and the second, minus its last character, as an int;
        // for example, fields 1500 and 7 plus one trailing character give 1500 and 7.
        return new ServerPingMessageImpl(Long.parseLong(headers[0]),
            Integer.parseInt(
                    headers[1].substring(0, headers[1].length() - 1)), TIME);
    }

    private static ClientPingMessageImpl createClientPingMessage(
            ByteBuffer buffer) {

        String data =
            UTF8Utils.bytesUTF8ToString(MessageUtils.getRemaining(buffer));

        // The whole text minus its last character must parse as a long, so 42 plus one trailing
        // character gives 42.
        return new ClientPingMessageImpl(Long.parseLong(data.substring(0,
                data.length() - 1)), TIME);
    }

    private static TopicStatusMessage createTopicStatusMessage(
            ByteBuffer buffer) {

        /*
         * The data is of the form
         * info[sep]STATUS_CODE
         * where [sep] is the field delimiter and info is a '!' separated
         * sequence whose first field is the topic path.
         */
        String data =
                UTF8Utils.bytesUTF8ToString(MessageUtils.getRemaining(buffer));

        String[] headers = data.split(Message.FIELD_DELIMITER_STRING);

        // Only the first field, the topic path, is used, so info a/b!x gives the path a/b.
        String[] topicData = headers[0].split("!");

        TopicStatus status = null;

        // trim strips surrounding characters at or below the space character before the
        // comparison, and any code other than REMOVED's code, including an unknown one, is treated
        // as ACTIVE.
        if (TopicStatus.REMOVED.getCode().equals(headers[1].trim())) {
            status = TopicStatus.REMOVED;
        } else {
            status = TopicStatus.ACTIVE;
        }

        TopicStatusMessage topicStatusMessage =
                new TopicStatusMessage(topicData[0], status);

        return topicStatusMessage;

    }

}
