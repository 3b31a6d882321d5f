/*
 * Encodes a deregistration request as nothing but its conversation id, handing both directions to
 * the ConversationIdSerialiser passed to the constructor. Because write and readUnchecked mirror
 * each other, the encoded request is exactly the encoding of its conversation id.
 */
package com.dortaria.diffusion.topics.update.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializer for UpdateSourceDeregistrationRequest
 */
@CommandSerialiser(
        spec = "update-source-deregistration-request",
        valueType = UpdateSourceDeregistrationRequest.class
)
public class UpdateSourceDeregistrationRequestSerialiser
       extends AbstractSerialiser<UpdateSourceDeregistrationRequest> {

    /**
     * The only field this serialiser encodes, so its format is the whole request's format.
     */
    private final ConversationIdSerialiser cSerialiser;

    /**
     * Sole constructor
     *
     * @param cSerialiser - the serializer to use for the conversation id
     *                      component of the de-registration request
     */
    public UpdateSourceDeregistrationRequestSerialiser(
            ConversationIdSerialiser cSerialiser) {
        super(UpdateSourceDeregistrationRequest.class);
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(
            OutputStream out, UpdateSourceDeregistrationRequest req)
            throws IOException {
        cSerialiser.write(out, req.getConversationId());
    }

    @Override
    protected UpdateSourceDeregistrationRequest readUnchecked(InputStream in)
            throws IOException {
        // Only the conversation id's bytes are consumed here, so any data after it in the stream
        // is left for whatever value is read next.
        ConversationId cid = cSerialiser.read(in);
        return new UpdateSourceDeregistrationRequest(cid);
    }
}
