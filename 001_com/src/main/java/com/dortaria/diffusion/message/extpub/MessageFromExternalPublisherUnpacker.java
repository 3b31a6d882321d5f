/*
 * Decodes a buffer received from an external publisher into a message object. The inherited
 * getMessageType reads the type code, and the matching branch passes the buffer to that type's
 * decoding constructor; a code with no branch ends in an InboundMessageException.
 */
package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageUnpacker;
import com.dortaria.diffusion.message.TopicAddMessage;
import com.dortaria.diffusion.message.TopicRemoveMessage;

import java.nio.ByteBuffer;

/**
 * Unpacks  messages from an External Publisher
 */
public final class MessageFromExternalPublisherUnpacker extends MessageUnpacker {

    /**
     * Unpack a message from the given buffer.
     */
    public static MessageImpl unpack(ByteBuffer buffer) throws InboundMessageException {

        // Work out message type
        byte messageType = getMessageType(buffer);

        // The type is read before this try, so only failures while building the message are
        // wrapped. Catching Throwable wraps errors too, which gives callers a single exception
        // type to handle.
        try {

            if (messageType == 21) {

                // The data message types get a buffer pool from getPoolForMessage, while topic add
                // and remove build from the buffer alone.
                return new DeltaMessage(buffer, getPoolForMessage(buffer), null);
            }
            else if (messageType == 61) {

                return new ClientDeltaNormalMessage(buffer, getPoolForMessage(buffer));
            }
            else if (messageType == 60) {

                return new ClientTopicLoadMessage(buffer, getPoolForMessage(buffer));
            }
            else if (messageType == 62) {

                return new ClientExclusiveDeltaMessage(buffer, getPoolForMessage(buffer));
            }
            else if (messageType == 63) {

                return new ClientDeltaExpeditedMessage(buffer, getPoolForMessage(buffer));
            }
            else if (messageType == 22) {

                return new TopicAddMessage(buffer);
            }
            else if (messageType == 23) {

                return new TopicRemoveMessage(buffer);
            }
            else if (messageType == 29) {

                // A close request reads nothing more from the buffer.
                return new CloseRequestMessage();
            }
        }
        catch (Throwable ex) {

            // Any problems are wrapped in an InboundMessageException
            throw new InboundMessageException(ex);
        }

        // Reached only when no branch matched, for example type 64.
        throw new InboundMessageException("Unrecognised message type " + messageType);
    }
}
