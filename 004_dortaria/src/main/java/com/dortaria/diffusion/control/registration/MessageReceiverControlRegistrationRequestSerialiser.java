/*
 * Encodes and decodes message receiver control registration requests, which pair registration
 * parameters with a conversation ID. The base request serialiser encodes and decodes both parts
 * through the parameters serialiser and the conversation ID serialiser given to the constructor.
 * completeRead only receives the decoded pieces and wraps them in a request object.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for MessageReceiverControlRegistrationRequest messages.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "message-receiver-control-registration-request",
    valueType = MessageReceiverControlRegistrationRequest.class
)
public final class MessageReceiverControlRegistrationRequestSerialiser
    extends AbstractControlRegistrationRequestSerialiser<MessageReceiverControlRegistrationRequest,
    MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor
     * @param parametersSerialiser serialiser for the control parameters
     * @param conversationIDSerialiser serialiser for the conversation ID
     */
    public MessageReceiverControlRegistrationRequestSerialiser(
        MessageReceiverControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        super(MessageReceiverControlRegistrationRequest.class, parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected MessageReceiverControlRegistrationRequest completeRead(
        InputStream in, MessageReceiverControlRegistrationParameters parameters,
        ConversationId cid)
        throws IOException {
        // No fields follow the parameters and conversation ID, so nothing more is read from the
        // stream here.
        return new MessageReceiverControlRegistrationRequest(parameters, cid);
    }
}
