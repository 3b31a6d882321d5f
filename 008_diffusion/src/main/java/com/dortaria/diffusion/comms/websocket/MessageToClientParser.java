/*
 * Maps the one-byte message type of a frame sent from server to client onto the parser or shared
 * instance for that type, and fails on any type it does not know. The encoding is passed on only
 * for the topic-message types.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.message.AbortNotificationMessage;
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
 * Parses the messages that a server sends to a client session: service messages, topic messages,
 * the close request and the abort notification.
 */
@Immutable
public final class MessageToClientParser implements MessageParser {

    @Override
    public Message parseMessage(byte messageType, MessageEncoding encoding, ByteBuffer buffer) throws ParseMessageException {
        // Each case returns at once; the only shared case is 4 with 5. Type 3, negative bytes and
        // any type other than those listed reach the default.
        switch (messageType) {
            case 0:
                return ServiceMessage.parseServiceRequest(buffer);
            // Types 1 and 2 go to the parsers named for protocol 9, while 6 and 7 go to the plain
            // response and error parsers, so one parser reads both forms.
            case 1:
                return ServiceMessage.parseProtocol9ServiceResponse(buffer);
            case 2:
                return ServiceMessage.parseProtocol9ServiceError(buffer);
            case 4:
            case 5:
                // Both topic types share one parser, which is given the type byte to tell them
                // apart.
                return ClientTopicMessage.parse(messageType, encoding, buffer);
            case 6:
                return ServiceMessage.parseServiceResponse(buffer);
            case 7:
                return ServiceMessage.parseServiceError(buffer);
            // For 28 and 29 nothing is read from the buffer; a shared instance is returned.
            case 28:
                return AbortNotificationMessage.INSTANCE;
            case 29:
                return CloseRequestMessage.INSTANCE;
            default:
                // An unknown type fails the parse rather than skipping the message; type 3, for
                // example, gives "Unrecognised message type 3".
                throw new ParseMessageException("Unrecognised message type " + messageType);
        }
    }
}
