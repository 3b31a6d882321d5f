/*
 * Encodes and decodes ControlRegistrationRequestImpl, the request that carries plain
 * ControlRegistrationParameters plus a conversation ID. The base request serialiser reads and
 * writes both parts using the serialisers passed to the constructor. completeRead only combines
 * the decoded values and reads nothing more from the stream.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for ControlRegistrationRequestImpl messages.
 *
 */
@Immutable
@CommandSerialiser(spec = "control-registration-request-impl", valueType = ControlRegistrationRequestImpl.class)
public class ControlRegistrationRequestImplSerialiser
    extends AbstractControlRegistrationRequestSerialiser<ControlRegistrationRequestImpl, ControlRegistrationParameters> {

    /**
     * Constructor
     * @param parametersSerialiser serialiser for the control parameters
     * @param conversationIDSerialiser serialiser for the conversation ID
     */
    public ControlRegistrationRequestImplSerialiser(
        ControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        super(ControlRegistrationRequestImpl.class, parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected ControlRegistrationRequestImpl completeRead(InputStream in, ControlRegistrationParameters key,
        ConversationId cid) throws IOException {
        // The decoded parameters arrive as key and go straight into the request constructor
        // together with the conversation ID.
        return new ControlRegistrationRequestImpl(key, cid);
    }
}
