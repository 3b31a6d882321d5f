/*
 * Serialises an update source state change as three fields: the conversation id, the old state and
 * the new state. The id goes through an injected conversation id serialiser. Both states go
 * through one state serialiser, used twice in sequence, so only their position on the stream tells
 * the two states apart.
 */
package com.dortaria.diffusion.topics.update.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.update.UpdateSourceState;
import com.dortaria.diffusion.topics.update.UpdateSourceStateSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialisation of update source state changes.
 *
 */
@CommandSerialiser(spec = "update-source-state-request",
    valueType = UpdateSourceStateRequest.class)
public class UpdateSourceStateRequestSerialiser
    extends AbstractSerialiser<UpdateSourceStateRequest> {

    /**
     * Declared as the general Serialiser interface, although the constructor only accepts the
     * concrete update source state serialiser.
     */
    private final Serialiser<UpdateSourceState> stateSerialiser;
    private final ConversationIdSerialiser cSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser {@link ConversationIdSerialiser}
     * @param stateSerialiser {@link Serialiser} for state
     */
    public UpdateSourceStateRequestSerialiser(
        ConversationIdSerialiser cSerialiser,
        UpdateSourceStateSerialiser stateSerialiser) {

        this.cSerialiser = cSerialiser;
        this.stateSerialiser = stateSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceStateRequest req)
        throws IOException {

        cSerialiser.write(out, req.getConversationId());
        // The old state is written before the new state. readUnchecked assigns the first state it
        // reads to oldState, so reversing the order on either side would swap the direction of the
        // transition.
        stateSerialiser.write(out, req.getOldState());
        stateSerialiser.write(out, req.getNewState());
    }

    @Override
    protected UpdateSourceStateRequest readUnchecked(InputStream in)
        throws IOException {

        final ConversationId cid = cSerialiser.read(in);
        final UpdateSourceState oldState = stateSerialiser.read(in);
        final UpdateSourceState newState = stateSerialiser.read(in);

        return
            new UpdateSourceStateRequest(cid, oldState, newState);
    }
}
