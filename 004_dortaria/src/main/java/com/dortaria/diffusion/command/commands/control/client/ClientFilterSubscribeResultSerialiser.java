/*
 * Encodes and decodes a ClientFilterSubscribeResult as a status byte followed by a payload that
 * depends on it. The private ResultConverter maps SUCCESS to 0 and FAILURE to 1. write picks the
 * status from isSuccess and then emits either the selected count as a 32-bit integer or the error
 * report list. readUnchecked reads the byte and branches the same way, with error reports handled
 * by the injected ErrorReportSerialiser through the inherited list helpers.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * ClientFilterSubscribeResult serialiser.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "client-filter-subscribe-result",
    valueType = ClientFilterSubscribeResult.class
)
public final class ClientFilterSubscribeResultSerialiser
    extends AbstractSerialiser<ClientFilterSubscribeResult>
{
    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser
     */
    public ClientFilterSubscribeResultSerialiser(
        final ErrorReportSerialiser errorReportSerialiser
    ) {
        super(ClientFilterSubscribeResult.class);
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected ClientFilterSubscribeResult readUnchecked(
        final InputStream in
    ) throws IOException {
        // A new converter is built on each call; the decoded byte decides which payload follows,
        // e.g. byte 1 means a list of error reports comes next.
        final AbstractFilterSubscribeResult.Result result =
            new ResultConverter().fromByte(EncodedDataCodec.readByte(in));

        switch (result) {
            case SUCCESS: {
                final int numberSelected = EncodedDataCodec.readInt32(in);

                return new ClientFilterSubscribeResult(numberSelected);
            }
            case FAILURE: {
                final List<ErrorReport> errors =
                    readList(in, errorReportSerialiser);

                return new ClientFilterSubscribeResult(errors);
            }
            // Any Result value other than the two handled here falls through to the IOException
            // below instead of returning a result.
            default:
        }

        throw new IOException("Unexpected status");
    }

    @Override
    public void write(
        final OutputStream out,
        final ClientFilterSubscribeResult response
    ) throws IOException {
        // Only success carries a count, so getNumberSelected is read on this branch alone; a
        // failure sends its error list instead.
        if (response.isSuccess()) {
            EncodedDataCodec.writeByte(
                out,
                new ResultConverter().toByte(
                    AbstractFilterSubscribeResult.Result.SUCCESS));
            EncodedDataCodec.writeInt32(out, response.getNumberSelected());
        }
        else {
            EncodedDataCodec.writeByte(
                out,
                new ResultConverter().toByte(
                    AbstractFilterSubscribeResult.Result.FAILURE));
            writeCollection(out, errorReportSerialiser, response.getErrors());
        }
    }

    private static final class ResultConverter
        extends EnumConverter<AbstractFilterSubscribeResult.Result> {

        private ResultConverter() {
            super(
                AbstractFilterSubscribeResult.Result.class,
                new ByteValues<AbstractFilterSubscribeResult.Result>() {

                    @Override
                    public byte value(
                        final AbstractFilterSubscribeResult.Result e) {
                        // These byte codes are the wire values both read and write depend on;
                        // changing one breaks decoding of data encoded under the old mapping.
                        switch (e) {
                        case SUCCESS:
                            return 0;

                        case FAILURE:
                            return 1;

                        default:
                            // Reached only for a Result constant this mapping does not list.
                            throw new IllegalArgumentException();
                        }
                    }
                });
        }
    }
}
