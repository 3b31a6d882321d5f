package com.dortaria.diffusion.api.publisher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The set of client throttler types, the class also supplies methods to
 * deserialize from a string.
 */
@Deprecated
public enum ClientThrottlerType {

    /**
     * Limits the number of messages per second that this client can handle.
     */
    MESSAGES_PER_SECOND,

    /**
     * Limits the number of bytes per second that this client can handle.
     */
    BYTES_PER_SECOND,

    /**
     * Limits the number of messages per publish that this client can handle.
     */
    MESSAGE_INTERVAL,

    /**
     * Limits the number of bytes per publish that this client can handle.
     */
    BUFFER_INTERVAL;

    private static final Map<String, ClientThrottlerType> STRING_TO_ENUM
        = new HashMap<>();

    static {
        // Each constant is registered under its exact name and under its all-lower-case form. So
        // "BYTES_PER_SECOND" and "bytes_per_second" both parse, but "Bytes_Per_Second" does not.
        for (final ClientThrottlerType value : ClientThrottlerType.values()) {
            STRING_TO_ENUM.put(value.toString(), value);
            // also register the lower case form of the name
            STRING_TO_ENUM.put(value.toString().toLowerCase(Locale.ROOT), value);
        }
    }

    /**
     * Parses a <code>ClientThrottlerType</code> enum from a <code>String</code>
     * value.
     * @param symbol the string value to parse the type from
     *
     * @return the <code>ClientThrottlerType</code> enum member that represents
     * the parsed value, or null if there is none
     */
    public static ClientThrottlerType fromString(String symbol) {
        // The map is only read after static initialisation. Unknown or mixed-case text gives null,
        // and so does a null symbol, since HashMap accepts a null key.
        return STRING_TO_ENUM.get(symbol);
    }
}
