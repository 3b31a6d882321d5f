/*
 * Supplies the fixed wire byte for each client close reason by passing the EnumConverter
 * superclass an anonymous ByteValues, whose value method switches over the reasons. The mapping is
 * fixed in the constructor and holds no other state.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converter for the CloseReason.
 */
final class CloseReasonConverter
extends EnumConverter<CloseReason> {

    /**
     * Constructor.
     */
    CloseReasonConverter() {

        // These byte values go on the wire, so the existing numbers must not change. A new reason
        // needs an unused number. Any reason not mapped here throws IllegalArgumentException.
        super(CloseReason.class,
                new ByteValues<CloseReason>() {
            @Override
            public byte value(CloseReason e) {

                // Switching on a null reason throws NullPointerException before any case is tried.
                switch (e) {
                case CONNECTION_LOST:
                    return 0;
                case IO_EXCEPTION:
                    return 1;
                case CLIENT_UNRESPONSIVE:
                    return 2;
                case MESSAGE_QUEUE_LIMIT_REACHED:
                    return 3;
                case CLOSED_BY_CLIENT:
                    return 4;
                case MESSAGE_TOO_LARGE:
                    return 5;
                case INTERNAL_ERROR:
                    return 6;
                case INVALID_INBOUND_MESSAGE:
                    return 7;
                case ABORTED:
                    return 8;
                case LOST_MESSAGES:
                    return 9;
                case SERVER_CLOSING:
                    return 10;
                case CLOSED_BY_CONTROLLER:
                    return 11;
                case FAILED_OVER:
                    return 12;
                case SESSION_TAKEN_OVER:
                    // Example: SESSION_TAKEN_OVER is sent as 13.
                    return 13;
                case REVOKED:
                    return 14;
                case EXPIRED:
                    // The bytes run without gaps from 0 to 15, one for each of the sixteen listed
                    // reasons, so 16 is the lowest unused number.
                    return 15;
                default:
                    throw new IllegalArgumentException();
                }
            }
        });
    }
}
