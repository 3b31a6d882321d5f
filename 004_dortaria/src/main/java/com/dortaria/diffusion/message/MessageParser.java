package com.dortaria.diffusion.message;

import java.nio.ByteBuffer;

/**
 * Turns a message type, an encoding and a buffer into an InternalMessage.
 */
public interface MessageParser {

    /**
     * Interceptor that never intercepts.
     */
    ServiceMessageInterceptor NULL_SERVICE_MESSAGE_INTERCEPTOR =
        new ServiceMessageInterceptor() {
            // Returns null without reading, so normal parsing always goes ahead.
            @Override
            public InternalMessage parse(ByteBuffer buffer) {
                return null;
            }
        };

    /**
     * Create an {@link InternalMessage} from the given args.
     *
     * @param messageType
     *            the message type byte to use.
     * @param encoding
     *            the encoding of the contents of buffer
     * @param buffer
     *            positions and limits are respected and a new limit may be set if required (for
     *            instance when parsing nested message types). the array must not be modified.
     * @return an object implementing {@link Message}
     * @throws ParseMessageException
     */
    Message parseMessage(byte messageType, MessageEncoding encoding,
        ByteBuffer buffer) throws ParseMessageException;

    /**
     * Either return null, with the buffer position allowed to stay where it was, or return a
     * message and leave the position past what it read.
     */
    public interface ServiceMessageInterceptor {
        /**
         * An interceptor around the normal message parsing. The interceptor must return null if the message should
         * be used otherwise. It is allowed to make no changes to the buffer as long as it returns null. Otherwise it
         * must advance the position of the buffer.
         *
         * @param buffer
         *            the buffer to read a service message from.
         * @return the message or null to not use it.
         * @throws ParseMessageException
         */
        InternalMessage parse(ByteBuffer buffer) throws ParseMessageException;
    }
}
