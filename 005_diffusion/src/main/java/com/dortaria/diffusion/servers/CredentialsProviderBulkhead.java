/*
 * Wraps a CredentialsProvider so that each request is logged. A failure is logged as an error with
 * the principal and the delegate's class name, whether it is thrown at once or delivered through
 * the returned future. Synchronous throws are turned into an exceptionally completed future, so
 * callers see them the same way as asynchronous failures.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.security.authentication.CredentialsProvider;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A decorator around {@link CredentialsProvider} that provides exception safety and logging.
 * <p>
 * This is a simple bulkhead which logs failures in a consistent fashion.
 */
@Immutable
final class CredentialsProviderBulkhead implements CredentialsProvider {
    private static final Logger LOG = I18nLogger.getLogger(CredentialsProviderBulkhead.class);

    private final CredentialsProvider theDelegate;
    private final String theDelegateClass;

    /**
     * Constructor.
     *
     * @param delegate the client supplied implementation.
     */
    CredentialsProviderBulkhead(CredentialsProvider delegate) {
        theDelegate = delegate;
        // Taken once here for log messages; a null delegate makes this line throw
        // NullPointerException at construction.
        theDelegateClass = delegate.getClass().getSimpleName();
    }

    @Override
    public CompletableFuture<Credentials> requestCredentials(String principal) {
        LOG.debug("Requesting credentials from {} for {}", theDelegateClass, principal);
        try {
            final CompletableFuture<Credentials> future = theDelegate.requestCredentials(principal);
            // The logging callback is attached to the delegate's future, but that same future is
            // returned rather than the one whenComplete creates, so the caller gets the delegate's
            // result unchanged.
            future.whenComplete((r, ex) -> {
                if (ex != null) {
                    LOG.error("REMOTE_SERVER_CREDENTIALS_REQUEST_FAILED",
                        new Object[] {principal, theDelegateClass, ex});
                }
                else {
                    LOG.debug("Credentials returned from {} for {}", theDelegateClass, principal);
                }
            });
            return future;
        }
        catch (Throwable ex) {
            LOG.error("REMOTE_SERVER_CREDENTIALS_REQUEST_FAILED", new Object[] {principal, theDelegateClass, ex});
            final CompletableFuture<Credentials> exf = new CompletableFuture<>();
            exf.completeExceptionally(ex);
            return exf;
        }
    }
}
