/*
 * Encodes an ErrorReportList as a collection of error reports, delegating each element to the
 * ErrorReportSerialiser passed to the constructor. write and readUnchecked use that same
 * serialiser, so the element format is whatever it defines.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a list of {@link ErrorReport}s.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "error-report-list",
    valueType = ErrorReportList.class)
public final class ErrorReportListSerialiser
    extends AbstractSerialiser<ErrorReportList> {

    /**
     * The element codec used in both directions.
     */
    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser the error report serialiser
     */
    public ErrorReportListSerialiser(
        ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, ErrorReportList value) throws IOException {
        final List<ErrorReport> errors = value.getErrors();
        // Only the error list is written; the wrapper adds nothing to the encoding, and
        // readUnchecked rebuilds the wrapper around the decoded list.
        EncodedDataCodec.writeCollection(out, errorReportSerialiser, errors);
    }

    @Override
    protected ErrorReportList readUnchecked(InputStream in)
        throws IOException {
        final List<ErrorReport> errors =
            EncodedDataCodec.readList(in, errorReportSerialiser);
        return new ErrorReportList(errors);
    }
}
