/*
 * Writes a ClientFilterSendResult as a 32-bit sent count followed by its error reports, each
 * handled by the injected ErrorReportSerialiser, and reads the same two fields back in that order.
 * Both fields go on the stream whatever the result holds. There is no tag marking success or
 * failure.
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
 * Serialiser for ClientFilterSendResult.
 *
 */
@CommandSerialiser(
    spec = "client-filter-send-result",
    valueType = ClientFilterSendResult.class
)
public final class ClientFilterSendResultSerialiser extends
    AbstractSerialiser<ClientFilterSendResult> {

    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser The error report serialiser.
     */
    public ClientFilterSendResultSerialiser(
            ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected ClientFilterSendResult readUnchecked(InputStream in)
        throws IOException {
        final int numberSent = EncodedDataCodec.readInt32(in);
        final List<ErrorReport> errors =
            readList(in, theErrorReportSerialiser);

        // The two-argument constructor keeps both the count and the errors exactly as read, so a
        // result with a nonzero count and errors survives the round trip.
        return new ClientFilterSendResult(
            numberSent,
            errors);
    }

    @Override
    public void write(
        OutputStream out,
        ClientFilterSendResult response) throws IOException {

        EncodedDataCodec.writeInt32(out, response.getNumberSent());
        writeCollection(out, theErrorReportSerialiser, response.getErrors());
    }
}
