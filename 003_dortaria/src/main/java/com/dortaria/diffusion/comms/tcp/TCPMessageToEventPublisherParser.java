/*
 * Decodes one buffer bound for an event publisher, accepting only three raw type values and
 * rejecting everything else as a protocol error. The header and size checks come from
 * TCPMessageParser.getMessageType.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.DeltaMessage;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Diffusion message parser representing messages sent to an event
 * publisher.
 *
 */
public class TCPMessageToEventPublisherParser extends TCPMessageParser {

    /**
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessages(java.lang.Object)
     */
    public List<ChannelMessage> parseMessages(Object sourceObject)
    throws MessageChannelException {
        // Always throws; callers must use parseMessage.
        throw new MessageChannelException("Unsupported method", MessageChannelClosedReason.PROTOCOL_ERROR);
    }

    /**
     * @see com.dortaria.diffusion.io.message.MessageParser#parseMessage(java.lang.Object)
     */
    public ChannelMessage parseMessage(Object sourceObject)
    throws MessageChannelException {
        try {
            final ByteBuffer buf = (ByteBuffer) sourceObject;
            // The raw type byte is not passed through FragmentedMessageHelper, so any fragmented
            // type value falls to the unrecognised branch.
            final byte messageType = getMessageType(buf);

            if (messageType == 21) {
                // This parser holds no alias map, so the delta message gets null and the command
                // message uses its buffer-only constructor.
                return new DeltaMessage(buf, null);
            } else if (messageType == 36) {
                return new CommandMessage(buf);
            } else if (messageType == 29) {
                return new CloseRequestMessage();
            } else {
                throw new MessageChannelException("Unrecognised message type " + messageType,
                                                  MessageChannelClosedReason.PROTOCOL_ERROR);
            }
        } catch (Exception e) {
            // Also wraps the unrecognised-type exception and any cast, short-buffer or oversize
            // failure under one message.
            throw new MessageChannelException(
                "Unable to parse Event Publisher message from input buffer", e,
                MessageChannelClosedReason.PROTOCOL_ERROR);
        }
    }
}
