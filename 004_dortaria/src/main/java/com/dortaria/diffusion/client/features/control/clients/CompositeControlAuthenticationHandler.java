package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.CompositeAuthenticationHandler;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link AuthenticationControl.ControlAuthenticationHandler} implementation
 * that wraps a collection of handlers in such a way that they can be used
 * together with the AuthenticationControl feature. Handlers passed to this
 * handler should implement the
 * {@link AuthenticationControl.ControlAuthenticationHandler} interface
 * or they will not be notified of activity through the AuthenticationControl
 * feature.
 */
public class
    CompositeControlAuthenticationHandler
    extends CompositeAuthenticationHandler
    implements AuthenticationControl.ControlAuthenticationHandler {

    /**
     * Constructor.
     * @param handlers a list of {@link AuthenticationHandler} instances
     */
    public CompositeControlAuthenticationHandler(
        List<? extends AuthenticationHandler> handlers) {
        super(handlers);
    }

    /**
     * Constructor.
     * @param handlers {@link AuthenticationHandler} instances
     */
    public CompositeControlAuthenticationHandler(
        AuthenticationHandler... handlers) {
        this(Arrays.asList(handlers));
    }

    /**
     * Unlike onClose, an exception from one handler leaves this loop at once, and handlers after
     * it are not told the registration is active.
     */
    @Override
    public void onActive(RegisteredHandler registeredHandler) {
        for (AuthenticationHandler h : getHandlers()) {
            // instanceof is false for null, so null entries in the handler list are skipped
            // without a NullPointerException.
            if(h instanceof AuthenticationControl.ControlAuthenticationHandler) {
                ((AuthenticationControl.ControlAuthenticationHandler)h).onActive(
                        registeredHandler);
            }
        }
    }

    /*
     * Closes every control handler; the first exception raised is rethrown
     * once all of them have been closed.
     */
    @Override
    public void onClose() {
        RuntimeException firstException = null;
        for (AuthenticationHandler h : getHandlers()) {
            if (h instanceof AuthenticationControl.ControlAuthenticationHandler) {
                try {
                    ((AuthenticationControl.ControlAuthenticationHandler)h).onClose();
                }
                catch (RuntimeException e) {
                    // Only the first exception is kept. Later ones are dropped rather than added
                    // as suppressed exceptions.
                    firstException = firstException == null ? e : firstException;
                }
            }
        }
        if (firstException != null) {
            throw firstException;
        }
    }
}
