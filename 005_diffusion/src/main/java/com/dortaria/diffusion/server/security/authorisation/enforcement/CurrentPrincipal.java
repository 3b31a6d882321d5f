package com.dortaria.diffusion.server.security.authorisation.enforcement;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Get the current principal of the calling thread. This is held in thread-local storage, is set by
 * {@link CurrentPrincipal#withAuthenticatedPrincipal(AuthenticatedPrincipal)} and reverted when the {@link
 * RestoreAuthentication} resource is closed.
 */
public final class CurrentPrincipal {

    private static final FastThreadLocal<AuthenticatedPrincipal> THREAD_PRINCIPAL = new FastThreadLocal<>();

    /**
     * @return the current principal.
     */
    public static AuthenticatedPrincipal currentPrincipal() {
        // Null when nothing was set on this thread or the value was removed. The internal
        // principal is returned then, and AuthorisationImpl grants it every permission.
        AuthenticatedPrincipal result = THREAD_PRINCIPAL.get();
        return result == null
            ? AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL
            : result;
    }

    /**
     * Private constructor.
     */
    private CurrentPrincipal() {
        // new instances of this class not possible
    }

    /**
     * Establish {@code principal} as the current authenticated caller, retaining the current
     * value so that it can be restored.
     *
     * @param principal to use in the caller scope.
     *
     * @return a handle for restoring the original authentication
     */
    public static RestoreAuthentication withAuthenticatedPrincipal(AuthenticatedPrincipal principal) {
        AuthenticatedPrincipal old = threadPrincipal().getAndSet(principal);

        // Removing the entry, rather than storing the principal back, leaves the thread exactly as
        // it was before the call.
        if (old == null) {  // There was no previous principal, so just get rid of this one
            return threadPrincipal()::remove;
        } else if (old == principal) {  // No change, so we can be faster
            // The same principal was already current, so restoring would change nothing.
            return () -> {
            };
        } else {
            // Handles restore a captured value, so nested scopes must be closed in the reverse
            // order they were opened.
            return () -> threadPrincipal().set(old);
        }
    }

    /**
     * Remove the current authenticated principal, retaining the current
     * value so that it can be restored.
     *
     * @return a handle for restoring the original principal
     */
    public static RestoreAuthentication withNoAuthenticatedPrincipal() {
        // This makes the caller internal, and AuthorisationImpl grants the internal principal all
        // access.
        return withAuthenticatedPrincipal(AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL);
    }

    /**
     * Get the thread-local storage for the current logged in principal.
     *
     * @return the thread-local reference.
     */
    @SuppressFBWarnings("MS_EXPOSE_REP")
    public static FastThreadLocal<AuthenticatedPrincipal> threadPrincipal() {
        // Changes made directly through this reference bypass RestoreAuthentication.
        return THREAD_PRINCIPAL;
    }

    /**
     * Restore the current authentication context to its former value.
     */
    @FunctionalInterface
    public interface RestoreAuthentication extends AutoCloseable {

        /**
         * Narrows close to throw no checked exception, so try-with-resources needs no catch.
         */
        @SuppressWarnings("RefusedBequest")
        @Override
        void close();
    }
}
