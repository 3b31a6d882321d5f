/*
 * Writes a SecurityCommandScriptResult as nothing but its list of error reports, each handled by
 * the injected ErrorReportSerialiser, and reads that list back into a new result. No count or flag
 * is sent, so the errors are the only state that crosses the stream.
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
 * Serialiser for SecurityCommandScriptResult.
 */
@Immutable
@CommandSerialiser(
        spec = "security-command-script-result",
        valueType = SecurityCommandScriptResult.class
)
public final class SecurityCommandScriptResultSerialiser extends AbstractSerialiser<SecurityCommandScriptResult> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser The serialiser of error reports.
     */
    public SecurityCommandScriptResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, SecurityCommandScriptResult value) throws IOException {
        List<ErrorReport> errors = value.getErrors();
        writeCollection(out, errorReportSerialiser, errors);
    }

    @Override
    protected SecurityCommandScriptResult readUnchecked(InputStream in) throws IOException {
        // An empty list is written and read like any other, giving a result with no errors.
        List<ErrorReport> errors = readList(in, errorReportSerialiser);
        return new SecurityCommandScriptResult(errors);
    }
}
