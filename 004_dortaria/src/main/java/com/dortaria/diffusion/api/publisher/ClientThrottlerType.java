package com.dortaria.diffusion.api.publisher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Type of client throttler
 */
public enum ClientThrottlerType {
    /**
     * Limits the maximum number of messages sent to a client per second
     */
    MESSAGES_PER_SECOND,
    /**
     * Limits the maximum number of bytes per second that can be sent to the
     * client
     */
    BYTES_PER_SECOND,
    /**
     * Provides a throttler that does not transmit messages until a time has
     * passed since the last message was sent.
     */
    MESSAGE_INTERVAL,
    /**
     * Provides a throttler that does not transmit messages until a time has
     * passed since the last message was added to the client queue.
     */
    BUFFER_INTERVAL;

    private static final Map<String, ClientThrottlerType> STRING_TO_ENUM =
        new HashMap<>();

    static {
        // Each constant is registered under its name and its lower-case form, so
        // "BYTES_PER_SECOND" and "bytes_per_second" both resolve, but mixed case such as
        // "Bytes_Per_Second" does not.
        for (final ClientThrottlerType rtn : ClientThrottlerType.values()) {
            STRING_TO_ENUM.put(rtn.toString(), rtn);
            STRING_TO_ENUM.put(rtn.toString().toLowerCase(Locale.ROOT), rtn);
        }
    }

    /**
     * Find the ClientThrottlerType mapping to the provided string
     * 
     * @param symbol
     *            a string representation of a ClientThrottlerType
     * @return the mapping ClientThrottlerType, or null if there isn't one
     */
    public static ClientThrottlerType fromString(final String symbol) {
        // Returns null for any string that is not registered. A null symbol also gives null,
        // because HashMap accepts null keys.
        return STRING_TO_ENUM.get(symbol);
    }
}
