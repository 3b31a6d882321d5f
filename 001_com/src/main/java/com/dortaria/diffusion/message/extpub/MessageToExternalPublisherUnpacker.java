/*
 * Decodes a buffer sent to an external publisher into a message object, dispatching on the type
 * code from the inherited getMessageType to the matching constructor. It handles delta messages,
 * client and publisher notifications, and close requests; any other code raises an
 * InboundMessageException.
 */
package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageUnpacker;

import java.nio.ByteBuffer;

/**
 * Unpacks  messages to an External Publisher
 */
public final class MessageToExternalPublisherUnpacker extends MessageUnpacker {

    /**
     * Unpack a message from the given buffer.
     */
    public static MessageImpl unpack(ByteBuffer buffer) throws InboundMessageException {

        // Work out message type
        byte messageType = getMessageType(buffer);

        // A constructor failure, Throwable included, becomes an InboundMessageException that
        // carries the cause. A failure inside getMessageType happens before this try and is not
        // wrapped.
        try {

            if (messageType == 21) {

                return new DeltaMessage(buffer, getPoolForMessage(buffer), null);
            }
            else if (messageType == 61) {

                return new ClientDeltaNormalMessage(buffer, getPoolForMessage(buffer));
            }
            else if (messageType == 70) {

                // The subscribed and unsubscribed notifications fill their client id and topic, in
                // that order, from the first two fixed headers in applyFixedHeaders.
                return new ClientSubscribedNotification(buffer);
            }
            else if (messageType == 73) {

                return new ClientUnsubscribedNotification(buffer);
            }
            else if (messageType == 72) {

                return new ClientClosedNotification(buffer);
            }
            else if (messageType == 74) {

                return new ClientConnectedNotification(buffer);
            }
            else if (messageType == 76) {

                return new ClientResolvedNotification(buffer);
            }
            else if (messageType == 75) {

                return new ClientInvalidSubscriptionNotification(buffer);
            }
            else if (messageType == 79) {

                return new ClientQueueThresholdNotification(buffer);
            }
            else if (messageType == 77) {

                // The publisher started and stopped notifications, like the close request below,
                // are built without reading the buffer, so only the type code tells them apart.
                return new PublisherStartedNotification();
            }
            else if (messageType == 78) {

                return new PublisherStoppedNotification();
            }
            else if (messageType == 29) {

                return new CloseRequestMessage();
            }
        }
        catch (Throwable ex) {

            // Any problems are wrapped in an InboundMessageException
            throw new InboundMessageException(ex);
        }

        // Reached only when no branch matches, for example type 71, which has no case here.
        throw new InboundMessageException("Unrecognised message type " + messageType);
    }
}
