/*
 * Writes a send request as three consecutive parts, the topic path as an encoded string, then the
 * content and then the options through injected serialisers, and reads them back in the same order
 * to build a new SendRequest.
 */
package com.dortaria.diffusion.command.commands.send;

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
 * Serialiser for {@link SendRequest} objects.
 *
 */
@CommandSerialiser(spec = "send-request", valueType = SendRequest.class)
public class SendRequestSerialiser extends AbstractSerialiser<SendRequest> {

    private final ContentSerialiser cSerialiser;
    private final SendOptionsSerialiser oSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser for the content
     * @param oSerialiser for the options
     */
    public SendRequestSerialiser(
        final ContentSerialiser cSerialiser,
        final SendOptionsSerialiser oSerialiser) {
        super(SendRequest.class);
        this.cSerialiser = cSerialiser;
        this.oSerialiser = oSerialiser;
    }

    @Override
    public void write(OutputStream out, SendRequest req) throws IOException {
        // The order path, content, options is the layout; readUnchecked consumes fields in exactly
        // this sequence, so changing one side alone corrupts decoding.
        EncodedDataCodec.writeString(out, req.getTopicPath());
        this.cSerialiser.write(out, req.getContent());
        this.oSerialiser.write(out, req.getSendOptions());
    }

    @Override
    protected SendRequest readUnchecked(InputStream in) throws IOException {
        // Each step relies on the previous one consuming exactly its own field, so the next reader
        // starts at the right position.
        String path = EncodedDataCodec.readString(in);
        Content content = this.cSerialiser.read(in);
        SendOptions options = this.oSerialiser.read(in);

        return new SendRequest(path, content, options);
    }

}
