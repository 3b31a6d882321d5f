/*
 * Encodes a CountOrParserErrors as a 32-bit count followed by a list of error reports, and writes
 * both whatever the value holds. The error reports go through the ErrorReportSerialiser given to
 * the constructor, using the readList and writeCollection helpers that AbstractSerialiser
 * provides.
 */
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
 * Serialiser for {@link CountOrParserErrors}: the count, then the errors, in
 * the layout of the client filter send result.
 */
@Immutable
@CommandSerialiser(
    spec = "count-or-parser-errors",
    valueType = CountOrParserErrors.class)
public final class CountOrParserErrorsSerialiser extends AbstractSerialiser<CountOrParserErrors> {

    /**
     * Encodes each error report in the list that follows the count.
     */
    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser the error report serialiser
     */
    public CountOrParserErrorsSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        // The count is read before the list, the order that write uses. For example, a count of 3
        // with no errors is read as the int 3 followed by a list with no entries.
        final int count = EncodedDataCodec.readInt32(in);
        return new CountOrParserErrors(count, readList(in, theErrorReportSerialiser));
    }

    @Override
    public void write(OutputStream out, CountOrParserErrors value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getCount());
        // The errors are written even when there are none, so the reader can always read a list
        // after the count.
        writeCollection(out, theErrorReportSerialiser, value.getErrors());
    }
}
