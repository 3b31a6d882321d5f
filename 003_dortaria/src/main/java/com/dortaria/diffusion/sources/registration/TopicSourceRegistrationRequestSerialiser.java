/*
 * Writes and reads a topic source registration request as its conversation id followed by its
 * topic path string, using the shared ConversationIdSerialiser for the id and EncodedDataCodec for
 * the path. readUnchecked consumes the fields in the same order that write produces them.
 */
package com.dortaria.diffusion.sources.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TopicSourceRegistrationRequestSerialiser extends
AbstractSerialiser<TopicSourceRegistrationRequest> {

    private final ConversationIdSerialiser cSerialiser;

    public TopicSourceRegistrationRequestSerialiser(
            ConversationIdSerialiser cSerialiser) {
        super(TopicSourceRegistrationRequest.class);
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSourceRegistrationRequest req)
    throws IOException {
        cSerialiser.write(out, req.getConversationId());
        // The path follows the id, and reading them in any other order would misparse the stream.
        EncodedDataCodec.writeString(out, req.getTopicPath());
    }

    @Override
    protected TopicSourceRegistrationRequest readUnchecked(InputStream in)
    throws IOException {
        ConversationId cid = cSerialiser.read(in);
        String topicPath = EncodedDataCodec.readString(in);
        return new TopicSourceRegistrationRequest(cid, topicPath);
    }

}
