/*
 * Encodes and decodes TopicControlRegistrationRequest messages, which combine topic control
 * registration parameters with a conversation ID. The base request serialiser handles both encoded
 * parts through the parameters serialiser and conversation ID serialiser supplied to the
 * constructor. completeRead only assembles the already decoded values and reads no further bytes.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for TopicControlRegistrationRequest messages.
 *
 */
@Immutable
@CommandSerialiser(spec = "topic-control-registration-request", valueType = TopicControlRegistrationRequest.class)
public class TopicControlRegistrationRequestSerialiser
    extends AbstractControlRegistrationRequestSerialiser<TopicControlRegistrationRequest,
    TopicControlRegistrationParameters> {

    /**
     * Constructor
     * @param parametersSerialiser serialiser for the control parameters
     * @param conversationIDSerialiser serialiser for the conversation ID
     */
    public TopicControlRegistrationRequestSerialiser(
        TopicControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        super(TopicControlRegistrationRequest.class, parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected TopicControlRegistrationRequest completeRead(
        InputStream in, TopicControlRegistrationParameters parameters,
        ConversationId cid)
        throws IOException {
        // No fields beyond the parameters and conversation ID belong to this request, so the
        // stream is not read here.
        return new TopicControlRegistrationRequest(parameters, cid);
    }
}
