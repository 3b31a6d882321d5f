/*
 * Writes a MessagingClientFilterSendResult as a one-byte tag followed by the result's data. Tag 0
 * means success and is followed by the 32-bit sent count. Tag 1 means failure and is followed by
 * the error reports, each handled by the injected ErrorReportSerialiser. Reading follows the tag
 * and rebuilds the result through its success or failure constructor.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for MessagingClientFilterSendResult.
 *
 */
@CommandSerialiser(
    spec = "messaging-client-filter-send-result",
    valueType = MessagingClientFilterSendResult.class
)
public final class MessagingClientFilterSendResultSerialiser extends
        AbstractSerialiser<MessagingClientFilterSendResult> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser A serialiser for the errors in the
     *            send result.
     */
    public MessagingClientFilterSendResultSerialiser(
            ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected MessagingClientFilterSendResult readUnchecked(InputStream in)
            throws IOException {
        // Only tags 0 and 1 are accepted. Any other byte ends the read with an IOException instead
        // of producing a result.
        switch (EncodedDataCodec.readByte(in)) {
            case 0: {
                // Success
                final int numberSent = EncodedDataCodec.readInt32(in);
                return new MessagingClientFilterSendResult(numberSent);
            }
            case 1: {
                // Error
                final List<ErrorReport> errors = readList(in, errorReportSerialiser);
                return new MessagingClientFilterSendResult(errors);
            }
            default:
                throw new IOException("Unknown byte code");

        }
    }

    @Override
    public void write(
            OutputStream out,
            MessagingClientFilterSendResult result) throws IOException {
        // Success here means the error list is empty. So a result built through the package
        // constructor with both errors and a nonzero count is written with tag 1 and loses its
        // count, and when read back its count is 0.
        if (result.isSuccess()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeInt32(out, result.getNumberSent());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeCollection(out, errorReportSerialiser, result.getErrors());
        }
    }
}
