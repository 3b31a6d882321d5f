package com.dortaria.diffusion.message;

import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.topic.TopicAliasMap;

import java.nio.ByteBuffer;

/**
 * Handles unpacking of a message wrapped in a wire message.
 *
 */

public final class MessageToClientUnpacker extends MessageUnpacker {

    /**
     * Default Constructor.
     */
    public MessageToClientUnpacker() {
        super();
    }


    /**
     * Deserialises a raw ByteBuffer containing a message into an appropriate
     * object.
     * @param buffer the byte buffer containing the packed data. No pre-checks
     *        are performed here on the length.
     * @param topicAliasMap the mapping for topic aliases in this connection.
     * @throws InboundMessageException if one occurs during unpacking.
     * @return the unpacked message.
     */
    public static MessageImpl unpack(
                final ByteBuffer buffer,
                final TopicAliasMap topicAliasMap)
            throws InboundMessageException {

        // This is read outside the try, so short or oversized message errors propagate unwrapped.
        // Anything thrown inside the try, including Errors, is wrapped.
        byte messageType = getMessageType(buffer);

        try {

            //
            // Select the message class by the type byte
            //
            if (messageType == 21) {
                // The pool is chosen from the length declared in the header.
                return new DeltaMessage(buffer, getPoolForMessage(buffer), topicAliasMap);
            } else if (messageType == 20) {
                return new TopicLoadMessage(buffer, getPoolForMessage(buffer), topicAliasMap);
            } else if (messageType == 24) {
                return new ServerPingMessageImpl(buffer);
            } else if (messageType == 25) {
                return new ClientPingMessageImpl(buffer);
            } else if (messageType == 31) {
                return new DeltaMessageAck(buffer, getPoolForMessage(buffer));
            } else if (messageType == 30) {
                return new TopicLoadMessageAck(buffer, getPoolForMessage(buffer));
            } else if (messageType == 28) {
                // Abort and close messages are built from the type alone; no further bytes are
                // read.
                return new AbortNotificationMessage();

            } else if (messageType == 29) {
                return new CloseRequestMessage();

            }


        } catch (Throwable e) {

            throw new InboundMessageException(e);
        }

        // Reached only when the type matches none of the branches above.
        throw new InboundMessageException("Unrecognised message type " + messageType);
    }
}
