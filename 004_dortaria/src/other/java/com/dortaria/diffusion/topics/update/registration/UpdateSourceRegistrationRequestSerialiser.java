/*
 * Encodes a registration request as its conversation id followed by the topic path string, and
 * decodes them in that order to rebuild the request. The id encoding is delegated to the injected
 * ConversationIdSerialiser, while the path uses the EncodedDataCodec string format.
 */
package com.dortaria.diffusion.topics.update.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializer for Update Source Registration Requests
 */
@CommandSerialiser(
        spec = "update-source-registration-request",
        valueType = UpdateSourceRegistrationRequest.class
)
public class UpdateSourceRegistrationRequestSerialiser
        extends AbstractSerialiser<UpdateSourceRegistrationRequest> {

    private final ConversationIdSerialiser cSerialiser;

    /**
     * Sole constructor
     *
     * @param cSerialiser - the serializer to use for the conversation id
     *                      component of the registration request
     */
    public UpdateSourceRegistrationRequestSerialiser(
            ConversationIdSerialiser cSerialiser) {
        super(UpdateSourceRegistrationRequest.class);
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(
            OutputStream out, UpdateSourceRegistrationRequest req)
            throws IOException {
        // The id must be written before the path because readUnchecked reads the id first.
        // Swapping these writes without changing the reader would make it parse path bytes as an
        // id.
        cSerialiser.write(out, req.getConversationId());
        EncodedDataCodec.writeString(out, req.getTopicPath());
    }

    @Override
    protected UpdateSourceRegistrationRequest readUnchecked(InputStream in)
            throws IOException {
        
        ConversationId cid 
            = cSerialiser.read(in);
        // This fully qualified name is the same EncodedDataCodec imported above, so this read
        // pairs with the writeString call in write.
        String topicPath
            = com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString(in);
    
        return new UpdateSourceRegistrationRequest(cid, topicPath);
    }
}
