/*
 * Encodes an error report as its message string followed by two 32-bit integers, line then column,
 * and decodes those three fields in the same order into an ErrorReportImpl.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Error Report Serialiser.
 */
@Immutable
@CommandSerialiser(
        spec = "error-report",
        valueType = ErrorReport.class
)
public final class ErrorReportSerialiser
        extends AbstractSerialiser<ErrorReport> {

    /**
     * Create an instance of {@code ErrorReportSerialiser}.
     */
    public ErrorReportSerialiser() {
        super(ErrorReport.class);
    }

    @Override
    public void write(OutputStream out, ErrorReport value) throws IOException {
        // Field order is the wire format: readUnchecked reads message, line, then column.
        // Reordering either side makes the reader take string bytes as a number, or the reverse.
        EncodedDataCodec.writeString(out, value.getMessage());
        EncodedDataCodec.writeInt32(out, value.getLine());
        EncodedDataCodec.writeInt32(out, value.getColumn());
    }

    @Override
    protected ErrorReport readUnchecked(InputStream in) throws IOException {
        String message = EncodedDataCodec.readString(in);
        int line = EncodedDataCodec.readInt32(in);
        int column = EncodedDataCodec.readInt32(in);
        // The decoded values go straight into the implementation class, so a report read back
        // exposes the same message, line and column that were written.
        return new ErrorReportImpl(message, line, column);
    }
}
