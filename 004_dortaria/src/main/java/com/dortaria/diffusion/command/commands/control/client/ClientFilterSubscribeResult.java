/*
 * Carries the outcome of a filter subscribe, either a selected count or a list of error reports,
 * with both forms held by AbstractFilterSubscribeResult.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Result for ClientFilterSubscribeCommand.
 *
 */
@Immutable
public final class ClientFilterSubscribeResult extends
    AbstractFilterSubscribeResult {

    /**
     * Successful result.
     *
     * @param numberSelected
     */
    public ClientFilterSubscribeResult(int numberSelected) {
        // Success form: the result serialiser writes this count as a 32-bit integer after status
        // byte 0.
        super(numberSelected);
    }

    /**
     * Failure result.
     *
     * @param errors
     */
    public ClientFilterSubscribeResult(List<ErrorReport> errors) {
        super(errors);
    }
}
