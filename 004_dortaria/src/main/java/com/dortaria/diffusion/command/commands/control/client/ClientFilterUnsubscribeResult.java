/*
 * Carries the outcome of a filter unsubscribe, either a selected count or a list of error reports,
 * with both forms held by AbstractFilterSubscribeResult.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Result for ClientFilterUnsubscribeCommand.
 *
 */
@Immutable
public final class ClientFilterUnsubscribeResult extends
        AbstractFilterSubscribeResult {

    /**
     * Successful result.
     *
     * @param numberSelected
     */
    public ClientFilterUnsubscribeResult(int numberSelected) {
        // Success form: encoded as status byte 0 followed by this count as a 32-bit integer.
        super(numberSelected);
    }

    /**
     * Failure result.
     *
     * @param errors
     */
    public ClientFilterUnsubscribeResult(List<ErrorReport> errors) {
        super(errors);
    }
}
