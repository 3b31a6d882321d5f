/*
 * Decodes one buffer received by a client into a ChannelMessage. After
 * TCPMessageParser.getMessageType screens the header and size, the type byte is mapped through
 * FragmentedMessageHelper.getStandardMessageType, and an if-chain selects the message class.
 * Classes that carry topic data get the session's alias map, while pings, acknowledgements and
 * control messages take only the buffer or nothing. Each message is built from a single buffer,
 * and this parser does no fragment reassembly.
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

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The Diffusion message parser representing messages received by the client.
 */
public class TCPMessageToClientParser extends TCPMessageParser {

    /*
     * Topic alias mapping (per session)
     */
    private final TopicAliasMap theTopicAliasMap;

    /**
     * Constructor.
     *
     * @param topicAliasMap the topic alias map
     */
    public TCPMessageToClientParser(TopicAliasMap topicAliasMap) {
        super();
        // Stored as given; a null map is not rejected here and is passed on unchanged to the
        // alias-aware constructors.
        theTopicAliasMap = topicAliasMap;
    }

    /**
     * Always throws outside any try block, so this exception reaches the caller unwrapped.
     */
    @Override
    public List<ChannelMessage> parseMessages(Object sourceObject)
    throws MessageChannelException {
        throw new MessageChannelException("Unsupported method", MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    @Override
    public ChannelMessage parseMessage(Object sourceObject)
    throws MessageChannelException {
        try {
            // Bad casts, short buffers and oversized messages all throw inside this try and end up
            // as the generic parse failure below.
            final ByteBuffer buf = (ByteBuffer) sourceObject;
            final byte rawType = getMessageType(buf);
            // Every branch compares this mapped value, not the raw header byte read on the line
            // above.
            final byte messageType = FragmentedMessageHelper.getStandardMessageType(rawType);
            if (messageType == 21) {
                return new DeltaMessage(buf, theTopicAliasMap);
            } else if (messageType == 20) {
                return new TopicLoadMessage(buf, theTopicAliasMap);
            } else if (messageType == 36) {
                return new CommandMessage(buf, theTopicAliasMap);
            } else if (messageType == 41) {
                return new CommandNotificationMessage(buf, theTopicAliasMap);
            } else if (messageType == 40) {
                return new CommandLoadMessage(buf, theTopicAliasMap);
            } else if (messageType == 34) {
                return new FetchReplyMessage(buf, theTopicAliasMap);
            } else if (messageType == 35) {
                return new TopicStatusMessage(buf);
            } else if (messageType == 24) {
                return new ServerPingMessageImpl(buf);
            } else if (messageType == 25) {
                return new ClientPingMessageImpl(buf);
            } else if (messageType == 31) {
                return new DeltaMessageAck(buf);
            } else if (messageType == 30) {
                return new TopicLoadMessageAck(buf);
            } else if (messageType == 32) {
                return new AckMessage(buf);
            } else if (messageType == 28) {
                // Built without the buffer, so any bytes after the header are not read; the same
                // holds for the close request below.
                return new AbortNotificationMessage();
            } else if (messageType == 27) {
                return new CredentialsRejectedMessage(buf);
            } else if (messageType == 29) {
                return new CloseRequestMessage();
            } else if (messageType == 48) {
                // A cancel fragmented message is decoded like any other type, since this parser
                // keeps no partial fragments to discard.
                return new CancelFragmentedMessage(buf);
            } else {
                // Caught by the handler below and wrapped, so the type number appears only in the
                // cause's message.
                throw new MessageChannelException(
                        "Unrecognised message type " + messageType, MessageChannelClosedReason.PROTOCOL_ERROR);
            }
        } catch (Exception e) {
            throw new MessageChannelException(
                "Unable to parse Client message from input buffer", e,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
