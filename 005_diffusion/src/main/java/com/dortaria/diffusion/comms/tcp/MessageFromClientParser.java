/*
 * Maps the one-byte message type read from a client connection to the parser for that kind of
 * message. Only topic messages are also given the encoding. The class holds no state.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Thread-Safe; Message parser for client messages.
 */
@Immutable
public final class MessageFromClientParser implements MessageParser {

    @Override
    public Message parseMessage(byte messageType, MessageEncoding encoding, ByteBuffer buffer) throws ParseMessageException {
        // Types 4 and 5 share one parser, which is also passed the type byte. Type 29 reads
        // nothing from the buffer and returns a shared instance.
        switch (messageType) {
            case 1:
                return ServiceMessage.parseProtocol9ServiceResponse(buffer);
            case 2:
                return ServiceMessage.parseProtocol9ServiceError(buffer);
            case 4:
            case 5:
                return ClientTopicMessage.parse(messageType, encoding, buffer);
            case 6:
                return ServiceMessage.parseServiceResponse(buffer);
            case 7:
                return ServiceMessage.parseServiceError(buffer);
            case 0:
                return ServiceMessage.parseServiceRequest(buffer);
            case 29:
                return CloseRequestMessage.INSTANCE;
            default:
                // Java bytes are signed, so any value not listed here, including negative ones,
                // fails. The exception message names the offending type.
                throw new ParseMessageException("Unrecognised message type " + messageType);
        }
    }

}
