/*
 * Writes headers as a 32-bit count followed by each string in order, and reads them back in the
 * same order into a new HeadersImpl.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Headers;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link AbstractSerialiser} for a {@link Headers} object.
 */
public final class HeadersSerialiser extends AbstractSerialiser<Headers> {

    /**
     * Construct.
     */
    public HeadersSerialiser() {
        super(Headers.class);
    }

    @Override
    public void write(OutputStream out, Headers value) throws java.io.IOException {
        int numberOfHeaders = value.size();
        EncodedDataCodec.writeInt32(out, numberOfHeaders);
        for (String header : value) {
            EncodedDataCodec.writeString(out, header);
        }
    }

    @Override
    protected Headers readUnchecked(InputStream in) throws IOException {
        int numberOfHeaders = EncodedDataCodec.readInt32(in);
        // A count of zero yields empty headers. A negative count can only come from corrupt or
        // mismatched input, so it is rejected before anything else is read.
        if (numberOfHeaders < 0) {
            throw new IOException("Invalid number of headers: " + numberOfHeaders);
        }
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < numberOfHeaders; ++i) {
            headers.add(EncodedDataCodec.readString(in));
        }
        return new HeadersImpl(headers);
    }
}
