package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AuthenticationHandler} implementation that uses an ordered list
 * of handlers sequentially.
 * <p>The first handler to either allow or deny the authentication to
 * proceed will terminate processing for the request. If all handlers abstain
 * then this handler abstains.
 *
 * <p>This is deprecated.
 */
@Deprecated
public class CompositeAuthenticationHandler implements AuthenticationHandler {

    private static final Logger LOG =
        LoggerFactory.getLogger(CompositeAuthenticationHandler.class);

    /**
     * Held as given, not copied, and consulted in list order. For the varargs constructor, changes
     * to the passed array show through.
     */
    private final List<? extends AuthenticationHandler> handlers;

    /**
     * Constructor.
     *
     * @param handlers the ordered list of handlers
     */
    public CompositeAuthenticationHandler(
        List<? extends AuthenticationHandler> handlers) {
        this.handlers = handlers;
    }

    /**
     * Constructor.
     *
     * @param handlers the ordered list of handlers
     */
    public CompositeAuthenticationHandler(AuthenticationHandler... handlers) {
        this(Arrays.asList(handlers));
    }

    @Override
    public final void authenticate(
        final String principal,
        final Credentials credentials,
        final SessionDetails sessionDetails,
        final Callback callback) {

        // A fresh iterator per call keeps concurrent authentications from sharing position in the
        // list.
        final Iterator<? extends AuthenticationHandler> iterator =
            handlers.iterator();

        // The chain starts by calling abstain on itself, which asks the first handler. Each
        // handler that abstains advances to the next through this same callback. Handlers that
        // abstain synchronously nest calls, so stack depth grows with the number of handlers.
        new Callback() {

            @Override
            public void allow() {
                callback.allow();
            }

            @Override
            public void allow(AuthenticationResult result) {
                callback.allow(result);
            }

            @Override
            public void deny() {
                callback.deny();
            }

            @Override
            public void abstain() {
                // With an empty list, the composite abstains at once.
                if (iterator.hasNext()) {
                    AuthenticationHandler handler = iterator.next();
                    try {
                        handler.authenticate(
                            principal,
                            credentials,
                            sessionDetails,
                            this);
                    } catch (RuntimeException e) {
                        // A handler that throws denies the request rather than abstaining, so the
                        // handlers after it are never asked.
                        LOG.warn(
                            "Authentication handler {} threw an exception, "
                                + "denying authentication to {}.",
                            handler,
                            principal,
                            e);
                        callback.deny();
                    }
                } else {
                    callback.abstain();
                }
            }
        }.abstain();
    }

    /**
     * Get the list of handlers.
     *
     * @return the handlers
     */
    protected final List<? extends AuthenticationHandler> getHandlers() {
        return handlers;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName())
            .append(" ")
            .append(handlers.toString());
        return builder.toString();
    }
}
