/*
 * Gives each queue throttler type a fixed byte code, from 0 for UNTHROTTLED to 4 for
 * BUFFER_INTERVAL, for use by the throttle request serialiser.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy.ThrottlerType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Converter for the ThrottlerType.
 */
final class ThrottlerTypeConverter
extends EnumConverter<ThrottlerType> {

    /**
     * Constructor.
     */
    ThrottlerTypeConverter() {

        // These codes are what goes on the wire, so renumbering them changes the meaning of bytes
        // already written.
        super(ThrottlerType.class,
                new ByteValues<ThrottlerType>() {
            @Override
            public byte value(ThrottlerType e) {

                switch (e) {
                case UNTHROTTLED:
                    return 0;
                case MESSAGES_PER_SECOND:
                    return 1;
                case BYTES_PER_SECOND:
                    return 2;
                case MESSAGE_INTERVAL:
                    return 3;
                case BUFFER_INTERVAL:
                    return 4;
                // A type without a code here cannot be converted and fails with
                // IllegalArgumentException.
                default:
                    throw new IllegalArgumentException();
                }
            }
        });
    }
}
