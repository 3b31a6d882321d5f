/*
 * Encodes a state-change request as three consecutive values: the conversation id, then the old
 * state, then the new state, and reads them back in that order. The id uses the injected
 * ConversationIdSerialiser, and both states use the one injected UpdateSourceStateSerialiser. Old
 * and new therefore share an encoding and are told apart only by their position in the stream.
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
 * Serialiser for Update source state change requests
 */
@CommandSerialiser(
        spec = "update-source-state-request",
        valueType = UpdateSourceStateRequest.class
)
public class UpdateSourceStateRequestSerialiser
        extends AbstractSerialiser<UpdateSourceStateRequest> {

    /**
     * Declared as the general Serialiser interface although the constructor takes an
     * UpdateSourceStateSerialiser; only write and read are called on it.
     */
    private final Serialiser<UpdateSourceState> stateSerialiser;
    private final ConversationIdSerialiser cSerialiser;

    /**
     * Sole constructor
     *
     * @param cSerialiser - the serialiser for the conversation id component
     *                      of the request
     * @param stateSerialiser - serialiser for the state objects (old and new)
     *                          that are present in the request
     */
    public UpdateSourceStateRequestSerialiser(
            ConversationIdSerialiser cSerialiser,
            UpdateSourceStateSerialiser stateSerialiser) {
        super(UpdateSourceStateRequest.class);
        this.cSerialiser = cSerialiser;
        this.stateSerialiser = stateSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceStateRequest req)
            throws IOException {
        cSerialiser.write(out, req.getConversationId());
        stateSerialiser.write(out, req.getOldState());
        stateSerialiser.write(out, req.getNewState());
    }

    @Override
    protected UpdateSourceStateRequest readUnchecked(InputStream in)
            throws IOException {
        ConversationId cid = cSerialiser.read(in);
        UpdateSourceState oldState = stateSerialiser.read(in);
        // This second state read is the new state; the order matches write, which emits
        // getOldState before getNewState.
        UpdateSourceState newState = stateSerialiser.read(in);

        return new UpdateSourceStateRequest(cid, oldState, newState);
    }
}
