/*
 * Encodes a script execution result as a collection of error reports, delegating each element to
 * the injected ErrorReportSerialiser. Reading rebuilds the list with the same element serialiser
 * and wraps it in a new result.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityCommandScriptResult}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "security-command-script-result",
    valueType = SecurityCommandScriptResult.class)
public final class SecurityCommandScriptResultSerialiser extends AbstractSerialiser<SecurityCommandScriptResult> {

    /**
     * Supplied by the constructor so the collection helpers use one element encoding for both
     * writing and reading.
     */
    private final ErrorReportSerialiser errorReportSerialiser;

    public SecurityCommandScriptResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        super(SecurityCommandScriptResult.class);

        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, SecurityCommandScriptResult value) throws IOException {
        final List<ErrorReport> errors = value.getErrors();

        // The list from getErrors is written whole, with no filtering or sorting done here.
        writeCollection(out, errorReportSerialiser, errors);
    }

    @Override
    protected SecurityCommandScriptResult readUnchecked(InputStream in) throws IOException {
        final List<ErrorReport> errors = readList(in, errorReportSerialiser);

        return new SecurityCommandScriptResult(errors);
    }

}
