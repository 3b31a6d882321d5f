/*
 * Decodes one buffer from an event publisher into a ChannelMessage, passing the alias map from the
 * constructor to each message class that accepts one. The raw type byte from
 * TCPMessageParser.getMessageType is tried first against four unfragmented types. A fragmented
 * type is mapped to its standard type, decoded, and handed to a ClientFragmentedMessageHelper that
 * keeps fragments between calls and returns a message once one is complete. Fragments are joined
 * only when they all pass through the same parser instance.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.comms.connection.ClientFragmentedMessageHelper;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.TopicLoadMessage;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Diffusion message parser representing messages received from an event
 * publisher.
 *
 */
public class TCPMessageFromEventPublisherParser extends TCPMessageParser {

    private TopicAliasMap theTopicAliasMap;
    /**
     * Created once per parser, so partial fragments persist across parseMessage calls and are
     * never shared with another instance.
     */
    private ClientFragmentedMessageHelper theFragmentHelper;

    /**
     * Constructor.
     *
     * @param aliasMap the topic alias map
     */
    public TCPMessageFromEventPublisherParser(TopicAliasMap aliasMap) {
        super();
        theTopicAliasMap = aliasMap;
        theFragmentHelper = new ClientFragmentedMessageHelper();
    }

    /**
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessages(java.lang.Object)
     */
    public List<ChannelMessage> parseMessages(Object sourceObject)
    throws MessageChannelException {
        // Always throws; only parseMessage is usable.
        throw new MessageChannelException("Unsupported method", MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    /**
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessage(java.lang.Object)
     */
    public ChannelMessage parseMessage(Object sourceObject)
    throws MessageChannelException {
        try {
            final ByteBuffer buf = (ByteBuffer) sourceObject;
            // The raw byte is compared directly, so fragmented type values miss the four plain
            // branches and reach the isFragmentedType test.
            final byte messageType = getMessageType(buf);

            if (messageType == 21) {
                return new DeltaMessage(buf, theTopicAliasMap);
            } else if (messageType == 20) {
                return new TopicLoadMessage(buf, theTopicAliasMap);
            } else if (messageType == 36) {
                return new CommandMessage(buf, theTopicAliasMap);
            } else if (messageType == 29) {
                return new CloseRequestMessage();
            } else if (FragmentedMessageHelper.isFragmentedType(messageType)) {
                // all of the fragmented messages are of
                // one of these types, anything else should
                // have failed.

                TopicMessage message = null;

                byte standardMessageType = FragmentedMessageHelper.
                        getStandardMessageType(messageType);
                switch(standardMessageType) {

                    case 21: {
                        message = new DeltaMessage(buf, theTopicAliasMap);
                        break;
                    }
                    case 20: {
                        message = new TopicLoadMessage(buf, theTopicAliasMap);
                        break;
                    }
                    case 34: {
                        message = new FetchReplyMessage(buf, theTopicAliasMap);
                        break;
                    }
                    case 36: {
                        message = new CommandMessage(buf, theTopicAliasMap);
                        break;
                    }
                    case 41: {
                        message = new CommandNotificationMessage(buf,
                                theTopicAliasMap);
                        break;
                    }
                    // Any other standard type leaves message null, so control falls through to the
                    // unrecognised-type exception below.
                    default: {
                        break;
                    }
                }

                if (message != null) {
                    final TopicMessage reassembledMessage = theFragmentHelper.addFragment(message);
                    // Returns null whenever addFragment returns null, so callers must treat a null
                    // result as a call that produced no message yet, not as an error.
                    return reassembledMessage != null ? (ChannelMessage) reassembledMessage : null;
                }
            }

            // Reached for unknown unfragmented types and for fragmented types outside the switch;
            // the catch below wraps it into the generic parse failure.
            throw new MessageChannelException("Unrecognised message type " + messageType,
                                              MessageChannelClosedReason.PROTOCOL_ERROR);
        } catch (Exception e) {
            throw new MessageChannelException(
                "Unable to parse Event Publisher message from input buffer", e,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
