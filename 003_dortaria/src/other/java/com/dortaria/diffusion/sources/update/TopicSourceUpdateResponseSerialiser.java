/*
 * Encodes an update response as one header byte, OK or ERROR, followed by the error's one-byte
 * code only when there is an error. Decoding reverses this, so a success takes one byte on the
 * stream and a failure takes two.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.TopicSource.Updater.UpdateError;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link TopicSourceUpdateResponse} serialiser.
 */
public class TopicSourceUpdateResponseSerialiser extends AbstractSerialiser<TopicSourceUpdateResponse> {

    private static final byte OK    = 0x00;
    private static final byte ERROR = 0x01;
    private static final ByteEnumConverter<UpdateError> CONVERTER =
            ByteEnumConverter.forClass(UpdateError.class);

    /**
     * Constructor.
     */
    public TopicSourceUpdateResponseSerialiser() {
        super(TopicSourceUpdateResponse.class);
    }

    @Override
    public void write(OutputStream out, TopicSourceUpdateResponse res)
        throws IOException {

        byte header = res.isError() ?
                ERROR : OK;

        EncodedDataCodec.writeByte(out, header);

        if (res.isError()) {
            // The code byte comes from the error itself; readUnchecked turns it back into an
            // UpdateError through CONVERTER.
            EncodedDataCodec.writeByte(out, res.getUpdateError().getCode());
        }
    }

    @Override
    protected TopicSourceUpdateResponse readUnchecked(InputStream in)
        throws IOException {

        byte header = EncodedDataCodec.readByte(in);

        // Any header other than OK is handled as an error, so the following byte is always read as
        // an error code.
        if (OK == header) {
            return new TopicSourceUpdateResponse();
        } else {
            UpdateError error = CONVERTER.fromCode(EncodedDataCodec.readByte(in));
            return new TopicSourceUpdateResponse(error);
        }
    }

}
