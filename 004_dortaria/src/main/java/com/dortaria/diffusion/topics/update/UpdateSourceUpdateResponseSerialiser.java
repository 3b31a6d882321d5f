package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialise a response to an update source.
 * <p>
 * A success response is encoded as a single zero byte; an error response as
 * a one byte followed by the error code.
 *
 */
@CommandSerialiser(spec = "update-source-update-response", valueType = UpdateSourceUpdateResponse.class)
public class UpdateSourceUpdateResponseSerialiser extends AbstractSerialiser<UpdateSourceUpdateResponse> {
    /**
     * Built once and shared. The response-topic serialiser uses the same byte mapping.
     */
    private static final UpdateSourceUpdateResponseConverter CONVERTER = new UpdateSourceUpdateResponseConverter();

    /**
     * Constructor.
     */
    public UpdateSourceUpdateResponseSerialiser() {
        super(UpdateSourceUpdateResponse.class);
    }

    @Override
    public void write(OutputStream out, UpdateSourceUpdateResponse res) throws IOException {
        // A flag byte comes first: 0 for success, 1 for error. SUCCESS writes only 0, while
        // MISSING_TOPIC writes 1 then 4.
        EncodedDataCodec.writeByte(out, (byte) (res.isError() ? 1 : 0));
        if (res.isError()) {
            EncodedDataCodec.writeByte(out, CONVERTER.toByte(res));
        }
    }

    @Override
    protected UpdateSourceUpdateResponse readUnchecked(InputStream in) throws IOException {
        // Only a zero flag means success. Any other flag is treated as an error, and a code byte
        // is read next.
        if (EncodedDataCodec.readByte(in) == 0) {
            return UpdateSourceUpdateResponse.SUCCESS;
        }
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
