/*
 * Guards a service callback so that at most one outcome is delivered: respond and both fail
 * variants first flip a shared atomic flag, and only the caller that flips it reaches the subclass
 * hook; any later call throws IllegalStateException.
 */
package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.CommandError;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

/**
 * An abstract {@link CommandService.ServiceCallback} which ensures that it will
 * only receive one call.
 *
 */
@ThreadSafe
public abstract class AbstractServiceCallback<R>
    implements CommandService.ServiceCallback<R> {

    private final AtomicBoolean done = new AtomicBoolean();

    /**
     * compareAndSet lets exactly one thread win even when respond and fail race; the flag is set
     * before the hook runs, so a hook that throws still leaves the callback complete.
     */
    private void markDone(String action) {
        if(done.compareAndSet(false, true)) {
            return;
        }
        throw new IllegalStateException(
            "Can't " + action + " as callback is complete - " + this);
    }

    @Override
    public final void respond(final R response) {
        markDone("respond");
        onRespond(response);
    }

    @Override
    public final void fail(final CommandError error) {
        markDone("close");
        onFail(error);
    }

    @Override
    public final void fail(final ErrorReason errorReason, final String description) {
        fail(CommandError.create(errorReason, description));
    }

    /**
     * Receive success response.
     *
     * @param response the response
     */
    public abstract void onRespond(final R response);

    /**
     * Receive failure with error.
     *
     * @param error
     */
    public abstract void onFail(CommandError error);

}
