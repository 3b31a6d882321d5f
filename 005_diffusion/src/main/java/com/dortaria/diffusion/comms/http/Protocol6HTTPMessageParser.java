/*
 * Parses framed messages straight from the raw request body bytes, with no Base64 step. Here the
 * 4-byte length covers the type byte and the payload together. Each message is passed to the
 * consumer in order, and the count and billed cost are returned packed in one long. Bad lengths
 * and parser errors become a ParseHTTPException.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageConsumer;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Handles message processing specific to each type of oldProtocol.
 */
@Immutable
public final class Protocol6HTTPMessageParser implements HTTPMessageParser {
    private final MessageParser messageParser;

    /**
     * Constructor.
     *
     * @param messageParser A message parser
     */
    public Protocol6HTTPMessageParser(MessageFromClientParser messageParser) {
        this.messageParser = messageParser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long parseMessages(
            InternalHTTPRequest request,
            InternalConnectionType connectionType,
            MessageConsumer consumer) throws ParseHTTPException {

        ByteBuffer buffer = ByteBuffer.wrap(request.getBody());
        // The full body length is saved for the bounds check and for restoring the limit after
        // each narrowed frame.
        int lim = buffer.limit();

        try {
            int messageCount = 0;
            int billedMessageCount = 0;
            while (buffer.hasRemaining()) {
                int initialPos = buffer.position();
                int length = buffer.getInt();
                // The check runs before the type byte is read, against all bytes after the length
                // field. A frame at 0 in a 9-byte body may have a length of up to 5.
                if (length < 0 || length > lim - initialPos - 4) {
                    throw new BufferUnderflowException();
                }
                byte messageType = buffer.get();

                // The limit is set to the frame start plus 4 plus the length. With a frame at 0
                // and a length of 5, the limit is 9: the type is at byte 4 and the payload at
                // bytes 5 to 8.
                buffer.limit(initialPos + length + 4);

                Message message = messageParser.parseMessage(
                        messageType,
                        MessageEncoding.NO_ENCODING,
                        buffer);

                consumer.messageReceived(message);
                ++messageCount;
                billedMessageCount += message.billedCost();

                // Restoring the saved limit exposes the remaining frames to the next loop check.
                buffer.limit(lim);
            }
            // Billed costs are summed as int values and packed beside the message count.
            return HTTPMessageParser.messageCountsToResult(messageCount, billedMessageCount);
        } catch (ParseMessageException | BufferUnderflowException ex) {
            throw new ParseHTTPException("Unable to parse message from HTTP request: ", ex);
        }
    }

}
