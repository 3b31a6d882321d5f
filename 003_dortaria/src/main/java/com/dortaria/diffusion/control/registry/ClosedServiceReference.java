/*
 * Provides a service reference that is already closed when built; the registry hands one out when
 * a load balancing strategy selects no endpoint.
 */
package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.command.sender.AbstractServiceReference;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.timeout.Cancellable;

import net.jcip.annotations.Immutable;

/**
 * A service reference that will never send commands.
 */
@Immutable
/* package */ final class ClosedServiceReference<C, R> extends AbstractServiceReference<C, R> {

    /**
     * Create a {@link ClosedServiceReference}.
     */
    public ClosedServiceReference() {
        super();
        // Closing in the constructor means each instance starts closed.
        close();
    }

    /**
     * The class holds no fields, so closing has nothing to release.
     */
    @Override
    protected void onClose() {
    }

    @Override
    protected Cancellable doSendCommand(C command, ReferenceCallback<R> callback) {
        // Reaching here would break the rule that this reference never sends commands.
        throw new AssertionError();
    }

    @Override
    public String toString() {
        return "ServiceReference (closed)";
    }

}
