package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;

/**
 * Utility methods for converting between closed reasons.
 *
 */
public class CommsUtils {

    /**
     * @param reason the reason why a channel has closed
     * @return the {@link ClientCloseReason} that should correspond to the given reason
     */
    public static ClientCloseReason convertChannelClosedReason(MessageChannelClosedReason reason) {

        // A null reason maps to INTERNAL_ERROR, like UNEXPECTED_ERROR and any unlisted value.
        if (reason == null) {
            return ClientCloseReason.INTERNAL_ERROR;
        }

        switch (reason) {
            case CONNECTION_LOST:
                return ClientCloseReason.CONNECTION_LOST;

            case WRITE_ERROR:
            case READ_ERROR:
                return ClientCloseReason.IO_EXCEPTION;

            case INBOUND_MESSAGE_SIZE_ERROR:
            case PROTOCOL_ERROR:
            case CONNECTION_REJECTED:
                //CONNECTION_REJECTED should probably have its own code but these
                // are probably the most appropriate ones for now
                return ClientCloseReason.INVALID_INBOUND_MESSAGE;

            case CONNECTION_UNRESPONSIVE:
                return ClientCloseReason.CLIENT_UNRESPONSIVE;

            case REMOTE_CLOSE_REQUESTED:
                return ClientCloseReason.CLOSED_BY_CLIENT;

            case LOCAL_CLOSE_REQUESTED:
                return ClientCloseReason.CLOSED_BY_PUBLISHER;

            case OUTBOUND_MESSAGE_SIZE_ERROR:
                return ClientCloseReason.MESSAGE_TOO_LARGE;

            // Read and write timeouts are reported the same way as CONNECTION_UNRESPONSIVE.
            case WRITE_TIMEOUT:
            case READ_TIMEOUT:
                return ClientCloseReason.CLIENT_UNRESPONSIVE;

            case CLOSEDOWN:
                return ClientCloseReason.SERVER_CLOSING;

            case SEQUENCE_ERROR:
                return ClientCloseReason.LOST_MESSAGES;

            case UNEXPECTED_ERROR:
            // The default branch covers any enum value without a case above, so the method never
            // returns null.
            default:
                return ClientCloseReason.INTERNAL_ERROR;
        }
    }
}
