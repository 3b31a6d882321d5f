/*
 * Encodes a state-change request as three consecutive fields: the conversation id, then the old
 * state, then the new state, with both states written by the injected state serialiser. Reading
 * consumes the same three fields in the same order to rebuild the request.
 */
package com.dortaria.diffusion.sources.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.TopicSourceStateSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TopicSourceStateRequestSerialiser extends AbstractSerialiser<TopicSourceStateRequest>{

    /**
     * Held as the general Serialiser interface, although the constructor takes the concrete
     * TopicSourceStateSerialiser.
     */
    private final Serialiser<TopicSourceState> stateSerialiser;
    private final ConversationIdSerialiser cSerialiser;

    public TopicSourceStateRequestSerialiser(ConversationIdSerialiser cSerialiser,
            TopicSourceStateSerialiser stateSerialiser) {
        super(TopicSourceStateRequest.class);
        this.cSerialiser = cSerialiser;
        this.stateSerialiser = stateSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSourceStateRequest req)
    throws IOException {
        cSerialiser.write(out, req.getConversationId());
        // Old state must precede new state; both share one encoding, so a swapped order would
        // still parse but would invert the reported transition.
        stateSerialiser.write(out, req.getOldState());
        stateSerialiser.write(out, req.getNewState());
    }

    @Override
    protected TopicSourceStateRequest readUnchecked(InputStream in)
    throws IOException {
        ConversationId cid = cSerialiser.read(in);
        TopicSourceState oldState = stateSerialiser.read(in);
        TopicSourceState newState = stateSerialiser.read(in);
        return new TopicSourceStateRequest(cid, oldState, newState);
    }

}
