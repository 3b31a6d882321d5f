package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link ControlRegistrationRequest}.
 *
 */
@Immutable
public final class ControlRegistrationRequestImpl
    extends AbstractControlRegistrationRequest<ControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the {@link ControlRegistrationParameters}.
     * @param cid the {@link ConversationId}.
     */
    public ControlRegistrationRequestImpl(ControlRegistrationParameters parameters, ConversationId cid) {
        // Takes the base parameters type, so any subclass of parameters can be carried. Equality
        // still tells them apart by exact class.
        super(parameters, cid);
    }

}
