package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for instances of
 * {@link TopicControlRegistrationRequest}.
 *
 * <p>Serialised according to the format for instances of
 * {@code TopicControlRegistrationRequest}, a variant of the
 * format for {@link ControlRegistrationRequest}; that is, essentially a tuple of
 * an {@link TopicControlRegistrationParameters}, and a {@link ConversationId}.
 */
@Immutable
public class TopicControlRegistrationRequestSerialiser
    extends
    AbstractControlRegistrationRequestSerialiser<TopicControlRegistrationRequest, TopicControlRegistrationParameters>
{
    /**
     * Constructor.
     *
     * @param serialiser a
     *     {@link TopicControlRegistrationParametersSerialiser}
     *     used to serialise control-registration-keys.
     * @param conversationIDSerialiser a {@link ConversationIdSerialiser}
     *     used to serialise conversation ids.
     */
    public TopicControlRegistrationRequestSerialiser(
        final TopicControlRegistrationParametersSerialiser serialiser,
        final ConversationIdSerialiser conversationIDSerialiser)
    {
        // The topic parameters serialiser given here decides the key layout, so the request format
        // changes whenever that serialiser changes.
        super(TopicControlRegistrationRequest.class, serialiser, conversationIDSerialiser);
    }


    @Override
    protected TopicControlRegistrationRequest completeRead(InputStream input,
        TopicControlRegistrationParameters key, ConversationId conversationId)
        throws IOException
    {
        // Nothing follows the key and conversation id, so no further input is read.
        return new TopicControlRegistrationRequest(key, conversationId);
    }
}
