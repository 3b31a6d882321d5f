/*
 * Encodes the outcome of a set request as nothing but its list of error reports, with each element
 * handled by the error report serialiser supplied at construction. Decoding rebuilds the result
 * from that list, so an empty list on the wire reads back as a successful result.
 */
package com.dortaria.diffusion.metrics.alerts;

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
 * Serialiser for the set metric alert response.
 *
 */
@CommandSerialiser(
    spec = "protocol29-set-metric-alert-result",
    valueType = SetMetricAlertResult.class
)
public final class Protocol29SetMetricAlertResultSerialiser
        extends AbstractSerialiser<SetMetricAlertResult> {

    /**
     * The error report serialiser.
     */
    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser Error report serialiser
     */
    public Protocol29SetMetricAlertResultSerialiser(
            ErrorReportSerialiser errorReportSerialiser) {

        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(
            OutputStream out,
            SetMetricAlertResult value) throws IOException {

        // Only the errors are written. Success is worked out from them on the receiving side, so
        // there is no separate flag to keep consistent.
        EncodedDataCodec.writeCollection(out, errorReportSerialiser, value.getErrors());
    }

    @Override
    protected SetMetricAlertResult readUnchecked(InputStream in)
            throws IOException {

        // This must use the same element serialiser as write, or the reports will not decode.
        List<ErrorReport> errors = EncodedDataCodec.readList(in, errorReportSerialiser);

        return new SetMetricAlertResult(errors);
    }
}
