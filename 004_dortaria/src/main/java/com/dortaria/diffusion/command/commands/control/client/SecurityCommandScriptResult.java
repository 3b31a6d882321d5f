package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A result of executing a {@link SecurityCommandScript}
 *
 */
@Immutable
public final class SecurityCommandScriptResult extends AbstractWrapper<List<ErrorReport>> {

    /**
     * Constructor
     *
     * @param errors - the errors from executing the script
     */
    public SecurityCommandScriptResult(List<ErrorReport> errors) {
        // The error list is the wrapped value returned by getErrors. Its contract is an empty
        // list, not null, when there were no errors.
        super(errors);
    }

    /**
     * @return the list of errors from executing the script, if no errors occurred then this will be an empty list.
     */
    public List<ErrorReport> getErrors() {
        return getWrapped();
    }
}
