/*
 * Writes a FilterSubscriptionResult as a one-byte tag followed by either the selected count or the
 * error reports, and reads the same layout back. A tag of 0 means success and is followed by a
 * 32-bit count. The write side uses tag 1 for failure, followed by the error reports, each handled
 * by the injected ErrorReportSerialiser. Only one of the two values goes on the stream, so the
 * count of a failure is never sent.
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

import net.jcip.annotations.Immutable;

/**
 * Serialiser for FilterSubscriptionResult.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "filter-subscription-result",
    valueType = FilterSubscriptionResult.class
)
public final class FilterSubscriptionResultSerialiser extends
        AbstractSerialiser<FilterSubscriptionResult> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser A serialiser for the errors in the
     *            subscription result.
     */
    public FilterSubscriptionResultSerialiser(
            ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected FilterSubscriptionResult readUnchecked(InputStream in)
            throws IOException {
        // Any tag other than 0 is read as a failure, not only 1. The rebuilt failure has a count
        // of 0, which matches what the failure constructor always sets.
        switch (EncodedDataCodec.readByte(in)) {
        case 0: {
            // Success
            final int numberSelected = EncodedDataCodec.readInt32(in);
            return new FilterSubscriptionResult(numberSelected);
        }
        default: {
            // Default - error
            final List<ErrorReport> errors =
                    readList(in, errorReportSerialiser);
            return new FilterSubscriptionResult(errors);
        }
        }
    }

    @Override
    public void write(
            OutputStream out,
            FilterSubscriptionResult result) throws IOException {
        // Branches on the stored flag rather than the list, so an unsuccessful result with an
        // empty error list still gets tag 1.
        if (result.isSuccess()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeInt32(out, result.numberSelected());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeCollection(out, errorReportSerialiser, result.errors());
        }
    }
}
