/*
 * Encodes a ClientFilterSendResult as a 32-bit count of messages sent, followed by a list of error
 * reports, and decodes it in the same order. The error list is read and written with the base
 * class list helpers, which use the supplied error report serialiser for each element.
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
 * Serialiser for {@link ClientFilterSendResult}.
 *
 */
@CommandSerialiser(
    spec = "client-filter-send-result",
    valueType = ClientFilterSendResult.class)
public final class ClientFilterSendResultSerialiser extends AbstractSerialiser<ClientFilterSendResult> {

    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser
     */
    public ClientFilterSendResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        super(ClientFilterSendResult.class);
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public ClientFilterSendResult readUnchecked(InputStream in) throws IOException {
        // The count comes first in the stream, so it is read before the error list.
        int numberSent = EncodedDataCodec.readInt32(in);
        List<ErrorReport> errors = readList(in, theErrorReportSerialiser);
        return new ClientFilterSendResult(numberSent, errors);
    }

    @Override
    public void write(OutputStream out, ClientFilterSendResult response) throws IOException {
        // Writes the count and then the errors, in the order readUnchecked reads them; a result
        // built from errors alone writes a count of 0.
        EncodedDataCodec.writeInt32(out, response.getNumberSent());
        writeCollection(out, theErrorReportSerialiser, response.getErrors());
    }
}
