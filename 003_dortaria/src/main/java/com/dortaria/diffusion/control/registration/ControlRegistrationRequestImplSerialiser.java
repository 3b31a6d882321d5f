package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for instances of
 * {@link ControlRegistrationRequestImpl}.
 *
 * <p>Serialised according to the format for instances of
 * {@code ControlRegistrationRequestImpl}, i.e.
 * essentially a tuple of an {@link ControlRegistrationParameters},
 * and a {@link ConversationId}.
 */
@Immutable
public class ControlRegistrationRequestImplSerialiser
    extends AbstractControlRegistrationRequestSerialiser<ControlRegistrationRequestImpl, ControlRegistrationParameters>
{
    /**
     * Constructor.
     *
     * @param serialiser a
     *     {@link ControlRegistrationParametersSerialiser}
     *     used to serialise control-registration-keys.
     * @param conversationIDSerialiser a {@link ConversationIdSerialiser}
     *     used to serialise conversation ids.
     */
    public ControlRegistrationRequestImplSerialiser(
        final ControlRegistrationParametersSerialiser serialiser,
        final ConversationIdSerialiser conversationIDSerialiser)
    {
        // The parameters serialiser given here fixes the key layout. completeRead is handed an
        // already decoded key and conversation id.
        super(ControlRegistrationRequestImpl.class, serialiser, conversationIDSerialiser);
    }


    @Override
    protected ControlRegistrationRequestImpl completeRead(InputStream input,
        ControlRegistrationParameters key, ConversationId conversationId)
        throws IOException
    {
        // No fields follow the key and conversation id, so the input is left untouched.
        return new ControlRegistrationRequestImpl(key, conversationId);
    }
}
