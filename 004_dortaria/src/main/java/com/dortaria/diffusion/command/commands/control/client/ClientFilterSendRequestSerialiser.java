/*
 * Converts a ClientFilterSendRequest to and from a byte stream as four fields in a fixed order:
 * session filter string, topic path string, content, then send options. Reading rebuilds the
 * request from those fields in the same order, so readUnchecked and write must change together.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.SendOptionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link ClientFilterSendRequest}.
 *
 */
@CommandSerialiser(
    spec = "client-filter-send-request",
    valueType = ClientFilterSendRequest.class)
public final class ClientFilterSendRequestSerialiser extends AbstractSerialiser<ClientFilterSendRequest> {

    /**
     * Both helper serialisers are supplied by the caller and reused for every request.
     */
    private final SendOptionsSerialiser theSendOptionsSerialiser;
    private final ContentSerialiser theContentSerialiser;

    /**
     * Constructor.
     *
     * @param contentSerialiser
     * @param optionsSerialiser
     */
    public ClientFilterSendRequestSerialiser(
        ContentSerialiser contentSerialiser,
        SendOptionsSerialiser optionsSerialiser) {
        super(ClientFilterSendRequest.class);
        this.theContentSerialiser = contentSerialiser;
        this.theSendOptionsSerialiser = optionsSerialiser;
    }

    @Override
    public ClientFilterSendRequest readUnchecked(InputStream in) throws IOException {
        // The read order must match the write order below exactly, or one field's bytes would be
        // read as another's.
        String sessionFilter = EncodedDataCodec.readString(in);
        String path = EncodedDataCodec.readString(in);
        Content content = theContentSerialiser.read(in);
        SendOptions options = theSendOptionsSerialiser.read(in);
        return new ClientFilterSendRequest(sessionFilter, path, content, options);
    }

    @Override
    public void write(OutputStream out, ClientFilterSendRequest request) throws IOException {
        // The field order here defines the byte layout that readUnchecked expects.
        EncodedDataCodec.writeString(out, request.getSessionFilter());
        EncodedDataCodec.writeString(out, request.getTopicPath());
        theContentSerialiser.write(out, request.getContent());
        theSendOptionsSerialiser.write(out, request.getSendOptions());
    }
}
