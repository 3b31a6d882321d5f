/*
 * Serialises a request to register an update source as the conversation id followed by the topic
 * path string. It reads the two back in the same order to rebuild the request. The conversation id
 * encoding is delegated to an injected serialiser, while the path uses the shared string codec.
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
 * Serialisation of update source registration requests.
 *
 */
@CommandSerialiser(spec = "update-source-registration-request",
    valueType = UpdateSourceRegistrationRequest.class)
public class UpdateSourceRegistrationRequestSerialiser
    extends AbstractSerialiser<UpdateSourceRegistrationRequest> {

    private final ConversationIdSerialiser cSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser {@link ConversationIdSerialiser}
     */
    public UpdateSourceRegistrationRequestSerialiser(
        ConversationIdSerialiser cSerialiser) {

        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceRegistrationRequest req)
        throws IOException {

        // The id goes first and then the path. readUnchecked reads them in this order, so swapping
        // these lines on one side only would make the reader treat id bytes as the string.
        cSerialiser.write(out, req.getConversationId());
        EncodedDataCodec.writeString(out, req.getTopicPath());
    }

    @Override
    protected UpdateSourceRegistrationRequest readUnchecked(InputStream in)
        throws IOException {

        final ConversationId cid = cSerialiser.read(in);
        final String topicPath = EncodedDataCodec.readString(in);

        return new UpdateSourceRegistrationRequest(cid, topicPath);
    }
}
