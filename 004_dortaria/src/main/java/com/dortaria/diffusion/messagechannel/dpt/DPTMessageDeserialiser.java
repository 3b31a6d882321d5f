package com.dortaria.diffusion.messagechannel.dpt;

import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A class for reading DPT client protocol messages from channel input.
 *
 */
@Immutable
public final class DPTMessageDeserialiser extends AbstractByteBufferDeserialiser<Message> {
    private final MessageParser messageParser;
    private final int maximumMessageSize;

    /**
     * Constructor.
     *
     * @param messageParser a message parser
     * @param maximumMessageSize the maximum permitted message size
     */
    public DPTMessageDeserialiser(MessageParser messageParser, int maximumMessageSize) {
        this.messageParser = messageParser;
        this.maximumMessageSize = maximumMessageSize;
    }

    @Override
    public ByteBufferDeserialiser.Deserialised<Message> doRead(ByteBuffer buffer)
            throws DeserialisationException {

        // The length prefix counts itself, so the message spans messageLength bytes from here. For
        // example, a length of 10 is 4 prefix bytes, a type byte, an encoding byte and 4 body
        // bytes.
        final int originalPosition = buffer.position();
        final int originalRemaining = buffer.remaining();
        int messageLength;

        // Fewer than 4 bytes cannot hold the length prefix.
        if (originalRemaining < 4) {
            return insufficientData();
        }

        messageLength = buffer.getInt();

        // Must be at least 6 in length
        if (messageLength < 6) {
            // Six is the prefix plus the type and encoding bytes. This also rejects zero and
            // negative lengths.
            throw new ParseMessageException("Invalid DPT message - only " + messageLength + " bytes long");
        }
        // The length is checked as soon as the prefix arrives, before waiting for the body.
        if (messageLength >  maximumMessageSize) {
            throw MaxMessageSizeException.logWithoutStackTrace("Received " + messageLength
                + " byte message exceeding the configured maximum message size of "
                + maximumMessageSize + " bytes");
        }

        if (originalRemaining < messageLength) {
            return insufficientData();
        }

        final int originalLimit = buffer.limit();

        // Narrow the limit so the parser sees only this message and cannot read into the next one.
        buffer.limit(originalPosition + messageLength);
        byte messageType = buffer.get();
        byte encodingByte = buffer.get();
        Message result = messageParser.parseMessage(messageType,
            MessageEncoding.parseEncodingByte(encodingByte), buffer);
        buffer.limit(originalLimit);
        return success(result);
    }
}
