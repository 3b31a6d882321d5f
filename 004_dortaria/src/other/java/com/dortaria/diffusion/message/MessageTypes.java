package com.dortaria.diffusion.message;

/**
 * Codes for message types.
 */
public final class MessageTypes {

    /** Assume the message contains a serialized request to a service. */
    public static final byte SERVICE_REQUEST = 0;

    /** Assume the message contains a serialized response from a service. */
    public static final byte SERVICE_RESPONSE = 1;

    /**
     * Assume the message will be the name of a serialized service error
     * message.
     */
    public static final byte SERVICE_ERROR = 2;

    /** Topic message containing a TopicValue cache load. */
    public static final byte TOPIC_VALUE = 4;

    /** Topic message containing a TopicDelta cache load. */
    public static final byte TOPIC_DELTA = 5;


    /**
     * Each value here must equal the matching entry in Type, or getMessageTypeName reports the
     * wrong name.
     */
    public static final byte LOAD = 20;
    public static final byte DELTA = 21;
    public static final byte SUBSCRIBE = 22;
    public static final byte UNSUBSCRIBE = 23;
    public static final byte PING_SERVER = 24;
    public static final byte PING_CLIENT = 25;
    public static final byte CREDENTIALS = 26;
    public static final byte CREDENTIALS_REJECTED = 27;
    public static final byte ABORT = 28;

    /** Closes the connection. */
    public static final byte CLOSE = 29;
    public static final byte LOAD_ACK = 30;
    public static final byte DELTA_ACK = 31;

    public static final byte ACK = 32;

    /**
     * Fetch a range of topics from a given topic path that match a specified
     * selector.
     */
    public static final byte FETCH = 33;

    /** Response from a fetch request. */
    public static final byte FETCH_REPLY = 34;

    /** Topic removal. */
    public static final byte TOPIC_REMOVED = 35;

    /**
     * Command service "command" channel
     */
    public static final byte COMMAND = 36;

    /**
     * Command service "load" channel
     */
    public static final byte COMMAND_LOAD = 40;

    /**
     * Command service "control" channel
     */
    public static final byte COMMAND_NOTIFICATION = 41;

    /**
     * Enumeration of message types.
     */
    private enum Type {
        /**
         * Codes must be unique. A duplicate overwrites an earlier entry in LOOKUP without any
         * error.
         */
        SERVICE_REQUEST((byte) 0),
        SERVICE_RESPONSE((byte) 1),
        SERVICE_ERROR((byte) 2),
        TOPIC_VALUE((byte) 4),
        TOPIC_DELTA((byte) 5),
        LOAD((byte) 20),
        DELTA((byte) 21),
        SUBSCRIBE((byte) 22),
        UNSUBSCRIBE((byte) 23),
        PING_SERVER((byte) 24),
        PING_CLIENT((byte) 25),
        CREDENTIALS((byte) 26),
        CREDENTIALS_REJECTED((byte) 27),
        ABORT((byte) 28),
        CLOSE((byte) 29),
        LOAD_ACK((byte) 30),
        DELTA_ACK((byte) 31),
        ACK((byte) 32),
        FETCH((byte) 33),
        FETCH_REPLY((byte)34),
        TOPIC_REMOVED((byte)35),
        COMMAND((byte)36),
        COMMAND_LOAD((byte) 40),
        COMMAND_NOTIFICATION((byte) 41);

        /**
         * Message type code
         */
        private byte code;

        /**
         * Code to enum lookup table
         */
        private final static Type[] LOOKUP = new Type[0x100];
        static {
            for (Type t : Type.values()) {
                // The code is used directly as an index. A code of 0x80 or more would be negative
                // as a byte and fail class initialisation.
                LOOKUP[t.code] = t;
            }
        }

        /**
         * @param v
         *            value for {@link #code}.
         */
        Type(byte v) {
            this.code = v;
        }
    }

    /**
     * Get the string name of the message type.
     *
     * @param messageType
     *            the ID of the message type
     * @return the string name of <code>messageType</code>, or "unknown"
     */
    static String getMessageTypeName(byte messageType) {
        // & 0xFF maps negative bytes to 128-255, so (byte) 0x95 becomes 149. Unused slots are null
        // and give "unknown".
        final Type t = Type.LOOKUP[messageType & 0xFF];
        return t != null ? t.name() : "unknown";
    }

    /**
     * Private constructor.
     */
    private MessageTypes() {
    }
}
