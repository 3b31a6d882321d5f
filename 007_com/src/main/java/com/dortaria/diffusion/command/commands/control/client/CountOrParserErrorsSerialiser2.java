package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CountOrParserErrors}: a byte that is 0 for a count,
 * followed by the count, or 1 for parser errors, followed by the errors, in
 * the layout of the messaging client filter send result.
 */
@Immutable
@CommandSerialiser(
    spec = "count-or-parser-errors2",
    valueType = CountOrParserErrors.class)
public final class CountOrParserErrorsSerialiser2 extends AbstractSerialiser<CountOrParserErrors> {

    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser the error report serialiser
     */
    public CountOrParserErrorsSerialiser2(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        switch (EncodedDataCodec.readByte(in)) {
            case 0:
                return new CountOrParserErrors(EncodedDataCodec.readInt32(in));
            case 1:
                return new CountOrParserErrors(readList(in, theErrorReportSerialiser));
            default:
                throw new IOException("Unknown byte code");
        }
    }

    @Override
    public void write(OutputStream out, CountOrParserErrors value) throws IOException {
        if (value.hasErrors()) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeCollection(out, theErrorReportSerialiser, value.getErrors());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeInt32(out, value.getCount());
        }
    }
}
