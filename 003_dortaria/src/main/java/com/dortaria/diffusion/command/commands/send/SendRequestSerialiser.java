/*
 * Encodes a send request as three consecutive parts: the topic path as an encoded string, then the
 * content through the content serialiser, then the options through the options serialiser; reading
 * takes the parts back in the same order to build a new request.
 */
package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.SendOptionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for SendRequest.
 */
public class SendRequestSerialiser extends AbstractSerialiser<SendRequest> {

    private final ContentSerialiser cSerialiser;
    private final SendOptionsSerialiser oSerialiser;


    /**
     * Constructor.
     */
    public SendRequestSerialiser(ContentSerialiser serialiser, SendOptionsSerialiser oSerialiser) {
        super(SendRequest.class);
        this.cSerialiser = serialiser;
        this.oSerialiser = oSerialiser;
    }

    @Override
    public void write(OutputStream out, SendRequest req) throws IOException {
        // The order path, content, options is the wire format, and readUnchecked must follow it
        // exactly.
        EncodedDataCodec.writeString(out, req.getTopicPath());
        cSerialiser.write(out, req.getContent());
        oSerialiser.write(out, req.getSendOptions());
    }

    @Override
    protected SendRequest readUnchecked(InputStream in) throws IOException {
        // Each read consumes exactly what the matching write produced, so a change to one side's
        // order or fields must be mirrored on the other.
        String path = EncodedDataCodec.readString(in);
        Content content = cSerialiser.read(in);
        SendOptions options = oSerialiser.read(in);
        return new SendRequest(path, content, options);
    }

}
