package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.CommandError;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService.ServiceCallback} which does not send any messages.
 *
 */
@Immutable
public final class NullServiceCallback<R>
    implements CommandService.ServiceCallback<R> {

    /**
     * A single raw instance serves every type parameter. Neither method reads its argument, so the
     * unchecked cast never surfaces at use.
     */
    @SuppressWarnings("rawtypes")
    private static final NullServiceCallback INSTANCE =
        new NullServiceCallback();

    /**
     * @return the instance with the correct parametrized type
     */
    @SuppressWarnings("unchecked")
    public static <T> CommandService.ServiceCallback<T> nullServiceCallback(Class<T> clazz) {
        // clazz only fixes T for the compiler; its value is never used.
        return (CommandService.ServiceCallback<T>)INSTANCE;
    }

    private NullServiceCallback() {
    }

    @Override
    public void respond(R response) {
        // do nothing
    }

    @Override
    public void fail(CommandError error) {
        // do nothing
    }

    @Override
    public void fail(ErrorReason errorReason, String description) {
        // do nothing
    }

}
