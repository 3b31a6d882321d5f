package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl.ControlAuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.CompositeAuthenticationHandler;

import java.util.Arrays;
import java.util.List;

/**
 * A composite implementation of {@link ControlAuthenticationHandler}.
 * <P>
 * This forwards each of the callbacks to a wrapped sequence of handlers. See
 * {@link CompositeAuthenticationHandler} for exact ordering and exception
 * behaviour.
 *
 * @deprecated
 * @see ControlAuthenticationHandler
 */
@Deprecated
public class CompositeControlAuthenticationHandler
    extends CompositeAuthenticationHandler
    implements ControlAuthenticationHandler {

    /**
     * Constructor.
     *
     * @param handlers the handlers
     */
    public CompositeControlAuthenticationHandler(
            List<? extends AuthenticationHandler> handlers) {
        super(handlers);
    }

    /**
     * Constructor.
     *
     * @param handlers the handlers
     */
    public CompositeControlAuthenticationHandler(AuthenticationHandler... handlers) {
        this(Arrays.asList(handlers));
    }

    @Override
    public void onActive(RegisteredHandler registeredHandler) {
        // Handlers are visited in getHandlers order, and any that are not
        // ControlAuthenticationHandler are skipped. An exception from one handler propagates at
        // once, so later handlers do not receive onActive.
        for (final AuthenticationHandler h: getHandlers()) {
            if (h instanceof ControlAuthenticationHandler) {
                ((ControlAuthenticationHandler)h).onActive(registeredHandler);
            }
        }
    }

    @Override
    public void onClose() {
        // Unlike onActive, every handler gets onClose even if an earlier one throws.
        RuntimeException firstException = null;

        for (final AuthenticationHandler h: getHandlers()) {
            if (h instanceof ControlAuthenticationHandler) {
                try {
                    ((ControlAuthenticationHandler)h).onClose();
                } catch (RuntimeException e) {
                    // Only the first exception is kept. Later exceptions are dropped, and the
                    // first is rethrown once all handlers have been closed.
                    firstException = firstException == null ? e : firstException;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }
}
