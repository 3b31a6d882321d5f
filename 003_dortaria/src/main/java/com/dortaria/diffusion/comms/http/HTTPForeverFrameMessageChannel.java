/*
 * Frames outgoing messages as inline script for a page held open in a hidden frame. Each output
 * buffer begins with the parent preamble, an opening script tag and the start of a `parent._dhm('`
 * call, and ends with `');`, a closing script tag and the parent postamble. `writeMessageToBuffer`
 * writes each message between those two parts. It drops the static header and escapes the body so
 * that it stays inside one single-quoted JavaScript string. `messageSpace` sizes each message for
 * this rewritten form rather than for the raw message.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message channel for HTTPComet over ForeverIFrame.
 */
public final class HTTPForeverFrameMessageChannel extends HTTPCometMessageChannel {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPForeverFrameMessageChannel.class);

    private static final String SCRIPT_PREFIX = "<script type=\"text/javascript\">";
    private static final String SCRIPT_POSTFIX = "</script>";
    private static final String MESSAGE_PREFIX = "parent._dhm('";
    private static final String MESSAGE_POSTFIX = "');";

    private static final byte[] SCRIPT_PREFIX_BYTES = UTF8Utils.stringToBytesUTF8(SCRIPT_PREFIX);
    private static final byte[] SCRIPT_POSTFIX_BYTES = UTF8Utils.stringToBytesUTF8(SCRIPT_POSTFIX);
    private static final byte[] MESSAGE_PREFIX_BYTES = UTF8Utils.stringToBytesUTF8(MESSAGE_PREFIX);
    private static final byte[] MESSAGE_POSTFIX_BYTES = UTF8Utils.stringToBytesUTF8(MESSAGE_POSTFIX);

    /**
     * Reserves 10 extra bytes per message for the backslashes that the escaping loop in
     * `writeMessageToBuffer` may insert.
     */
    private static final int QUOTE_ESCAPE_ALLOWANCE = 10;

    private static final byte QUOTE = '\'';
    private static final byte BACKSLASH = '\\';

    /**
     * Bytes written after the last message of a buffer: 3 for `');` plus 9 for `</script>`, 12 in
     * all.
     */
    private static final int BUFFER_POSTFIX_OVERHEAD = MESSAGE_POSTFIX_BYTES.length + SCRIPT_POSTFIX_BYTES.length;

    /**
     * Constructor
     *
     * @param capabilities
     *            - connection capabilities
     * @param clientServiceConfig
     *            - client service config
     * @param connectionRequest
     *            - the request that started this channel
     * @param outputBuffers
     *            - thread local buffers for the output chain
     * @param messageParser
     *            the parser to process any actual messages in the request.
     */
    public HTTPForeverFrameMessageChannel(
            ConnectionCapabilities capabilities,
            ClientServiceConfig clientServiceConfig,
            HTTPRequestImpl connectionRequest,
            ThreadLocalBuffers outputBuffers,
            HTTPMessageFromClientParser messageParser) {
        super(capabilities, clientServiceConfig, connectionRequest, outputBuffers, messageParser);
    }

    @Override
    protected boolean isCompressionSupported() {
        LOG.info("isCompressionSupported");
        return false;
    }

    @Override
    protected String getMimeType() {
        return "text/html;charset=UTF-8";
    }

    @Override
    public int getPacketOverhead() {
        return 350;
    }

    @Override
    protected int messageSpace(ByteBuffer messageBuffer) {
        // Starts from the parent's figure and subtracts the static header length, because the
        // escaping loop skips those header bytes. It then adds 2, the 12-byte postfix overhead and
        // the 10-byte escape allowance.
        return super.messageSpace(messageBuffer) + 2 - MessageUtils.getStaticHeaderLength() + BUFFER_POSTFIX_OVERHEAD + QUOTE_ESCAPE_ALLOWANCE;
    }

    @Override
    protected void writeBufferPostamble(ByteBuffer outputBuffer) throws Exception {
        // Closes the string literal and the call before the script tag, the reverse of the order
        // used in `writeBufferPreamble`. The parent's postamble comes last so that it lands
        // outside the script element.
        outputBuffer.put(MESSAGE_POSTFIX_BYTES);
        outputBuffer.put(SCRIPT_POSTFIX_BYTES);
        super.writeBufferPostamble(outputBuffer);
    }

    @Override
    protected void writeBufferPreamble(ByteBuffer messagesBuffer) {
        // The parent's preamble goes first so that the script tag and the opening of the call
        // follow it directly. Every message written afterwards therefore falls inside the quoted
        // argument.
        super.writeBufferPreamble(messagesBuffer);
        messagesBuffer.put(SCRIPT_PREFIX_BYTES);
        messagesBuffer.put(MESSAGE_PREFIX_BYTES);
    }

    /**
     * Within one buffer, messages after the first are preceded by a byte of value 8. Each message
     * is written as its type byte followed by its body with the header dropped.
     */
    @Override
    protected void writeMessageToBuffer(ByteBuffer messageBuffer, ByteBuffer outputBuffer, boolean first)
            throws MessageException {

        // Add delimiters
        if (!first) {
            // Add message delimiter
            outputBuffer.put((byte) 8);
        }

        // The message
        // First write the message type, original message size does not make sense now, because of the escape
        // characters
        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));

        // Reads by absolute index, so the message buffer's position is not moved. Only bytes from
        // the end of the static header up to the limit are copied.
        for (int i = MessageUtils.getStaticHeaderLength(); i < messageBuffer.limit(); i++) {
            byte b = messageBuffer.get(i);
            // strip out CR LF
            if (b == '\r' || b == '\n') {
                // A raw line break inside a single-quoted JavaScript string literal would end the
                // literal, so CR and LF are dropped rather than escaped.
                continue;
            }
            try {
                // escape quotes, backslashes and the slash of "</", which would end the script
                if (b == QUOTE || b == BACKSLASH
                        || (b == '/' && outputBuffer.get(outputBuffer.position() - 1) == '<')) {
                    // For example, a body containing `it's` becomes `it\'s`, and `</script>`
                    // becomes `<\/script>`, so the page never sees a closing tag. The check looks
                    // one byte back in the output, which the preamble's opening quote guarantees
                    // exists.
                    outputBuffer.put(BACKSLASH);
                }
                outputBuffer.put(b);
            } catch (Throwable ex) {
                // Any failure while writing is rethrown as a MessageException, including a buffer
                // overflow when the escaping exceeds the reserved space.
                throw new MessageException("Error writing IFrame messages to HTTP Output Buffer", ex);
            }
        }
    }

}
