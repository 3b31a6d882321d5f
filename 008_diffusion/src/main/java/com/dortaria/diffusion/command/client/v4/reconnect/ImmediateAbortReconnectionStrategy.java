package com.dortaria.diffusion.command.client.v4.reconnect;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

/**
 * A reconnection strategy that makes no attempt: it aborts every
 * reconnection at once. Used when reconnection is disabled.
 *
 */
public final class ImmediateAbortReconnectionStrategy implements ReconnectionStrategy {

    @Override
    public void performReconnection(ReconnectionAttempt attempt) {
        attempt.abort();
    }
}
