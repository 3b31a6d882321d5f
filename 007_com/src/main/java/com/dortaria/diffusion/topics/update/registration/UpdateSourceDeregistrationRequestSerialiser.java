/*
 * Serialises a request to remove an update source registration, whose whole wire form is the
 * request's conversation id. Writing and reading both delegate to the one injected conversation id
 * serialiser, so this format changes only when that serialiser's format changes.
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
 * Serialisation of update source registration removal requests.
 *
 */
@CommandSerialiser(spec = "update-source-deregistration-request",
    valueType = UpdateSourceDeregistrationRequest.class)
public class UpdateSourceDeregistrationRequestSerialiser
    extends AbstractSerialiser<UpdateSourceDeregistrationRequest> {

    private final ConversationIdSerialiser cSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser {@link ConversationIdSerialiser}
     */
    public UpdateSourceDeregistrationRequestSerialiser(
        ConversationIdSerialiser cSerialiser) {

        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceDeregistrationRequest req)
        throws IOException {

        // Only the conversation id is written, with no topic path, unlike the registration request
        // in this package.
        cSerialiser.write(out, req.getConversationId());
    }

    @Override
    protected UpdateSourceDeregistrationRequest readUnchecked(InputStream in)
        throws IOException {

        // Reads just the one field that write emitted and leaves any later bytes in the stream for
        // the caller.
        final ConversationId cid = cSerialiser.read(in);

        return new UpdateSourceDeregistrationRequest(cid);
    }
}
