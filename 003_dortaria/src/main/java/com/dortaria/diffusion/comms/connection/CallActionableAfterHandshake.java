package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.Actionable;

/**
 * An inbound handshake that will call {@code resolve} on the
 * {@link Actionable} after the handshake is written successfully.
 * If the handshake writing fails, or the handshake is rejected,
 * {@code reject} will be called on the {@link Actionable}.
 *
 */
public class CallActionableAfterHandshake implements InboundHandshake {
    private final InboundHandshake delegate;
    private final Actionable actionable;

    /**
     * Constructor
     *
     * @param delegate the delegate
     * @param actionable the actionable
     */
    public CallActionableAfterHandshake(InboundHandshake delegate, Actionable actionable) {
        this.delegate = delegate;
        this.actionable = actionable;
    }

    @Override
    public void complete(ConnectionResponse response) throws ConnectionException {
        try {
            // If the delegate fails, reject is called before rethrowing, so the actionable is
            // settled once on either path.
            delegate.complete(response);
        }
        catch (ConnectionException e) {
            actionable.reject();
            throw e;
        }
        // resolve is reached only after the delegate has written the response without an
        // exception.
        actionable.resolve();
    }

    @Override
    public void reject(ConnectionResponse response) {
        try {
            delegate.reject(response);
        }
        finally {
            // The finally block makes reject run even if the delegate's reject throws an unchecked
            // exception.
            actionable.reject();
        }
    }
}
