/*
 * Serialises a deregistration request as nothing but its conversation id, using the injected
 * ConversationIdSerialiser; reading rebuilds the request from that single id, so writer and reader
 * must agree that no other field follows.
 */
package com.dortaria.diffusion.sources.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TopicSourceDeregistrationRequestSerialiser extends
AbstractSerialiser<TopicSourceDeregistrationRequest> {

    private final ConversationIdSerialiser cSerialiser;

    public TopicSourceDeregistrationRequestSerialiser(
            ConversationIdSerialiser cSerialiser) {
        super(TopicSourceDeregistrationRequest.class);
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSourceDeregistrationRequest req)
    throws IOException {
        // The conversation id is the entire wire form of this request.
        cSerialiser.write(out, req.getConversationId());
    }

    @Override
    protected TopicSourceDeregistrationRequest readUnchecked(InputStream in)
    throws IOException {
        ConversationId cid = cSerialiser.read(in);
        return new TopicSourceDeregistrationRequest(cid);
    }

}
