package com.dortaria.diffusion.api.publisher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An enumeration of possible throttler types used to limit the throughput of
 * messages sent to clients.
 */
public enum ClientThrottlerType {
    /** Limits the number of messages sent per second. */
    MESSAGES_PER_SECOND,
    /** Limits the number of bytes sent per second. */
    BYTES_PER_SECOND,
    /** Limits the minimum time interval between each message sent. */
    MESSAGE_INTERVAL,
    /** Limits the time interval between each send-buffer flush. */
    BUFFER_INTERVAL;

    /** The map of string to throttler type. */
    private static final Map<String, ClientThrottlerType> theStringToEnum = new HashMap<String, ClientThrottlerType>();
    // Populate the string to enum map
    static {
        // Each type is registered under its exact name and its all lower case form. Both
        // "BYTES_PER_SECOND" and "bytes_per_second" resolve, but mixed case such as
        // "Bytes_Per_Second" finds nothing.
        for (ClientThrottlerType type : values()) {
            theStringToEnum.put(type.toString(), type);
            theStringToEnum.put(type.toString().toLowerCase(Locale.ROOT), type);
        }
    }

    /**
     * Returns the {@code ClientThrottlerType} with the specified name.
     *
     * @param symbol the name of the {@code ClientThrottlerType} to
     *        return, as given or in lower case
     * @return the {@code ClientThrottlerType}, or {@code null} if none matches
     * @see Enum#valueOf
     */
    public static ClientThrottlerType fromString(String symbol) {
        // HashMap accepts a null key, so a null symbol returns null rather than throwing as
        // Enum.valueOf would.
        return theStringToEnum.get(symbol);
    }
}
