/*
 * Maps a one-byte message type code to the InternalMessage decoded from the rest of the buffer.
 * Each case hands the buffer to one message class's constructor or static parse method.
 * Topic-related message types also receive the TopicAliasMap held by this parser, and type 21 is
 * first offered to the service interceptor. Codes without a case raise ParseMessageException, so
 * callers must handle that for any unlisted type.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.AckMessage;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CommandLoadMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.CommandNotificationMessage;
import com.dortaria.diffusion.message.CredentialsMessage;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.FetchReplyMessage;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServerPingMessageImpl;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.message.TopicRemovedMessage;

import java.nio.ByteBuffer;

/**
 * Generate {@link InternalMessage} objects from a {@link ByteBuffer}.
 *
 */
public class MessageToClientParser implements MessageParser {
    /**
     * Passed unchanged to every message type that accepts an alias map, so all of them share one
     * instance across parse calls.
     */
    private final TopicAliasMap theTopicAliasMap;
    /**
     * Consulted only for type 21; a null result from its parse means the buffer is read as a
     * DeltaMessage instead.
     */
    private final ServiceMessageInterceptor serviceInterceptor;

    /**
     * Constructor.
     *
     * @param topicAliasMap the shared topic alias map
     * @param serviceInterceptor the service interceptor to use
     */
    public MessageToClientParser(
            TopicAliasMap topicAliasMap,
            ServiceMessageInterceptor serviceInterceptor) {
        this.theTopicAliasMap = topicAliasMap;
        this.serviceInterceptor = serviceInterceptor;
    }

    @Override
    public InternalMessage parseMessage(
            byte messageType,
            MessageEncoding encoding,
            ByteBuffer buffer) throws ParseMessageException {
        // Types 4 and 5 share one parser, which receives the type code so it can tell them apart;
        // gaps in the numbering such as 3 or 22 fall to the default case.
        switch (messageType) {
        case 0:
            return ServiceMessage.parseServiceRequest(buffer);
        case 1:
            return ServiceMessage.parseServiceResponse(buffer);
        case 2:
            return ServiceMessage.parseServiceError(buffer);
        case 4:
        case 5:
            return ClientTopicMessage.parse(messageType, encoding, buffer);
        case 20:
            return new TopicLoadMessage(encoding, buffer, theTopicAliasMap);
        case 21:
            {
                // The interceptor reads from the same buffer object first; a non-null result is
                // returned as is, otherwise the DeltaMessage constructor starts from whatever
                // position the interceptor left.
                InternalMessage sm = serviceInterceptor.parse(buffer);
                if (sm != null) return sm;
            }
            return new DeltaMessage(encoding, buffer, theTopicAliasMap);
        case 24:
            return new ServerPingMessageImpl(buffer);
        case 25:
            return new ClientPingMessageImpl(buffer);
        case 27:
            return CredentialsMessage.parseRejectedMessage(buffer);
        case 28:
            // The buffer is not read for an abort notification, and the same shared instance is
            // returned every time.
            return AbortNotificationMessage.INSTANCE;
        case 30:
            return TopicLoadMessage.parseAck(buffer, theTopicAliasMap);
        case 31:
            return DeltaMessage.parseAck(buffer, theTopicAliasMap);
        case 32:
            return new AckMessage(buffer);
        case 34:
            return new FetchReplyMessage(encoding, buffer, theTopicAliasMap);
        case 35:
            return TopicRemovedMessage.parse(buffer);
        case 36:
        	return new CommandMessage(buffer, theTopicAliasMap);
        case 40:
        	return new CommandLoadMessage(buffer, theTopicAliasMap);
        case 41:
        	return new CommandNotificationMessage(buffer, theTopicAliasMap);
        default:
            // Any type code without a case, for example 3, ends here and is included in the
            // exception message.
            throw new ParseMessageException("Unrecognised message type " + messageType);
        }
    }
}
