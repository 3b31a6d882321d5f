/*
 * Converts a ChangeAuthorisationRolesFilterResult to and from a stream. The stream holds a 32-bit
 * count of changed sessions followed by the result's error reports, each handled by the injected
 * ErrorReportSerialiser. Both fields are always written, whether or not the result holds errors,
 * and they are read back in the same order.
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
 * Serialiser for ChangeAuthorisationRolesFilterResult.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "change-authorisation-roles-filter-result",
    valueType = ChangeAuthorisationRolesFilterResult.class
)
public final class ChangeAuthorisationRolesFilterResultSerialiser extends
    AbstractSerialiser<ChangeAuthorisationRolesFilterResult> {
    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     * @param errorReportSerialiser serialiser for ErrorReports
     */
    public ChangeAuthorisationRolesFilterResultSerialiser(
            ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        ChangeAuthorisationRolesFilterResult response) throws IOException {

        // The count goes first and the errors second, which is the order readUnchecked reads them
        // in, so the two methods must change together.
        EncodedDataCodec.writeInt32(out, response.getNumberOfSessionsChanged());
        writeCollection(out, errorReportSerialiser, response.getErrors());
    }

    @Override
    protected ChangeAuthorisationRolesFilterResult readUnchecked(InputStream in)
        throws IOException {
        final int numberOfSessionsChanged = EncodedDataCodec.readInt32(in);
        final List<ErrorReport> errors =
            readList(in, errorReportSerialiser);

        // Uses the two-argument constructor rather than the success or failure ones, so a result
        // that carries both a nonzero count and errors comes back with both intact.
        return new ChangeAuthorisationRolesFilterResult(
            numberOfSessionsChanged,
            errors);
    }
}
