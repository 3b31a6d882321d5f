/*
 * Decodes one websocket message from a buffer: a single leading byte carries both the message type
 * and its encoding, which are split apart and passed with the rest of the buffer to the message
 * parser, and the parsed message is returned as a success.
 */
package com.dortaria.diffusion.messagechannel.ws;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A deserialiser for websocket messages.
 *
 */
@Immutable
public final class WebSocketMessageDeserialiser extends AbstractByteBufferDeserialiser<Message> {

    private final MessageParser messageParser;

    /**
     * Constructor.
     *
     * @param messageParser a message parser
     */
    public WebSocketMessageDeserialiser(MessageParser messageParser) {
        this.messageParser = messageParser;
    }

    @Override
    protected ByteBufferDeserialiser.Deserialised<Message> doRead(ByteBuffer source)
            throws ParseMessageException {
        // Reading this byte advances the position, so the parser sees only the bytes after it; no
        // length prefix is read, and the whole remaining buffer is treated as the message body.
        byte messageTypeAndEncoding = source.get();
        return success(messageParser.parseMessage(
            MessageEncoding.extractMessageType(messageTypeAndEncoding),
            MessageEncoding.extractMessageEncoding(messageTypeAndEncoding),
            source));

    }
}
