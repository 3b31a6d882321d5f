/*
 * Reads the request body as ASCII Base64 text, decodes it into a byte buffer and parses framed
 * messages from it in order. Each frame is a 4-byte length, a 1-byte type and then exactly that
 * many payload bytes. Each parsed message goes to the consumer as soon as it is parsed. The method
 * returns the message count and the summed billed cost, packed by messageCountsToResult. A
 * truncated header, a length that does not fit, or a parser failure becomes a ParseHTTPException,
 * and messages delivered before the failure stay delivered.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageConsumer;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Parses the msgs specific to each type of oldProtocol in the HTTP request
 * body.
 *
 * Base64 Format is:
 * ---------------------------------------------------------------------------
 * | Msg Size - 4 bytes | Msg Type - 1 byte |
 * | Msg Payload - [Msg Size] bytes]
 * ----------------------------------------------------------------------------
 */
@Immutable
public final class Protocol12HTTPMessageParser implements HTTPMessageParser {
    private static final Logger LOG = I18nLogger.getLogger(Protocol12HTTPMessageParser.class);

    private final MessageParser messageParser;

    /**
     * Constructor.
     *
     * @param messageParser A message parser
     */
    public Protocol12HTTPMessageParser(MessageFromClientParser messageParser) {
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

        String base64Content = CharsetUtils.asciiToString(request.getBody());
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(base64Content));

        try {
            int messageCount = 0;
            int billedMessageCount = 0;
            while (buffer.hasRemaining()) {
                // The length is read in the buffer's default big-endian order. If fewer than four
                // bytes remain, or no byte remains for the type, a BufferUnderflowException is
                // thrown, and the catch below reports it as a parse failure.
                int length = buffer.getInt();
                byte messageType = buffer.get();

                // The length counts only the payload after the type byte. With 3 bytes left, a
                // length of 3 passes and a length of 4 is rejected. A negative length is rejected
                // as well.
                if (length < 0 || length > buffer.remaining()) {
                    throw new BufferUnderflowException();
                }
                // Narrowing the limit to the payload end stops the message parser from reading
                // into the next frame.
                buffer.limit(buffer.position() + length);

                Message message = messageParser.parseMessage(
                        messageType,
                        MessageEncoding.NO_ENCODING,
                        buffer);

                consumer.messageReceived(message);
                ++messageCount;
                billedMessageCount += message.billedCost();

                // The limit is widened again so that hasRemaining sees the frames still to come.
                buffer.limit(buffer.capacity());
            }
            LOG.trace("Consumed {} messages", messageCount);
            return HTTPMessageParser.messageCountsToResult(messageCount, billedMessageCount);
        } catch (ParseMessageException | BufferUnderflowException ex) {
            throw new ParseHTTPException("Unable to parse message from HTTP request: ", ex);
        }

    }

}
