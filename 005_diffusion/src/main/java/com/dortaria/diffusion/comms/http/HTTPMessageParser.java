package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageConsumer;

/**
 * Parses the messages specific to each type of protocol.
 */
public interface HTTPMessageParser {
    /**
     * Parse the messages specific to each type of protocol.
     *
     * @param request The request with data
     * @param connectionType A connection type
     * @param consumer Passes messages to this
     * @return encoding of number of protocol messages and billed messages, as
     *  returned by {@code messageCountsToResult()}. Message count can be
     *  extracted by {@code messageCount(result)} and billed message count by
     *  {@code billedMessageCount(result)}
     * @throws ParseHTTPException if an error has occurred.
     */
    long parseMessages(
            InternalHTTPRequest request,
            InternalConnectionType connectionType,
            MessageConsumer consumer
            ) throws ParseHTTPException;

    /**
     * Encode message counts into a long.
     *
     * @param protocolMessageCount number of protocol messages
     * @param billedMessageCount number of billed messages
     * @return Result encoding, see {@link #messageCount(long)}
     */
    public static long messageCountsToResult(
            int protocolMessageCount,
            int billedMessageCount
            ) {

        // Segregate 32 low bits and 32 high bits.
        return protocolMessageCount + (((long)billedMessageCount) << 32);
    }

    /**
     * Extract protocol message count from encoded result.
     *
     * @param result value from {@code parseMessages()}, encoding protocol
     *               message count and billed message count
     * @return number of protocol messages
     */
    public static int messageCount(long result) {
        return (int)result;
    }

    /**
     * Extract billed message count from encoded result.
     * @param result value from {@code parseMessages()}, encoding protocol
     *               message count and billed message count
     * @return number of billed messages
     */
    public static int billedMessageCount(long result) {
        return (int)(result >> 32);
    }
}
